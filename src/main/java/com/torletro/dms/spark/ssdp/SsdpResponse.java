/*
 * Builds the 200 OK reply to an M-SEARCH. USN is the bare uuid when the target equals the uuid,
 * otherwise uuid::target, and EXT holds the body argument.
 */
package com.torletro.dms.spark.ssdp;

public final class SsdpResponse extends SsdpPacket {

	public SsdpResponse(String searchType, String uuid, String baseURL, int maxAge, String server, String body) throws SsdpException {
		setStartLine("HTTP/1.1 200 OK");
		setHeader("ST", searchType);

		if(uuid.equals(searchType)){
			setHeader("USN", uuid);
		}else{
			setHeader("USN", uuid + "::" + searchType);
		}
		setHeader("LOCATION", baseURL);
		setHeader("CACHE-CONTROL", "max-age=" + maxAge);
		setHeader("SERVER", server);
		setHeader("EXT",    body);
	}



}
