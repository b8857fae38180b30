package com.torletro.upnp;

import static org.junit.Assert.fail;

import com.torletro.launch.Page;
import com.torletro.upnp.util.HostInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's network for the UPnP tests: the device's interface address is this machine's
 * loopback (HostInterface takes a set address before it looks at wlan/eth interfaces, whose
 * addresses differ from machine to machine), or no usable interface at all; a plain HTTP/1.1
 * client for the app's servers and a GENA event receiver.
 */
public final class Loopback {
    public static final String HOST = "127.0.0.1";

    private Loopback() {
    }

    /** The device's network interface is up with the loopback address. */
    public static void up() {
        ReflectionHelpers.setStaticField(HostInterface.class, "cachedAddress", HOST);
    }

    /** The device has no network interface the app can use (none with an IPv4 address). */
    public static void down() {
        ReflectionHelpers.setStaticField(HostInterface.class, "cachedAddress", "");
        HostInterface.ignoreIpv4 = true;
    }

    /** Back to the machine's own interfaces. */
    public static void reset() {
        ReflectionHelpers.setStaticField(HostInterface.class, "cachedAddress", "");
        HostInterface.ignoreIpv4 = false;
    }

    /** Waits (running the main looper) for a script on the page from index {@code from} on. */
    public static String await(Page page, String fragment, int from) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            List<String> scripts = page.scripts();
            for (int i = from; i < scripts.size(); i++) {
                if (scripts.get(i).contains(fragment)) {
                    return scripts.get(i);
                }
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        fail("no script with " + fragment + " in " + page.scripts());
        return null;
    }

    public static String await(Page page, String fragment) throws InterruptedException {
        return await(page, fragment, 0);
    }

    /** One HTTP request on its own connection; {@link #response()} reads until the server closes. */
    public static final class Exchange {
        private final Socket socket;

        public Exchange(String url, String method, String body, String... headers) throws IOException {
            java.net.URL u = new java.net.URL(url);
            socket = new Socket(u.getHost(), u.getPort());
            socket.setSoTimeout(20000);
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder(method).append(' ').append(u.getFile())
                    .append(" HTTP/1.1\r\nHOST: ").append(u.getHost()).append(':').append(u.getPort())
                    .append("\r\nConnection: close\r\n");
            for (String header : headers) {
                head.append(header).append("\r\n");
            }
            if (body != null) {
                head.append("Content-Length: ").append(content.length).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        }

        public String response() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(buffer)) > 0) {
                    all.write(buffer, 0, n);
                }
            } finally {
                socket.close();
            }
            return new String(all.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String request(String url, String method, String body, String... headers) throws IOException {
        return new Exchange(url, method, body, headers).response();
    }

    /** A SOAP action call of the given service; args are name/value pairs, then headers follow. */
    public static Exchange soap(String url, String serviceType, String action, String[] headers, String... args)
            throws IOException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                .append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
        for (int i = 0; i < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(args[i + 1]).append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type: text/xml; charset=\"utf-8\"";
        all[1] = "SOAPACTION: \"" + serviceType + "#" + action + "\"";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return new Exchange(url, "POST", body.toString(), all);
    }

    /** A GENA event receiver on this machine: keeps each NOTIFY it gets (head and body) and answers 200. */
    public static final class EventSink implements Runnable, java.io.Closeable {
        public final java.net.ServerSocket server;
        public final java.util.concurrent.BlockingQueue<String> notifications =
                new java.util.concurrent.LinkedBlockingQueue<>();
        /** While set, each NOTIFY is kept at once but answered only when the latch opens. */
        public volatile java.util.concurrent.CountDownLatch hold;

        public EventSink() throws IOException {
            server = new java.net.ServerSocket(0, 10, java.net.InetAddress.getByName(HOST));
            new Thread(this, "EventSink").start();
        }

        public String url() {
            return "http://" + HOST + ":" + server.getLocalPort() + "/event";
        }

        /** The next NOTIFY received within 10 s whose text contains the fragment. */
        public String next(String fragment) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            String message;
            while ((message = notifications.poll(deadline - System.currentTimeMillis(),
                    java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
                if (message.contains(fragment)) {
                    return message;
                }
            }
            fail("no NOTIFY with " + fragment);
            return null;
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    int length = -1;
                    int c;
                    while ((c = in.read()) >= 0) {
                        text.write(c);
                        String head = text.toString("UTF-8");
                        if (head.endsWith("\r\n\r\n")) {
                            java.util.regex.Matcher m = java.util.regex.Pattern
                                    .compile("(?i)content-length:\\s*(\\d+)").matcher(head);
                            length = m.find() ? Integer.parseInt(m.group(1)) : 0;
                            break;
                        }
                    }
                    for (int i = 0; i < length && (c = in.read()) >= 0; i++) {
                        text.write(c);
                    }
                    notifications.add(text.toString("UTF-8"));
                    java.util.concurrent.CountDownLatch held = hold;
                    if (held != null) {
                        held.await(10, java.util.concurrent.TimeUnit.SECONDS);
                    }
                    client.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException | InterruptedException e) {
                    // closed
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
