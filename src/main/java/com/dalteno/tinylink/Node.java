/*
 * Transport-neutral endpoint that opens links from an address string, routes incoming data and
 * link events to listeners, and shuts down through kill.
 */
package com.dalteno.tinylink;

import java.io.IOException;

public abstract class Node {

    public abstract Link linkTo(String address) throws IOException;

	public abstract void setDataListener(DataListener dataListener);

	public abstract void setEventListener(NewLinkListener eventListener);

	public abstract void kill();
}
