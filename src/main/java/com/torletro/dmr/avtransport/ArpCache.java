/*
 * Reads the kernel's ARP table from /proc/net/arp into arpTable, keyed by the first column (IP
 * address) with the fourth column as value, which in the Linux layout is the hardware address.
 */
package com.torletro.dmr.avtransport;

import com.torletro.upnp.util.DebugLog;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public final class ArpCache {
	 HashMap<String, String> arpTable = new HashMap<String, String>();

	 final void readArpTable() { 
	        // Clearing first means entries from an earlier read never survive, and a failed read
	        // leaves the map empty or partly filled.
	        this.arpTable.clear();
	        BufferedReader in = null;
	        try {
	        	in = new BufferedReader(new FileReader("/proc/net/arp"));
	        	in.readLine(); // skip first line since it is just header
	        	String strLine;
		        while ((strLine = in.readLine()) != null)   {
		        	// Columns are padded with runs of spaces, so the regex treats each run as one
		        	// separator; lines with fewer than four fields are skipped.
		        	String[] items = strLine.split(" +");
		        	if (items != null && items.length >= 4) {
		        		arpTable.put(items[0], items[3]);
		        		DebugLog.info("NetworkInfo", "[readARPCacheList] (" + items[0] + " ==> " + items[3] + ")");
		        	}
		        }
	        }  catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	            try {
	            	if (in != null) {
	                	in.close();
	            	}
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }		    
	    }
}
