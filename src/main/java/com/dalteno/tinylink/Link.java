/*
 * Transport-neutral handle to one peer that can send a string or drop the connection.
 */
package com.dalteno.tinylink;

import java.io.IOException;

public abstract class Link {
	public abstract void send(String message) throws IOException;

	public abstract void disconnect();
}
