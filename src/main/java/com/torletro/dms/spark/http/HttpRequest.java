/*
 * Parses one HTTP request from a client socket and sends the answer back on that same socket. A
 * server wraps an HttpSocket in this class and calls read, which fills the method, target,
 * version, headers and body. A listener then inspects the request through the helpers and answers
 * with post or one of the return methods. post applies the Range header for GET and holds the
 * socket's lock while writing, so responses on one connection never interleave.
 */
package com.torletro.dms.spark.http;

import com.torletro.dms.spark.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * An HTTP request read from a client connection; responses go back on the same connection.
 */
public class HttpRequest {
    public HttpSocket httpSocket;
    protected String method = "";
    protected String uri = "";
    protected String version = "HTTP/1.1";
    protected ParameterList headers = new ParameterList();
    protected byte[] content = new byte[0];

    public HttpRequest(HttpSocket socket) {
        this.httpSocket = socket;
    }

    /** A view of another request that shares its connection, headers and body. */
    public HttpRequest(HttpRequest request) {
        this.httpSocket = request.httpSocket;
        this.method = request.method;
        this.uri = request.uri;
        this.version = request.version;
        this.headers = request.headers;
        this.content = request.content;
    }

    /** Reads the request line, headers and a Content-Length body; false on a bad or no request. */
    public final boolean read() {
        try {
            InputStream in = httpSocket.socket.getInputStream();
            String line = readLine(in);
            if (line == null) {
                return false;
            }
            // Splits on any run of whitespace. "GET /a HTTP/1.1" gives method GET, uri /a and
            // version HTTP/1.1; a line with no version keeps the HTTP/1.1 default.
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2) {
                return false;
            }
            method = parts[0].toUpperCase(Locale.US);
            uri = parts[1];
            if (parts.length > 2) {
                version = parts[2];
            }
            // Headers end at the first empty line or at end of stream. A line with no colon, or
            // starting with one, is skipped, and repeated names are all added.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(new HttpParameter(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
            String length = getHeaderValue("Content-Length").trim();
            if (length.length() > 0) {
                // A non-numeric length throws NumberFormatException, and read returns false. A
                // negative length reads nothing and leaves the content empty.
                int remaining = Integer.parseInt(length);
                ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(Math.min(remaining, 4096), 0));
                byte[] buffer = new byte[4096];
                int n;
                // Reads at most the declared length. If the stream ends first, the body is just
                // shorter and read still returns true.
                while (remaining > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, remaining))) > 0) {
                    body.write(buffer, 0, n);
                    remaining -= n;
                }
                content = body.toByteArray();
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads one byte at a time up to LF, so no byte past the header block is taken from the stream
     * before the body loop. Every CR is dropped, not only one before LF. Returns null only when
     * the stream ends before any byte; an unterminated last line is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), HttpResponse.UTF8);
    }

    public final boolean isMethod(String name) {
        return method.equalsIgnoreCase(name);
    }

    public final boolean isGetRequest() {
        return isMethod("GET");
    }

    public final boolean isHeadRequest() {
        return isMethod("HEAD");
    }

    public final boolean isUnsubscribeRequest() {
        return isMethod("UNSUBSCRIBE");
    }

    /** The request target with its query, e.g. "/Video/12.mp4?lpt=1". */
    public final String getUri() {
        return uri;
    }

    public final String getURI() {
        return uri;
    }

    public final boolean hasHeader(String name) {
        return headers.find(name) != null;
    }

    public final HttpParameter getHeader(String name) {
        return headers.find(name);
    }

    /** The header's value, or "" when it is absent. */
    public final String getHeaderValue(String name) {
        HttpParameter header = headers.find(name);
        return header == null ? "" : header.value;
    }

    public final void setHeader(String name, String value) {
        headers.set(name, value);
    }

    /** The DLNA transfer mode asked for: "Streaming", "Interactive" or "Background". */
    public final String getTransferMode() {
        return getHeaderValue("transferMode.dlna.org");
    }

    public final String getContent() {
        return new String(content, HttpResponse.UTF8);
    }

    /**
     * Sends the response on this request's connection; a HEAD request gets no body, a GET with a
     * byte Range gets that part.
     */
    public final boolean post(HttpResponse response) {
        if (httpSocket == null) {
            return false;
        }
        synchronized (httpSocket) {
            try {
                // Only GET is narrowed by Range, so a HEAD with a Range still gets the full 200
                // head. Without a Range header the empty value does not match, and the response
                // stays whole.
                if (isGetRequest()) {
                    response.applyRange(getHeaderValue("Range"));
                }
                response.write(httpSocket.socket.getOutputStream(), !isHeadRequest());
                return true;
            } catch (IOException e) {
                Log2.warn("HttpRequest", "[post] " + e);
                return false;
            }
        }
    }

    public final boolean returnResponse(int statusCode) {
        HttpResponse response = new HttpResponse();
        response.statusCode = statusCode;
        response.setContentLength(0);
        return post(response);
    }

    private boolean returnText(int statusCode, String message) {
        HttpResponse response = new HttpResponse();
        response.statusCode = statusCode;
        response.setContentType("text/plain; charset=\"utf-8\"");
        // setContent(String) also sets Content-Length to the UTF-8 byte count of the message.
        response.setContent(message);
        return post(response);
    }

    /** Refuses the request with 403 and the message as text. */
    public final boolean returnErrorMessage(String message) {
        return returnText(403, message);
    }

    public final boolean returnServerError(String message) {
        return returnText(500, message);
    }
}
