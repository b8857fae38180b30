package com.torletro.spark.browse2;

import android.util.Log;

import com.torletro.util.ByteUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RelayService {

    private static final String LOG_TAG = "g";
    private static RelayService instance = new RelayService();

    public interface ErrorListener {
        public void onError(Exception e);
    }

    /**
     * One thread per accepted TCP connection. It owns the client socket and its own UDP socket,
     * and closes both when the stream ends or fails.
     */
    final class RelayHandler extends Thread {

        /**
         * interrupt clears this flag. After that, records are still read, but their payloads are
         * dropped and stream errors are not reported to the listener.
         */
        private boolean running = true;
        private Socket clientSocket;

        private RelayHandler(Socket socket) {
            setName(LOG_TAG + " Handler # " + socket.getRemoteSocketAddress());
            clientSocket = socket;
        }

        @Override
        public final void interrupt() {
            running = false;
            super.interrupt();
        }

        @Override
        public final void run() {
            byte[] bytesHeader = new byte[4];
            byte[] readBuffer = new byte[8192];
            // Payloads larger than this 8192-byte buffer are rejected below, and the same array is
            // reused for every record sent.
            byte[] payload = new byte[8192];
            byte[] bytePayloadType = new byte[1];

            InputStream inputStream = null;
            DatagramSocket udpSocket = null;

            try {
                inputStream = clientSocket.getInputStream();
                udpSocket = new DatagramSocket();
                InetAddress loopbackAddress = InetAddress.getByName("127.0.0.1");
                int udpPort;
                int udpDataLength;
                int udpDataType = 0;
                int handledSize = 0;

                try {
                    // each record: 4-byte UDP port, 4-byte payload length, payload
                    readLoop:
                    {
                        // A null from readFully is treated as end of stream, so a close between
                        // records ends the loop here.
                        while (ByteUtil.readFully(inputStream, 4, readBuffer, bytesHeader) != null) {
                            // Header bytes are little-endian: for example, 0x39 0x30 0x00 0x00
                            // gives port 12345.
                            udpPort = (int) ByteUtil.readLittleEndianUInt(bytesHeader);

                            if (ByteUtil.readFully(inputStream, 4, readBuffer, bytesHeader) != null) {
                                udpDataLength = (int) ByteUtil.readLittleEndianUInt(bytesHeader);
                            } else {
                                Log.w(LOG_TAG, "End of stream in byte for payload length.");
                                break readLoop;
                            }

                            // A length whose int cast is negative, or larger than the buffer,
                            // cannot be read into it. Because the stream position is then lost,
                            // the whole connection is dropped.
                            if (udpDataLength < 0 || udpDataLength > payload.length) {
                                Log.e(LOG_TAG, "Invalid payload length: " + udpDataLength);
                                break readLoop;
                            }

                            if (ByteUtil.readFully(inputStream, udpDataLength, readBuffer, payload) != null) {
                                // The type is taken from the first payload, and again from later
                                // payloads only while the derived value is still 0.
                                if (udpDataType == 0) {
                                    // payload type is the low 7 bits of the second payload byte
                                    System.arraycopy(payload, 1, bytePayloadType, 0, 1);
                                    udpDataType = (int) ByteUtil.readUnsignedByte(bytePayloadType) & 0x7F;
                                }

                                if (running) {
                                    DatagramPacket packet = new DatagramPacket(payload, udpDataLength, loopbackAddress, udpPort);

                                    udpSocket.send(packet);
                                } else {
                                    Log.w(LOG_TAG, "Ignore packet cause of reset");
                                }

                                handledSize += udpDataLength;
                            } else {
                                Log.e(LOG_TAG, "End of stream in byte for payload.");
                            }
                        }
                        Log.w(LOG_TAG, "End of stream in byte for UDP port.");
                    }
                } catch (Exception streamException) {
                    Log.e(LOG_TAG, "Failed to read from input stream.", streamException);

                    // Errors are reported only while running is still set and a listener exists,
                    // so interrupted handlers end silently.
                    if (running && listener != null) {
                        listener.onError(streamException);
                    }
                }

                Log.v(LOG_TAG, "Total size handled: " + handledSize);
            } catch (Exception e) {
                Log.e(LOG_TAG, "RelayHandler failure.", e);
            } finally {
                closeQuietly(inputStream, clientSocket, udpSocket);
            }
        }

        /**
         * Runs from the finally block on every exit path. Removing this handler from the shared
         * set stops clearHandlers from interrupting threads that have already finished.
         */
        private void closeQuietly(InputStream inputStream, Socket clientSocket, DatagramSocket udpSocket) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Log.w(LOG_TAG, "Failed to close InputStream.");
                }
            }

            try {
                if (clientSocket != null && !clientSocket.isClosed())
                    clientSocket.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed to close TCP Socket.");
            }

            if (udpSocket != null && !udpSocket.isClosed())
                udpSocket.close();

            // logWriter is shared by all handlers and flushed as each one closes; flush failures
            // are ignored.
            if (logWriter != null)
                try {
                    logWriter.flush();
                } catch (Exception e) {
                }

            handlers.remove(this);
        }
    }

    private ServerSocket serverSocket = null;
    private Thread listenerThread = null;

    private ErrorListener listener = null;

    private Set<Thread> handlers = Collections.synchronizedSet(new HashSet<Thread>());

    /**
     * The port to bind on the next start. 0 asks the system for a free port, and the bound port is
     * written back here.
     */
    public int port = 0;
    FileWriter logWriter = null;

    public static RelayService getInstance() {
        return instance;
    }

    private RelayService() {

    }

    /**
     * Always stops any running instance first. stop resets port to 0 after closing an open socket,
     * so a restart binds a new system-chosen port, not the previous one.
     */
    public final synchronized void start() {
        try {
            stop();

            InetAddress loopBack = InetAddress.getByName("127.0.0.1");
            serverSocket = new ServerSocket(port, 0, loopBack);
            port = serverSocket.getLocalPort();
            Log.v(LOG_TAG, "Bind to port: " + port);

            listenerThread = new Thread(LOG_TAG + " Listener # " + port) {
                private boolean running = true;

                @Override
                public final void interrupt() {
                    running = false;
                    super.interrupt();
                }

                @Override
                public final void run() {
                    try {
                        // Closing serverSocket in stop is what unblocks accept with an exception;
                        // clearing running alone does not end a pending accept.
                        while (running) {
                            Socket socket = serverSocket.accept();
                            Log.v(LOG_TAG, "accept socket from " + socket.getRemoteSocketAddress().toString());
                            Thread handler = new RelayHandler(socket);
                            handler.start();
                            handlers.add(handler);
                        }
                    } catch (Exception e) {
                        // The message check separates the expected close from stop from real
                        // accept failures.
                        if ("Socket closed".equals(e.getMessage()))
                            Log.w(LOG_TAG, "TCP relay socket has been closed.");
                        else
                            Log.e(LOG_TAG, "Failed to accept TCP socket request.", e);
                    }
                }
            };

            listenerThread.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to start relay service.", e);
            stop();
        }
    }

    public final synchronized void setListener(ErrorListener listener) {
        clearHandlers();
        this.listener = listener;
    }

    /**
     * Iterating a synchronized set requires holding its lock. This method also drops the error
     * listener, so setListener must assign the new listener after calling it.
     */
    public final synchronized void clearHandlers() {
        synchronized (handlers) {
            for (Thread handler : handlers) {
                handler.interrupt();
            }
        }

        listener = null;
    }

    public final synchronized void stop() {
        if (listenerThread != null) {
            listenerThread.interrupt();
            listenerThread = null;
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
                port = 0;

            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to close relay service.", e);
            }
        }
    }
}
