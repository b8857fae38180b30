/*
 * Implemented by listeners that take each matching parsed SSDP request.
 */
package com.torletro.upnp.ssdp;

/**
 * Receives the SSDP messages whose start line it was registered for.
 */
public interface SsdpHandler {
	void handle(SsdpRequest message);
}
