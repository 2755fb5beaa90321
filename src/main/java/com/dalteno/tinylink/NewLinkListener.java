/*
 * Callbacks for peers appearing and going away; nullListener ignores both, so nodes can always
 * call it without null checks.
 */
package com.dalteno.tinylink;

import com.dalteno.tinylink.udp.UdpLink;

public interface NewLinkListener {
	void onNewLink(Link link);
	/**
	 * Only UdpNode.removeLink calls this in the code here, so Bluetooth disconnects are never
	 * reported through it.
	 */
	void onLinkDisconnected(UdpLink link);

	NewLinkListener nullListener = new NewLinkListener() {
		@Override
		public void onNewLink(Link link) {}
		@Override
		public void onLinkDisconnected(UdpLink link) {}
	};
}
