/*
 * Accepts TCP connections on one local address and hands each parsed request to the registered
 * listeners. open() must run before run(), since run() loops on the socket that open() created.
 * close() clears and closes that socket, which makes a blocked accept() throw and ends the loop.
 * Each accepted client is served on its own thread: the request is read and passed to a snapshot
 * of the listeners, then the thread waits while the socket's keep-alive stays on, and finally
 * closes the socket.
 */
package com.torletro.dms.spark.http;

import com.torletro.dms.spark.util.Log2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * An HTTP server on one local address. run() accepts connections until close(); each connection
 * gets its own thread, which reads one request and hands it to the listeners.
 */
public class HttpServer implements Runnable {
    public final Vector<HttpRequestListener> listeners = new Vector<HttpRequestListener>();
    public ServerSocket serverSocket = null;
    public Thread thread = null;
    public InetAddress bindAddress = null;
    public int bindPort = 0;

    /** Binds to the address on a free port. */
    public final void open(String address) throws IOException {
        bindAddress = InetAddress.getByName(address);
        // Port 0 lets the system pick a free port and 50 is the backlog of pending connections;
        // the port actually chosen is read back into bindPort.
        serverSocket = new ServerSocket(0, 50, bindAddress);
        bindPort = serverSocket.getLocalPort();
    }

    public final boolean isOpened() {
        return serverSocket != null;
    }

    public final void close() throws IOException {
        thread = null;
        // The field is cleared before closing so isOpened() turns false at once; closing the
        // socket makes a blocked accept() in run() throw and end the loop.
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public final void run() {
        // A local copy is kept, so the loop keeps watching the socket that was open when run()
        // started even after close() clears the field.
        ServerSocket socket = serverSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(new HttpSocket(client));
                    }
                }, "HTTPServer/" + client.getRemoteSocketAddress()).start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private void serve(HttpSocket socket) {
        try {
            HttpRequest request = new HttpRequest(socket);
            if (request.read()) {
                // Iterates over a copy of the listener vector, so listeners added or removed
                // meanwhile do not disturb this loop.
                for (HttpRequestListener listener : listeners.toArray(new HttpRequestListener[0])) {
                    listener.streamingRequestReceived(request);
                }
            }
            // Runs even when read() fails, holding the connection open while keep-alive is on.
            waitForRelease(socket);
        } catch (RuntimeException e) {
            Log2.printException("HttpServer", e);
        } finally {
            socket.close();
        }
    }

    /**
     * A listener that answers later (a stream or a request held for the user) turns the socket's
     * keep-alive on until it is done; the connection stays open until then, or until the socket's
     * read timeout has passed.
     */
    private static void waitForRelease(HttpSocket socket) {
        try {
            long timeout = socket.socket.getSoTimeout();
            // A read timeout of 0 means no limit, so the wait then ends only when keep-alive is
            // turned off or the socket closes; a 30000 ms timeout ends it 30 s from now.
            long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            while (socket.isConnected() && socket.socket.getKeepAlive()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // the socket is gone
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; serve() then closes the
            // socket in its finally block.
            Thread.currentThread().interrupt();
        }
    }
}
