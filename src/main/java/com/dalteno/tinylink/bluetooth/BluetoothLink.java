/*
 * Wraps one connected RFCOMM socket as a Link. The constructor builds object streams and starts a
 * receiver thread that reads objects until the link dies and hands each one to the data listener.
 * send writes a String on the caller's thread. The input stream resolves only String, so any other
 * serialized class fails with InvalidClassException, an IOException that ends the receive loop.
 * disconnect clears isAlive and closes the input stream, so a blocked readObject throws and the
 * thread exits without logging.
 */
package com.dalteno.tinylink.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dalteno.tinylink.DataListener;
import com.dalteno.tinylink.Link;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class BluetoothLink extends Link implements Runnable {
	private DataListener dataListener = DataListener.nullListener;

	private BluetoothDevice remoteDevice;
	private ObjectInputStream inputStream;
	private ObjectOutputStream outputStream;
	private boolean isAlive = true;
	private byte[] dataBytes = new byte[256];
	private static final String TAG = "Rx";

	BluetoothLink(BluetoothSocket socket) throws IOException {
		// The output stream must come first. Its constructor writes the serialization header,
		// while the input stream's constructor blocks until the peer's header arrives. If both
		// ends built the input stream first, both would hang.
		outputStream = new ObjectOutputStream(socket.getOutputStream());
		inputStream = new ObjectInputStream(socket.getInputStream()) {
			// send writes strings only, so no other class is built from what a peer sends
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "not a message type");
				}
				return super.resolveClass(desc);
			}
		};
		remoteDevice = socket.getRemoteDevice();

		// The receiver starts inside the constructor, so objects that arrive before
		// setDataListener runs go to nullListener and are dropped.
		new Thread(this).start();
    }

	public void setDataListener(DataListener dataListener) {
		if (dataListener != null) {
			this.dataListener = dataListener;
		} else {
			this.dataListener = DataListener.nullListener;
		}
	}

	@Override
	public void disconnect() {
    	isAlive = false;
    	try {
			inputStream.close();
		} catch (IOException e) {
		}
    }
	
	@Override
	public void send(String message) throws IOException {
		outputStream.writeObject(message);
	}

	@Override
	public void run() {
		Log.d(TAG, "Receiver alive");
		while (isAlive) {
			try {
				Object receivedObject = inputStream.readObject();
				// Passes null as the link because the listener takes a UdpLink, so listeners
				// cannot tell which Bluetooth link sent the object.
				dataListener.onObjectReceived(null, receivedObject);
			} catch (SocketClosedException sce) {
				Log.i(TAG, "connection terminated by peer");
				isAlive = false;
			} catch (IOException ioe) {
				// After disconnect, isAlive is already false, so the expected error from the
				// closed stream is not logged.
				if (isAlive) {
					Log.e(TAG, "Rx: " + ioe);
				}
				isAlive = false;
			} catch (ClassNotFoundException cnfe){
				Log.w(TAG, "received unknown object: " + cnfe);
			}
		}
		Log.d(TAG, "Receiver dead");
	}

	/**
	 * Reads exactly byteCount bytes, looping over short reads. For example, 10 bytes arriving as 6
	 * then 4 move offset from 0 to 6 to 10. A read returning zero or less before the count is
	 * reached, or an IOException whose message contains "socket closed", becomes
	 * SocketClosedException.
	 */
	protected void readAll(byte[] buffer, int offset, int byteCount) throws IOException {
		try {
			while (byteCount > 0) {
				int byteRead = inputStream.read(buffer, offset, byteCount);
				if (byteRead <= 0) {
					break;
				}
				offset += byteRead;
				byteCount -= byteRead;
			}
		} catch (IOException e) {
			if (e.getMessage().contains("socket closed")) {
				throw new SocketClosedException();
			} else {
				throw e;
			}
		}
		// the stream ended before all bytes arrived
		if (byteCount > 0) {
			throw new SocketClosedException();
		}
	}

	public ObjectOutputStream getOutputStream() {
		return outputStream;
	}
	
	public BluetoothDevice getRemoteDevice() {
		return remoteDevice;
	}
	
	@Override
	public String toString() {
		// Prefers the device name and falls back to its hardware address when the name is null.
		if (remoteDevice == null) {
			return "unknown";
		} else if (remoteDevice.getName() != null){
			return remoteDevice.getName();
		} else {
			return remoteDevice.getAddress();
		}
	}
}
