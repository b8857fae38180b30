/*
 * Wraps one accepted client Socket with helpers for its address and open state, and a close that
 * swallows IOException.
 */
package com.torletro.dms.spark.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * One accepted client connection.
 */
public final class HttpSocket {
    public final Socket socket;

    public HttpSocket(Socket socket) {
        this.socket = socket;
    }

    /** The client's IP address, or "" when unknown. */
    public final String getRemoteAddress() {
        InetAddress address = socket.getInetAddress();
        // getInetAddress() returns null when the socket is not connected, which is why an empty
        // string is returned instead.
        return address == null ? "" : address.getHostAddress();
    }

    public final boolean isConnected() {
        // A socket still reports connected after it has been closed, so isClosed() must also be
        // checked.
        return socket.isConnected() && !socket.isClosed();
    }

    public final void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
