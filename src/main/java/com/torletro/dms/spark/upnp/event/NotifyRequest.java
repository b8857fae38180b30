/*
 * Builds a GENA propertyset and sends it as one NOTIFY request to one subscriber over a new TCP
 * connection. A set method must be called first, because it stores the subscriber from which
 * post() reads the path, SID and SEQ. Each set call appends to the same property buffer. post()
 * writes the request by hand, reads only the status line of the reply and closes the socket, and
 * never throws.
 */
package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.util.Log2;
import com.torletro.dms.spark.util.XmlUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * A GENA NOTIFY message carrying a property set to one subscriber.
 */
public final class NotifyRequest {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private Subscriber subscriber;
    /**
     * Collects property elements across calls; nothing in this class clears it.
     */
    private final StringBuilder properties = new StringBuilder();

    /** One property whose value is already XML-escaped (e.g. a LastChange document). */
    public void setProperty(Subscriber subscriber, String name, String escapedValue) {
        this.subscriber = subscriber;
        addProperty(name, escapedValue);
    }

    /** One property for each variable, with its current value. */
    public void setPropertyList(Subscriber subscriber, StateVariableList variables) {
        this.subscriber = subscriber;
        for (int i = 0; i < variables.size(); i++) {
            StateVariable variable = variables.get(i);
            // Values taken from the variables are escaped here, unlike in setProperty, whose
            // caller passes escaped text.
            addProperty(variable.name, XmlUtil.escape(new StringBuilder(variable.argument.getValue().text)).toString());
        }
    }

    private void addProperty(String name, String value) {
        properties.append("<e:property><").append(name).append('>').append(value)
                .append("</").append(name).append("></e:property>");
    }

    /**
     * Sends the message to host:port (port -1 means 80) and returns the reply's status; a
     * failure gives status 0.
     */
    public HttpResponse post(String host, int port) {
        HttpResponse reply = new HttpResponse();
        reply.statusCode = 0;
        if (port < 0) {
            port = 80;
        }
        // An empty delivery path is sent as "/".
        String path = subscriber.deliveryPath.length() > 0 ? subscriber.deliveryPath : "/";
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">" + properties
                + "</e:propertyset>").getBytes(UTF8);
        String head = "NOTIFY " + path + " HTTP/1.1\r\n"
                + "HOST: " + host + ":" + port + "\r\n"
                + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
                + "NT: upnp:event\r\n"
                + "NTS: upnp:propchange\r\n"
                + "SID: " + subscriber.sid + "\r\n"
                + "SEQ: " + subscriber.getNotifyCount() + "\r\n"
                + "CONTENT-LENGTH: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        // The SEQ header uses the subscriber's current count, and this method does not increment
        // it; CONTENT-LENGTH counts the UTF-8 bytes, so non-ASCII values still match the body.
        Socket socket = new Socket();
        try {
            // Connecting waits at most 5 s, and reading the reply at most 10 s.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(UTF8));
            out.write(body);
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8)).readLine();
            // "HTTP/1.1 200 OK" splits into three parts and gives status 200; a short or empty
            // line, or a non-numeric code, leaves the status at 0.
            String[] parts = status == null ? new String[0] : status.trim().split("\\s+");
            if (parts.length >= 2) {
                reply.statusCode = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            Log2.warn("NotifyRequest", "[post] " + host + ":" + port + " " + e);
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        return reply;
    }
}
