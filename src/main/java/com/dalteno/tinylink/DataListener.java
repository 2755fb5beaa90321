/*
 * Callback for received objects; nullListener is a no-op default that lets holders skip null
 * checks.
 */
package com.dalteno.tinylink;

import com.dalteno.tinylink.udp.UdpLink;

public interface DataListener {
	void onObjectReceived(UdpLink link, Object obj);

	DataListener nullListener = new DataListener() {
		@Override
		public void onObjectReceived(UdpLink link, Object obj) {}
	};
}
