/*
 * Bluetooth RFCOMM node. The two-argument constructor listens under the service UUID and starts an
 * accept thread that wraps each incoming socket in a BluetoothLink, while linkTo dials out to a
 * device address. Every link, incoming or outgoing, gets the current data listener and goes into
 * linkList, so kill can disconnect them all. Only accepted links are reported to the event
 * listener. kill closes the server socket first, which breaks the blocked accept, then stops the
 * transmitter and disconnects the links.
 */
package com.dalteno.tinylink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dalteno.tinylink.DataListener;
import com.dalteno.tinylink.Link;
import com.dalteno.tinylink.NewLinkListener;
import com.dalteno.tinylink.Node;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothNode extends Node {
    private final UUID serviceUUID;

    private BluetoothServerSocket serverSocket;

	private boolean isAlive = true;

	/**
	 * The field initializer starts the Transmitter thread as soon as any node is built, whichever
	 * constructor runs.
	 */
	protected Transmitter transmitter = new Transmitter();

	/**
	 * A copy-on-write list lets killReceivers iterate while the accept thread adds links. Links
	 * are never removed from it.
	 */
	private CopyOnWriteArrayList<BluetoothLink> linkList = new CopyOnWriteArrayList<BluetoothLink>();

    private NewLinkListener eventListener = NewLinkListener.nullListener;
    private DataListener dataListener = DataListener.nullListener;

	private static final String TAG = "BluetoothLink";

	public BluetoothNode(String nodeName, UUID serviceUUID) throws IOException {
		this.serviceUUID = serviceUUID;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(nodeName, serviceUUID);	
		new Thread(new AcceptRunnable()).start();
	}
	
	/**
	 * Client-only node: with no server socket nothing is accepted, and the null check in
	 * killServerSocket skips the close.
	 */
	public BluetoothNode(UUID serviceUUID) throws IOException {
		this.serviceUUID = serviceUUID;
	}

    public void setEventListener(NewLinkListener eventListener) {
        if (eventListener != null) {
            this.eventListener = eventListener;
        } else {
            this.eventListener = NewLinkListener.nullListener;
        }
    }

    public void setDataListener(DataListener dataListener) {
        if (dataListener != null) {
            this.dataListener = dataListener;
        } else {
            this.dataListener = DataListener.nullListener;
        }
    }

	public void kill() {
		killServerSocket();
		transmitter.kill();
		killReceivers();
	}

	private void killServerSocket() {
		isAlive = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {}
		// Nulling the field makes a second kill skip the close.
		serverSocket = null;
	}
	
	private void killReceivers() {
		for (BluetoothLink remote : linkList) {
			remote.disconnect();
		}
	}
	
	public Link linkTo(String address) throws IOException {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		// Discovery is stopped first because an ongoing scan slows or disrupts connection
		// attempts.
		bluetoothAdapter.cancelDiscovery();
		Log.d(TAG, "Connecting to " + bluetoothDevice);
		BluetoothSocket socket = bluetoothDevice.createRfcommSocketToServiceRecord(serviceUUID);

		BluetoothLink remote;
		try {
			socket.connect();

			Log.d(TAG, "Connected.");

			remote = new BluetoothLink(socket);
		} catch (IOException e) {
			// Closes the socket on any failure, including one from the BluetoothLink constructor,
			// so no half-open socket is left before the error is rethrown.
			socket.close();
			throw e;
		}
		// The listener is copied at creation, so a later setDataListener on the node does not
		// reach existing links.
		remote.setDataListener(dataListener);
		linkList.add(remote);

		return remote;
	}

	private class AcceptRunnable implements Runnable {

		@Override
		public void run() {
			Log.d(TAG, "Server alive");
			while (isAlive) {
				try {
					BluetoothSocket bluetoothSocket = serverSocket.accept();
					
					Log.d(TAG, "New connection from " + bluetoothSocket.getRemoteDevice());
					
					BluetoothLink remote;
					try {
						remote = new BluetoothLink(bluetoothSocket);
					} catch (IOException e) {
						bluetoothSocket.close();
						throw e;
					}
					remote.setDataListener(dataListener);
					linkList.add(remote);

                    // Runs on the accept thread; outgoing links from linkTo never trigger
                    // onNewLink.
                    eventListener.onNewLink(remote);
					
				} catch (IOException ex) {
					// Once kill has closed the server socket, accept throws with isAlive false,
					// and the loop exits without logging an error.
					if (isAlive) {
						Log.e(TAG, "accept client: " + ex);
					} else {
						break;
					}
				}
			}
			Log.d(TAG, "Server dead");
		}
		
	}

}
