/*
 * A UDP peer identified by its socket address. It holds no socket and forwards send and disconnect
 * to its owning UdpNode, which keeps one link per address.
 */
package com.dalteno.tinylink.udp;

import com.dalteno.tinylink.Link;

import java.io.IOException;
import java.net.InetSocketAddress;

public class UdpLink extends Link {
	private final UdpNode node;
	private final InetSocketAddress remoteAddress;

	UdpLink(UdpNode node, InetSocketAddress address) {
		this.node = node;
		remoteAddress = address;
	}

	@Override
	public void disconnect() {
		node.removeLink(this);
	}

	@Override
	public void send(String message) throws IOException {
		node.sendTo(remoteAddress, message);
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}
}
