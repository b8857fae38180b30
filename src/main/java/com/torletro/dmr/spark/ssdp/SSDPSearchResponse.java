package com.torletro.dmr.spark.ssdp;

/**
 * A device's response to an M-SEARCH request.
 */
public final class SSDPSearchResponse extends SSDPPacket {
    /**
     * Instantiates a new SSDP search response.
     * 
     * @param st
     *            the search target
     * @param uuid
     *            the device uuid
     * @param location
     *            the location URL
     * @param maxAge
     *            the max age
     * @param server
     *            the server info
     * @param ext
     *            the EXT header value
     * @throws SSDPException
     *             if a header name is empty
     */
    public SSDPSearchResponse(String st, String uuid, String location,
	    int maxAge, String server, String ext) throws SSDPException {
	setStartLine("HTTP/1.1 200 OK");
	setHeader("ST", st);
	// A uuid target uses the bare uuid as USN; any other target gets "uuid::target".
	if (uuid.equals(st)) {
	    setHeader("USN", uuid);
	} else {
	    setHeader("USN", uuid + "::" + st);
	}
	setHeader("LOCATION", location);
	setHeader("CACHE-CONTROL", "max-age=" + maxAge);
	setHeader("SERVER",server);
	// An empty value is still serialized as "EXT:".
	setHeader("EXT",ext);
    }
}
