package com.torletro.upnp;

// a listener to do actions on received SSDP packets
public interface SsdpListener {
    
    /**
     * Each callback receives one SSDP message already converted to a flat JSON object string of
     * its headers.
     */
    public void response(String msg);
    
    public void alive(String msg);
    
    public void update(String msg);
    
    public void depart(String msg);
}
