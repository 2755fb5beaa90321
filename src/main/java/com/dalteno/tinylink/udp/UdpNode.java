/*
 * UDP node on one DatagramSocket. A receive thread reads datagrams, maps each sender address to a
 * UdpLink (creating and announcing it the first time), and passes the text to the data listener.
 * Sends are queued through txThread's handler rather than written directly. allLinks is guarded by
 * the node's monitor, which receiving, linkTo and removeLink share. kill stops both threads, and
 * the receive loop closes the socket on exit.
 */
package com.dalteno.tinylink.udp;

import android.util.Log;

import com.dalteno.tinylink.DataListener;
import com.dalteno.tinylink.NewLinkListener;
import com.dalteno.tinylink.Node;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

public class UdpNode extends Node {
	/**
	 * DatagramSocket discards the bytes of a longer datagram beyond this size, so messages over
	 * 4096 bytes arrive truncated.
	 */
	private static final int RX_BUFFER_SIZE = 4 * 1024;	// 4kb
	/**
	 * receive does not respond to interrupt, so this timeout is what lets kill take effect within
	 * about a second.
	 */
	private static final int RX_TIMEOUT = 1000; // milliseconds
	private static final String TAG = "UdpNode";

	private boolean isAlive = true;
	private final DatagramSocket socket;
	/**
	 * Reused for every datagram; only the receive thread touches it, and the String copies the
	 * bytes before the next receive.
	 */
	private final byte[] rxBuffer = new byte[RX_BUFFER_SIZE];
	private Thread rxThread;
	private TransmitterThread txThread;
	private HashMap<InetSocketAddress, UdpLink> allLinks = new HashMap<>();
	private NewLinkListener eventListener = NewLinkListener.nullListener;
	private DataListener dataListener = DataListener.nullListener;

	public UdpNode(int port) throws SocketException {
		socket = new DatagramSocket(port);
		socket.setSoTimeout(RX_TIMEOUT);

		rxThread = new Thread(rxTask);
		rxThread.start();

		txThread = new TransmitterThread();
		txThread.start();

		Log.d(TAG, "Listening on " + socket.getLocalPort());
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
		isAlive = false;
		rxThread.interrupt();
		txThread.kill();
	}

	private Runnable rxTask = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "rx alive");
			while (isAlive) {
				try {
					receiveAndProcessData();
				} catch (SocketTimeoutException e) {
					// the timeout only lets the loop re-check isAlive
				} catch (IOException e) {
					Log.e(TAG, "rx: " + e);
				}
			}
			socket.close();
			Log.d(TAG, "rx dead");
		}
	};

	private void receiveAndProcessData() throws IOException {
		DatagramPacket datagramPacket = new DatagramPacket(rxBuffer, rxBuffer.length);
		socket.receive(datagramPacket);

		// Decoded with the platform default charset, the same one sendTo uses in getBytes.
		String msg = new String(datagramPacket.getData(), 0, datagramPacket.getLength());

		InetSocketAddress remoteAddress = (InetSocketAddress) datagramPacket.getSocketAddress();
		UdpLink link;
		// Locked because linkTo and removeLink change allLinks from other threads. A datagram from
		// an address whose link was removed creates and announces a new link.
		synchronized (this) {
			link = allLinks.get(remoteAddress);
			if (link == null) {
				link = new UdpLink(this, remoteAddress);
				addNewLink(link);
			}
		}

		// Called outside the lock, so a slow listener does not block linkTo or removeLink.
		dataListener.onObjectReceived(link, msg);
	}

	void sendTo(final SocketAddress address, String message) throws IOException {
		final byte[] bytes = message.getBytes();
		final DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address);
		txThread.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Log.v(TAG, "tx " + packet + " to " + packet.getAddress());
					socket.send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Returns the existing link for an address already known, so repeated calls, or a peer that
	 * has already sent data, share one UdpLink.
	 */
	public synchronized UdpLink linkTo(String addressString) throws UnknownHostException {
		InetSocketAddress address = parseAddress(addressString);
		
		UdpLink link = allLinks.get(address);
		if (link == null) {
			link = new UdpLink(this, address);
			addNewLink(link);
		}
		return link;
	}
	
	private InetSocketAddress parseAddress(String addressString) {
		String[] tokens = addressString.split(":");
		if (tokens.length < 2) {
			throw new IllegalArgumentException("not a valid address");
		}
		int port;
		try {
			port = Integer.parseInt(tokens[1]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid port number");
		}
		// A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException.
		return new InetSocketAddress(tokens[0], port);
	}

	/**
	 * Callers must hold the node's monitor. onNewLink runs while that lock is held.
	 */
	private void addNewLink(UdpLink link) {
		allLinks.put(link.getRemoteAddress(), link);
		eventListener.onNewLink(link);
	}

	public synchronized void removeLink(UdpLink link) {
		InetSocketAddress address = link.getRemoteAddress();
		// Removing a link that is already gone is a no-op, so onLinkDisconnected fires at most
		// once per stored link.
		if (allLinks.containsKey(address)) {
			allLinks.remove(address);
            eventListener.onLinkDisconnected(link);
		}
	}
}
