/*
 * Runs two UdpNodes on fixed loopback ports, with a Recorder listening on each. The tests check
 * that linkTo reports a link and then reuses it, and that the receiving node builds a link back to
 * the sender's address. They also check that disconnect is reported and that a malformed address
 * is refused. Each test kills its nodes and waits until the ports can be bound again, so the next
 * test can reuse them.
 */
package com.dalteno.tinylink.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import com.dalteno.tinylink.DataListener;
import com.dalteno.tinylink.Link;
import com.dalteno.tinylink.NewLinkListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UdpNodeTest {
    /**
     * Both tests use these fixed ports, which is why every kill is followed by waitUntilFree
     * before another node binds them.
     */
    private static final int PORT_A = 49711;
    private static final int PORT_B = 49712;

    /** Records what a node tells its listeners. */
    private static class Recorder implements NewLinkListener, DataListener {
        final BlockingQueue<Link> newLinks = new LinkedBlockingQueue<>();
        final BlockingQueue<UdpLink> lostLinks = new LinkedBlockingQueue<>();
        /**
         * Each entry is {link, obj}, so a test can check both the object and the link it came on.
         */
        final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        @Override
        public void onNewLink(Link link) {
            newLinks.add(link);
        }

        @Override
        public void onLinkDisconnected(UdpLink link) {
            lostLinks.add(link);
        }

        @Override
        public void onObjectReceived(UdpLink link, Object obj) {
            received.add(new Object[] {link, obj});
        }
    }

    @Test
    public void linkSendsToPeerWhichLearnsTheSenderThenDisconnectAndKill() throws Exception {
        UdpNode a = new UdpNode(PORT_A);
        UdpNode b = new UdpNode(PORT_B);
        Recorder atA = new Recorder();
        Recorder atB = new Recorder();
        a.setEventListener(atA);
        b.setEventListener(atB);
        b.setDataListener(atB);

        // The first linkTo for an address raises onNewLink; a second call for it returns that same
        // link.
        UdpLink link = a.linkTo("127.0.0.1:" + PORT_B);
        assertSame(link, atA.newLinks.poll(1, TimeUnit.SECONDS));
        assertSame(link, a.linkTo("127.0.0.1:" + PORT_B));
        link.send("hello");

        Object[] got = atB.received.poll(2, TimeUnit.SECONDS);
        assertEquals("hello", got[1]);
        // b had no link to a, so it builds one for the datagram's source, which is a's bound port,
        // and reports it as new.
        UdpLink back = (UdpLink) got[0];
        assertEquals(new InetSocketAddress("127.0.0.1", PORT_A), back.getRemoteAddress());
        assertSame(back, atB.newLinks.poll(1, TimeUnit.SECONDS));

        // The disconnect is reported back to a's event listener with the same link object.
        link.disconnect();
        assertSame(link, atA.lostLinks.poll(1, TimeUnit.SECONDS));

        a.kill();
        b.kill();
        waitUntilFree(PORT_A);
        waitUntilFree(PORT_B);
    }

    @Test
    public void addressNeedsANumericPort() throws Exception {
        UdpNode node = new UdpNode(PORT_A);
        try {
            // The address must be host:port with a numeric port; a missing or non-numeric port
            // throws.
            assertThrows(IllegalArgumentException.class, () -> node.linkTo("127.0.0.1"));
            assertThrows(IllegalArgumentException.class, () -> node.linkTo("127.0.0.1:port"));
        } finally {
            node.kill();
            waitUntilFree(PORT_A);
        }
    }

    private static void waitUntilFree(int port) throws InterruptedException {
        // Up to 30 tries 100 ms apart, about three seconds; a bind that succeeds means the port
        // was released, and try-with-resources frees it again at once.
        for (int i = 0; i < 30; i++) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return;
            } catch (SocketException busy) {
                Thread.sleep(100);
            }
        }
        fail("port " + port + " still bound after kill");
    }
}
