package com.dalteno.tinylink.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class Transmitter extends Thread {

	private boolean isAlive = true;

	private final ArrayList<PacketToSend> txQueue = new ArrayList<PacketToSend>();

	private static final String TAG = "Tx";

    public Transmitter() {
        start();
    }

    public void kill() {
		isAlive = false;
		interrupt();
	}

	public void sendObject(Object message, BluetoothLink node) {
		synchronized (txQueue) {
			txQueue.add(new PacketToSend(message, node));
			txQueue.notify();
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "Tx alive");
		while (isAlive) {
			PacketToSend packet = null;
			synchronized (txQueue) {
				if (txQueue.size() == 0) {
					try {
						txQueue.wait();
					} catch (InterruptedException e) {}
				}
				if (txQueue.size() > 0) {
					packet = txQueue.remove(0);
				}
			}
			
			if (packet != null) {
				try {
					transmitMessage(packet);
				} catch (IOException ioe) {
					if (isAlive) {
						Log.e(TAG, "Tx: " + ioe);
					}
				}
			}
		}
		Log.d(TAG, "Tx dead");
	}

	private void transmitMessage(PacketToSend message) throws IOException {
		Log.v(TAG, "Tx to " + message.node.getRemoteDevice());
		message.node.getOutputStream().writeObject(message.object);
	}

	private static class PacketToSend {
		public Object object;
		public BluetoothLink node;

		public PacketToSend(Object object, BluetoothLink node) {
			this.object = object;
			this.node = node;
		}
	}

}
