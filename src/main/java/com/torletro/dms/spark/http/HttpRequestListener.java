/*
 * Single hook through which parsed requests reach the handling code.
 */
package com.torletro.dms.spark.http;

/**
 * Receives each request read by an HttpServer, on that connection's thread.
 */
public interface HttpRequestListener {
    void streamingRequestReceived(HttpRequest request);
}
