/*
 * Background thread that writes queued objects to Bluetooth links one at a time, in FIFO order.
 * sendObject appends under the queue's lock and wakes the thread. run waits while the queue is
 * empty, takes the head, and writes it outside the lock, so senders are not blocked by slow I/O.
 * kill clears isAlive and interrupts the wait.
 */
package com.dalteno.tinylink.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class Transmitter extends Thread {

	private boolean isAlive = true;

	private final ArrayList<PacketToSend> txQueue = new ArrayList<PacketToSend>();

	private static final String TAG = "Tx";

    public Transmitter() {
        // The thread starts from the constructor, so subclasses must not rely on state set after
        // super().
        start();
    }

    public void kill() {
		isAlive = false;
		interrupt();
	}

	public void sendObject(Object message, BluetoothLink link) {
		synchronized (txQueue) {
			txQueue.add(new PacketToSend(message, link));
			txQueue.notify();
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "Tx alive");
		while (isAlive) {
			PacketToSend packet = null;
			synchronized (txQueue) {
				// A single if, not a loop: after an interrupt or a spurious wakeup the size check
				// below leaves packet null, and the outer loop re-checks isAlive.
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
					// Write errors are logged and dropped; the packet is not retried.
					if (isAlive) {
						Log.e(TAG, "Tx: " + ioe);
					}
				}
			}
		}
		Log.d(TAG, "Tx dead");
	}

	private void transmitMessage(PacketToSend packet) throws IOException {
		Log.v(TAG, "Tx to " + packet.link.getRemoteDevice());
		packet.link.getOutputStream().writeObject(packet.object);
	}

	private static class PacketToSend {
		public Object object;
		public BluetoothLink link;

		public PacketToSend(Object object, BluetoothLink link) {
			this.object = object;
			this.link = link;
		}
	}

}
