/*
 * Runs a looper on its own named thread; the getLooper() call in start() waits until that looper
 * exists, and kill() quits it, so sends still queued are dropped.
 */
package com.dalteno.tinylink.udp;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Sends UdpNode's datagrams on a thread of its own: each send is posted to handler, which is
 * ready as soon as start() returns.
 */
class TransmitterThread extends HandlerThread {
	Handler handler;

	TransmitterThread() {
		super("UdpNode tx");
	}

	@Override
	public synchronized void start() {
		super.start();
		handler = new Handler(getLooper());
	}

	void kill() {
		quit();
	}
}
