/*
 * Tests BluetoothNode, BluetoothLink and Transmitter against Robolectric's Bluetooth shadows, with
 * a PeerEnd standing in for the remote device on a shadow socket. The node's listeners put new
 * links and received objects into two queues. Delivery happens on the node's own threads, so each
 * test polls those queues with a timeout. The tests cover the server path, where a simulated
 * incoming connection yields a link; the client path through linkTo; and the transmitter thread
 * alone.
 */
package com.dalteno.tinylink.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dalteno.tinylink.Link;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNodeTest {
    /**
     * The node and the test's own createRfcommSocketToServiceRecord calls use this one UUID, so
     * both name the same service.
     */
    private static final UUID SERVICE = UUID.fromString("6f1c9a52-3b7e-4d2a-9c41-0e5b8f2d7a13");
    private static final String PEER_ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit builds a new instance for each test, so these queues start empty every time; the
     * listener callbacks add to them from other threads.
     */
    private final BlockingQueue<Link> newLinks = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private BluetoothDevice peer;

    @Before
    public void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
    }

    /** The peer's end of a socket: what it writes reaches the node, and it reads what the node writes. */
    private static class PeerEnd {
        final ObjectOutputStream out;
        final ShadowBluetoothSocket socket;
        ObjectInputStream in;

        PeerEnd(BluetoothSocket nodeSocket) throws IOException {
            socket = shadowOf(nodeSocket);
            // ObjectOutputStream writes its stream header when it is built, so the header is
            // already in the feeder when the node builds its ObjectInputStream, whose constructor
            // waits for it.
            out = new ObjectOutputStream(socket.getInputStreamFeeder());
        }

        Object read() throws Exception {
            // Built on first read because ObjectInputStream's constructor blocks until a stream
            // header is in the sink; built earlier, it could wait before the node has written
            // anything.
            if (in == null) {
                in = new ObjectInputStream(socket.getOutputStreamSink());
            }
            return in.readObject();
        }
    }

    private BluetoothNode listeningNode() throws IOException {
        BluetoothNode node = new BluetoothNode("sandbox", SERVICE);
        node.setEventListener(new com.dalteno.tinylink.NewLinkListener() {
            @Override
            public void onNewLink(Link link) {
                newLinks.add(link);
            }

            @Override
            public void onLinkDisconnected(com.dalteno.tinylink.udp.UdpLink link) {}
        });
        node.setDataListener((link, obj) -> received.add(obj));
        return node;
    }

    @Test
    public void serverAcceptsPeerAndExchangesObjectsThenKillEndsAll() throws Exception {
        BluetoothNode node = listeningNode();
        // The node offers no getter for its listening socket, so the test reads the private field;
        // the socket must already exist once listeningNode() returns.
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(node, "serverSocket");
        // deviceConnected() hands the node's accept an incoming connection from peer and returns
        // the node-side socket, which the peer end then wraps.
        PeerEnd peerEnd = new PeerEnd(shadowOf(serverSocket).deviceConnected(peer));

        // Accepting happens on the node's thread, so the link arrives later; null after two
        // seconds fails the next assert.
        BluetoothLink link = (BluetoothLink) newLinks.poll(2, TimeUnit.SECONDS);
        assertNotNull(link);
        assertEquals(PEER_ADDRESS, link.getRemoteDevice().getAddress());
        peerEnd.out.writeObject("ping");
        assertEquals("ping", received.poll(2, TimeUnit.SECONDS));
        link.send("pong");
        assertEquals("pong", peerEnd.read());

        // Kept before kill() so the thread can still be joined afterwards. The checks below expect
        // four things: the transmitter stopped, the server socket closed, the peer's stream
        // refused, and nothing more delivered.
        Transmitter transmitter = node.transmitter;
        node.kill();
        transmitter.join(2000);
        assertFalse(transmitter.isAlive());
        assertThrows(IOException.class, () -> serverSocket.accept(100));
        assertThrows(IOException.class, () -> peerEnd.out.writeObject("after kill"));
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void clientLinksToDeviceServiceAndExchangesObjects() throws Exception {
        // Robolectric hands out one socket per test, so the peer's end can be readied first.
        PeerEnd peerEnd = new PeerEnd(peer.createRfcommSocketToServiceRecord(SERVICE));
        BluetoothNode node = new BluetoothNode(SERVICE);
        node.setDataListener((l, obj) -> received.add(obj));

        Link link = node.linkTo(PEER_ADDRESS);
        link.send("hello");
        assertEquals("hello", peerEnd.read());
        peerEnd.out.writeObject("hi");
        assertEquals("hi", received.poll(2, TimeUnit.SECONDS));
        // a link carries strings only; any other class is refused before it is built
        peerEnd.out.writeObject(java.time.LocalDate.of(2026, 12, 15));
        assertNull(received.poll(2, TimeUnit.SECONDS));

        // Disconnecting closes the socket the peer writes into, so its next write must throw.
        link.disconnect();
        assertThrows(IOException.class, () -> peerEnd.out.writeObject("after disconnect"));
        node.kill();
    }

    @Test
    public void transmitterWritesQueuedObjectsOnItsThreadUntilKilled() throws Exception {
        // Both calls give the one socket Robolectric hands this test, so the link writes into the
        // same sink the peer end reads from.
        PeerEnd peerEnd = new PeerEnd(peer.createRfcommSocketToServiceRecord(SERVICE));
        BluetoothLink link = new BluetoothLink(peer.createRfcommSocketToServiceRecord(SERVICE));
        Transmitter transmitter = new Transmitter();

        // sendObject only queues the object; the write happens on the transmitter thread, and
        // read() blocks until the object reaches the sink.
        transmitter.sendObject("queued", link);
        assertEquals("queued", peerEnd.read());

        transmitter.kill();
        transmitter.join(2000);
        assertFalse(transmitter.isAlive());
        link.disconnect();
    }
}
