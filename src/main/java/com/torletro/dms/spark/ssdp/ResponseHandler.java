/*
 * Callback that SsdpReceiver runs for each packet whose start line matches its registration.
 */
package com.torletro.dms.spark.ssdp;

public interface ResponseHandler {
	public void handle(SsdpRequest request, String senderIp, int senderPort);
}
