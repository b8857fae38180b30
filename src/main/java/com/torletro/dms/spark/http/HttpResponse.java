/*
 * Builds and serializes one HTTP/1.1 response. A handler fills in the status, headers and either a
 * byte array or a stream, and HttpRequest.post then calls applyRange for GET and write to send it.
 * Both use the same length: contentLength when set, else the array's size, else unknown (-1) for a
 * stream. An unknown length disables range handling and omits the Content-Length header.
 */
package com.torletro.dms.spark.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP response: status, headers and a body given as bytes or as a stream of
 * contentLength bytes.
 */
public class HttpResponse {
    static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * At most 18 digits per bound, so Long.parseLong cannot overflow; a list of several ranges
     * does not match.
     */
    private static final Pattern BYTE_RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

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
     * Narrows a 200 answer of known length to the single byte range asked for ("bytes=a-b",
     * "bytes=a-" or "bytes=-n", RFC 7233): 206 with Content-Range and that part of the body, or 416
     * when the range starts past the end. Any other Range value leaves the whole answer.
     */
    final void applyRange(String range) throws IOException {
        Matcher m = BYTE_RANGE.matcher(range.trim());
        long length = contentLength >= 0 ? contentLength : (contentInputStream == null ? content.length : -1);
        // Ignored cases: any status other than 200, an unknown length, a value that does not
        // match, and "bytes=-" with both bounds empty.
        if (statusCode != 200 || length < 0 || !m.matches() || m.group(1).length() + m.group(2).length() == 0) {
            return;
        }
        String a = m.group(1), b = m.group(2);
        // With a length of 1000: bytes=100-199 gives 100..199, bytes=-300 gives 700..999,
        // bytes=900- gives 900..999, and bytes=500-2000 is cut to 500..999 below.
        long first = a.isEmpty() ? Math.max(length - Long.parseLong(b), 0) : Long.parseLong(a);
        long last = a.isEmpty() || b.isEmpty() ? length - 1 : Long.parseLong(b);
        // A reversed range such as bytes=200-100 leaves the whole 200 answer unchanged.
        if (!a.isEmpty() && !b.isEmpty() && last < first) {
            return;
        }
        last = Math.min(last, length - 1);
        boolean satisfiable = first <= last;
        statusCode = satisfiable ? 206 : 416;
        setHeader("Content-Range", satisfiable ? "bytes " + first + "-" + last + "/" + length : "bytes */" + length);
        if (!satisfiable) {
            first = 0;
            last = -1;
        }
        // For 100..199 the length becomes 100; for a 416 the reset bounds make it 0.
        setContentLength(last - first + 1);
        if (contentInputStream == null) {
            content = Arrays.copyOfRange(content, (int) first, (int) last + 1);
        }
        long n;
        // skip may advance fewer bytes than asked, so it repeats until the stream reaches first,
        // where write then starts reading.
        while (contentInputStream != null && first > 0 && (n = contentInputStream.skip(first)) > 0) {
            first -= n;
        }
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
            // A Content-Length set as a header is dropped, so only the computed value is sent, and
            // only once.
            if (!header.name.equalsIgnoreCase("Content-Length")) {
                head.append(header.name).append(": ").append(header.value).append("\r\n");
            }
        }
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        // Connection: close is always sent, telling the client the connection ends after this
        // response; that ending also marks the end of a body of unknown length.
        head.append("Server: Android UPnP/1.0 DLNADOC/1.50\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(UTF8));
        if (withBody) {
            if (contentInputStream != null) {
                try {
                    byte[] buffer = new byte[32 * 1024];
                    // With an unknown length the stream is copied to its end. Otherwise no more
                    // than the length is sent, so after a range only that part goes out.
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
