/*
 * Splits an SSDP request's start line into method, request URI and version once SSDPPacket has
 * separated the start line from the headers; a missing part raises SSDPException with BAD_REQUEST.
 */
package com.torletro.dmr.spark.ssdp;

import com.torletro.upnp.util.DebugLog;
import java.util.StringTokenizer;

/**
 * An SSDP request, based on SSDPPacket
 * 
 */
public final class SSDPRequest extends SSDPPacket {
    private String method;
    
    private String requestUri;
    
    private String version;
    
    /**
     * Used to build outgoing messages, so the parsed fields stay null and callers set the start
     * line and headers.
     */
    public SSDPRequest() {
	
    }
    
    public SSDPRequest(String packet) throws SSDPException {
	super(packet);
	
        // SSDPPacket leaves startLine null when the packet has no CRLF or starts with one, such as
        // an empty datagram.
        if (startLine == null || startLine.length() == 0) {
            DebugLog.logMessage("SSDPRequest", "[parseStatusLine] missing status line!");
            throw new SSDPException("SSDPRequest", ErrorCode.BAD_REQUEST, "missing status line");
        }
        
        // Splits on whitespace, so "M-SEARCH * HTTP/1.1" gives M-SEARCH, "*" and HTTP/1.1, and any
        // further tokens are ignored.
        StringTokenizer lineTokens = new StringTokenizer(startLine);
        if (!lineTokens.hasMoreTokens()) {
            DebugLog.logMessage("SSDPRequest", "[parseStatusLine] bad status line!");
            throw new SSDPException("SSDPRequest", ErrorCode.BAD_REQUEST, "bad status line");
        }
        method = lineTokens.nextToken();

        if (!lineTokens.hasMoreTokens()) {
            DebugLog.logMessage("SSDPRequest", "[parseStatusLine] bad status line!");
            throw new SSDPException("SSDPRequest", ErrorCode.BAD_REQUEST, "bad status line");
        }
        requestUri = lineTokens.nextToken();

        if (!lineTokens.hasMoreTokens()) {
            DebugLog.logMessage("SSDPRequest", "[parseStatusLine] bad status line!");
            throw new SSDPException("SSDPRequest", ErrorCode.BAD_REQUEST, "bad status line");
        }
        version = lineTokens.nextToken();
    }
}
