package com.torletro.dms.spark.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * An HTTP response: status, headers and a body given as bytes or as a stream of
 * contentLength bytes.
 */
public class HttpResponse {
    static final Charset UTF8 = Charset.forName("UTF-8");

    public int statusCode = 200;
    public InputStream contentInputStream = null;
    protected final ParameterList headers = new ParameterList();
    private byte[] content = new byte[0];
    private long contentLength = -1;

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setHeader(String name, String value) {
        headers.set(name, value);
    }

    /** The header's value, or "" when it is absent. */
    public final String getHeaderValue(String name) {
        HttpParameter header = headers.find(name);
        return header == null ? "" : header.value;
    }

    public final void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    /** Sets the body; updateLength also sets Content-Length to its size. */
    public final void setContent(byte[] data, boolean updateLength) {
        content = data;
        if (updateLength) {
            setContentLength(data.length);
        }
    }

    public final void setContent(String text) {
        setContent(text.getBytes(UTF8), true);
    }

    public final byte[] getContent() {
        return content;
    }

    public final void setContentLength(long length) {
        contentLength = length;
    }

    /**
     * Writes the status line, headers and, when withBody, the body. A stream body is copied up to
     * contentLength bytes and then closed.
     */
    final void write(OutputStream out, boolean withBody) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(statusCode).append(' ')
                .append(HttpStatus.reasonPhrase(statusCode)).append("\r\n");
        long length = contentLength >= 0 ? contentLength
                : (contentInputStream == null ? content.length : -1);
        for (HttpParameter header : headers) {
            if (!header.name.equalsIgnoreCase("Content-Length")) {
                head.append(header.name).append(": ").append(header.value).append("\r\n");
            }
        }
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        head.append("Server: Android UPnP/1.0 DLNADOC/1.50\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(UTF8));
        if (withBody) {
            if (contentInputStream != null) {
                try {
                    byte[] buffer = new byte[32 * 1024];
                    long left = length >= 0 ? length : Long.MAX_VALUE;
                    int n;
                    while (left > 0 && (n = contentInputStream.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                } finally {
                    contentInputStream.close();
                }
            } else {
                out.write(content);
            }
        }
        out.flush();
    }
}
