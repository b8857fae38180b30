/*
 * Keeps the set of client addresses granted access and persists it to a private app file named
 * "AccessControl", one "name expiry" line per entry. The constructor stores the bridge in a static
 * field before loading the list, because the static load and save helpers reach the app context
 * through that field. allowAddress adds an entry with a one-week expiry and rewrites the file.
 * lookupMacAddress maps a client IP to a MAC address by parsing the kernel ARP table and caching
 * the result. The auto-allow flag is shared statically and written to the "DMS-Setting" store
 * whenever it changes.
 */
package com.torletro.dms.server;

import com.torletro.dms.spark.util.FileUtil;
import com.torletro.dms.spark.util.Log2;
import com.torletro.dms.spark.util.SettingStore;
import com.torletro.jsbridge.WebViewBridge;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * 客戶端權限管理
 */
public final class AccessControl
{
	static WebViewBridge host = null;
	AccessList accessList = new AccessList();
	private HashMap<String, String> arpCache = new HashMap<String, String>();
	private static boolean autoAllow = false;
	private static SettingStore settings = null;

	public AccessControl(WebViewBridge host)
	{
		AccessControl.host = host;
		accessList = loadAccessList();
		// settings is assigned only here, so an instance must be constructed before setAutoAllow
		// is called.
		settings = new SettingStore(host.getActivity(), "DMS-Setting");
		autoAllow = false;
	}
	
	public static void setAutoAllow(boolean value) {
		// Persists only on an actual change, so repeated calls with the same value cause no disk
		// write.
		if(value != autoAllow) {
			autoAllow = value;
			settings.putBoolean("AutoAllow", autoAllow);
			settings.save();
		}
	}
	
	public static boolean getAutoAllow() {
		return autoAllow;
	}

	/**
	 * 取得Client IP對應的Client MAC。
	 * 
	 * @param clientIP
	 * @return Client IP對應的Client MAC。若沒有回傳""。
	 */
	public final String lookupMacAddress(String clientIP)
	{
		// A hit returns at once; a miss or empty value discards the whole cache and rebuilds it,
		// which also drops devices no longer in the ARP table.
		String macAddress = arpCache.get(clientIP);
		if (macAddress == null || macAddress.length() == 0) {
			arpCache.clear();
			BufferedReader reader = null;
			try {
				String line;
				reader = new BufferedReader(new FileReader("/proc/net/arp"));
				reader.readLine();  // skip header
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split(" +");
					if ((parts != null) && (parts.length >= 4)) {
						arpCache.put(parts[0], parts[3]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			macAddress = arpCache.get(clientIP);
			// Unknown IPs yield "" rather than null, as the method contract states.
			if(macAddress == null)
				macAddress = "";
		}

		return macAddress;
	}
	
	public final void allowAddress(String clientIP) {
		// An already-listed client keeps its existing expiry; it is not extended.
		if(accessList.containsDevice(clientIP)) {
			return;
		}
		// 7*24*60*60*1000 = 604,800,000 ms, one week, which fits in an int before being widened to
		// long.
		final long ALLOW_DURATION = 7*24*60*60*1000;
		AccessEntry entry = new AccessEntry(clientIP, (System.currentTimeMillis()+ALLOW_DURATION));
		accessList.add(entry);
		saveAccessList(accessList);
	}
	
	private static AccessList loadAccessList() {
		AccessList accessEntries = new AccessList();

		// A missing file means an empty list, not an error.
		if(!FileUtil.fileExists(host.getActivity(), "AccessControl")) {
			return accessEntries;
		}
		
		BufferedReader inStream = null;
		String line; 
		boolean finished = false;
		FileInputStream fis = null;
		String[] fileContent;
		try {
			fis = FileUtil.openInput(host.getActivity(), "AccessControl");
			inStream = new BufferedReader(new FileReader(fis.getFD()));
			if(!inStream.ready()) {
				inStream.close();
				finished = true;
			}
			while(!finished) {
				line = inStream.readLine();
				if (line != null) {
					// Splits on single spaces, so "a  b" gives three fields and the line is
					// dropped.
					fileContent = line.split(" ");

					if ((fileContent.length == 2)) {  
						// Only lines whose first field looks like six colon-separated pairs or an
						// IPv4 address (as written by allowAddress) are kept.
						if (fileContent[0].matches("..:..:..:..:..:..")
								|| fileContent[0].matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
							// A non-numeric expiry throws NumberFormatException, which is not
							// caught here and propagates to the caller.
							accessEntries.add(new AccessEntry(fileContent[0], Long.parseLong(fileContent[1])));
						}
					}
				}				
				else {
					finished = true;
				}				
			}	
		} 
		catch (IOException e) { 
			Log2.error("AccessControl", "[readAccessControlFile] Read AccessControl file fail.");
		} 
		finally {
			if(inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return accessEntries;
	}
	
	static void saveAccessList(AccessList accessEntries) {
		// A null or empty list leaves the existing file as it is.
		if(accessEntries == null || accessEntries.isEmpty())
			return;
		
		BufferedWriter os = null;
		try { 
			// Mode 0 is Context.MODE_PRIVATE, which truncates the file, so each save replaces the
			// whole list.
			os = new BufferedWriter(new FileWriter(host.getActivity().openFileOutput("AccessControl", 0).getFD()));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < accessEntries.size(); i++) {
				// One builder is reused, so it is reset before each line.
				sb.setLength(0);
				sb.append(accessEntries.get(i).name);
				sb.append ( " " );  
				sb.append ( accessEntries.get(i).expiry ) ;  
				os.write(sb.toString());
				os.newLine();        		
			}
		} 
		catch (FileNotFoundException e) {
			Log2.error("AccessControl", "[saveAccessControlFile] FileNotFoundException.");
		} 
		catch (IOException e) { 
			Log2.error("AccessControl", "[saveAccessControlFile] IOException.");
		} 
		finally {
			if(os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
