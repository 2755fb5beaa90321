/*
 * Marks an IOException caused by the socket closing, so readers can end a connection quietly
 * instead of logging an error.
 */
package com.dalteno.tinylink.bluetooth;

import java.io.IOException;

public class SocketClosedException extends IOException {
}
