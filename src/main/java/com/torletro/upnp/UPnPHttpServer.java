/*
 * Receives UPnP event NOTIFY messages on a local TCP port and forwards their properties to
 * JavaScript. startHttpServer binds a server socket to a system-chosen port on the address
 * HostInterface reports, tells JS that address and port, and starts one accept thread. Each
 * accepted connection is handled on its own thread by SocketHandler, which collects the request up
 * to the closing propertyset tag, takes the SID header and turns the XML properties into a JSON
 * object. That object goes to JS when the callback flag is on. As a TimerTask, the class can also
 * be scheduled to retry the start.
 */
package com.torletro.upnp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.torletro.jsbridge.WebViewBridge;
import com.torletro.upnp.util.DebugLog;
import com.torletro.upnp.util.HostInterface;

import org.json.JSONObject;

final class UPnPHttpServer extends TimerTask {
	ServerSocket serverSocket = null;
	Socket acceptedSocket = null;
	private UPnPHttpRequest xmlParser = null;
	boolean callbackEnabled = false;
	private ListenerTask listenerTask = null;
	private Thread serverThread = null;
	WebViewBridge jsBridge;
	/**
	 * A fixed empty 200 reply sent to every NOTIFY; it stays null if the ASCII charset is
	 * unavailable.
	 */
	byte[] okResponse;

	public UPnPHttpServer (WebViewBridge bridge) {
		this.jsBridge = bridge;
		this.xmlParser = new UPnPHttpRequest(bridge);
		try {
			this.okResponse = "HTTP/1.0 200 OK\r\nContent-length: 0\r\n\r\n".getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}

	public final void enableCallback(boolean onoff) {
		this.callbackEnabled = onoff;
	}

	public final boolean startHttpServer () {
		// Start http server
		try {
			// Without any interface address there is nothing to bind, so false is returned and the
			// caller's timer retry applies.
			if (HostInterface.countAddresses() == 0) {
				DebugLog.debug("UPnPHttpServer", "[startHttpServer] No available network interface!");
				return false;
			}
			//get local IP address
			InetAddress string_ip = InetAddress.getByName(HostInterface.getAddress());
			// Port 0 lets the system choose a free port, and a backlog of 0 means the default
			// queue length; the chosen port is what JS learns.
			this.serverSocket = new ServerSocket( 0, 0, string_ip );
			InetAddress ia = this.serverSocket.getInetAddress();
			int host_port = this.serverSocket.getLocalPort();

			String params[] = { ia.getHostAddress(), Integer.toString(host_port) };
			this.jsBridge.InsertJSFunction("hufUPnPDMC.pal._httpServerCallback", params);
		} catch (IOException e) {
			DebugLog.debug("UPnPHttpServer", "[startHttpServer] exception: " + e.getMessage());
			return false;
		}

		listenerTask = new ListenerTask(); 

		// The listener thread is started only once per instance; isStop is cleared just before the
		// start so its loop runs.
		if (serverThread == null) {
			this.serverThread = new Thread( listenerTask );
			this.serverThread.setName("HufHttpServer Thread");
			listenerTask.isStop = false;
			this.serverThread.start();
		}

		return true;
	}

	public final void stopHttpServer () throws IOException {
		// isStop is set before the socket closes, so the IOException from the blocked accept is
		// read as a stop and the loop returns instead of retrying.
		if (listenerTask != null) {
			listenerTask.isStop = true; 
		}
		if (this.serverSocket != null) {
			this.serverSocket.close();
			this.serverSocket = null;
		}
		if (this.serverThread != null) {
			this.serverThread.interrupt();
			this.serverThread = null;
		}
	}

	final class ListenerTask implements Runnable {
		public boolean isStop = true;

		public final void run () {
			while (isStop != true) {
				try {
					acceptedSocket = serverSocket.accept();
				} catch (IOException e) {
					if (isStop == true) {
						DebugLog.debug("UPnPHttpServer", "[HufHttpServer] Http Server Stopped.");
						return;
					} else {
						// A failed accept while still running is printed and retried.
						e.printStackTrace();
						continue;
					}
				}

				// Every connection gets its own thread, and all of them share one UPnPHttpRequest
				// parser.
				SocketHandler socketHandler = new SocketHandler(acceptedSocket, xmlParser);
				Thread socketThread = new Thread( socketHandler );
				socketThread.setName("socketThread");
				socketThread.start();
			}
		}
	}

	final class SocketHandler implements Runnable {
		private Socket clientSocket;
		private UPnPHttpRequest xmlParser;

		public SocketHandler(Socket socket, UPnPHttpRequest parser) {
			this.clientSocket = socket;
			this.xmlParser = parser;
		}

		// Handles one incoming request; NOTIFY event messages are parsed and forwarded to JS
		public final void run() {

			try {
				// Waits 100 ms before the first read, then reads at most 8092 chars with a 30 s
				// read timeout; an immediate EOF closes the socket without a reply.
				Thread.sleep(100);
				InputStream inputStream = clientSocket.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				OutputStream out = new BufferedOutputStream(clientSocket.getOutputStream());
				char[] buffer = new char[8092];
				int charRead;
				String httpRequest;

				clientSocket.setSoTimeout(30000);
				charRead = in.read(buffer);
				if (charRead == -1) {
					clientSocket.close();
					return;
				}

				httpRequest = new String(buffer, 0, charRead);

				// Only requests starting with NOTIFY, in any case, are handled; others are closed
				// without a response. The body may span several reads, so more data is appended
				// every 500 ms until the closing propertyset tag shows up or the stream ends.
				if ( httpRequest.substring(0, 6).equalsIgnoreCase( "notify")) {
					int endOfXml = httpRequest.indexOf("</e:propertyset>");
					while (endOfXml == -1 ) {
						Thread.sleep(500);
						if ((charRead = in.read(buffer)) != -1) {
							httpRequest = httpRequest.concat(new String(buffer, 0, charRead));
							endOfXml = httpRequest.indexOf("</e:propertyset>");
						} else {
							break;
						}
					}

					String[] headerlines = httpRequest.split("\\r?\\n");
					// get event subscription id
					String eventSID = new String();
					// Takes the first line that contains sid: in any case and drops its first five
					// characters, so "SID: uuid:1" gives "uuid:1".
					for (String line: headerlines) {
						if (line.toLowerCase(Locale.US).indexOf("sid:") != -1) {
							eventSID = line.substring(4 + 1);
							break;
						}
					}

					Document xmlDoc = null;
					boolean isXmlParsed = false;
					NodeList nList;
					JSONObject jsb = null;

					// Get body content in httpRequest, substring from [CR][LF][CR][LF] to </e:propertyset>
					int httpBodyBegin = httpRequest.indexOf("\r\n\r\n");

					if (endOfXml != -1 && httpBodyBegin != -1) {
						// The XML runs from just past the blank line (4 chars) through the end of
						// the 16-char closing tag, and passes through xmlFormalize and xmlUnEscape
						// before parsing.
						String xmlString = httpRequest.substring(httpBodyBegin + 4, endOfXml + 16);
						// Received a complete xml

						StringBuilder sb = new StringBuilder(xmlString); 
						xmlDoc = UPnPHttpRequest.xmlStringToDoc(UPnPHttpRequest.xmlUnEscape(UPnPHttpRequest.xmlFormalize(sb)).toString());

						if (null == xmlDoc) {
							DebugLog.error("UPnPHttpServer", "[socketHandler][run] XML parsing failed!! xml: " + xmlString);
						}
					} else {
						DebugLog.debug("UPnPHttpServer", "[socketHandler][run] Split http body failed! request: " + httpRequest);
					}

					if (xmlDoc != null) {
						nList = this.xmlParser.getNodeListByTag(xmlDoc, "InstanceID");
						isXmlParsed = true;
					} else {
						nList = null;
					}

					if (nList != null) {
						// Parse eventProperty
						int count = nList.getLength();
						HashMap<String, String> pairs = new HashMap<String, String>();

						// All InstanceID nodes write into one map, so with repeated instances the
						// last ID and the last value of each property win; only child nodes with a
						// val attribute become properties.
						for (int i = 0; i < count; i++) {
							// get Instance ID
							pairs.put("ID", nList.item(i).getAttributes().getNamedItem("val").getNodeValue());

							// Get the UPnP property list under this InstanceID node
							NodeList rNodeList = nList.item(i).getChildNodes();

							// Get property list
							int rCount = rNodeList.getLength();
							for (int ii = 0; ii < rCount; ii++) {
								Node node = rNodeList.item(ii);
								String keyName = node.getNodeName();
								if (keyName.length() > 0 && node.getAttributes() != null && node.getAttributes().getNamedItem("val") != null) {
									pairs.put(keyName, node.getAttributes().getNamedItem("val").getNodeValue());
								}
							}
						}

						jsb = new JSONObject(pairs);
					} else {
						// No InstanceID: collect the plain e:property values
						HashMap<String, String> pairs = new HashMap<String, String>();
						// Without InstanceID, each e:property contributes its first child's name
						// and that child's first text value, or an empty string.
						NodeList titleNodes = this.xmlParser.getNodeListByTag(xmlDoc, "e:property");

						if (titleNodes != null) {
							int count = titleNodes.getLength();
							for (int i = 0; i < count; i++) {
								Node objNode = titleNodes.item(i);
								NodeList objChildList = objNode.getChildNodes();
								if (objChildList.getLength() > 0) {
									Node mNode = objChildList.item(0);
									String keyName = mNode.getNodeName();
									NodeList mFirstChildList = mNode.getChildNodes();
									pairs.put(keyName, (mFirstChildList.getLength() > 0) ? mFirstChildList.item(0).getNodeValue() : "");
								}
							}
							jsb = new JSONObject(pairs);
						}
					}
					
					// JS is told only when the callback is enabled, an SID was found, the XML
					// parsed and a JSON object exists; the 200 reply goes out regardless.
					if (callbackEnabled && eventSID.length() > 0 && isXmlParsed && jsb != null) {
						jsBridge.AddJSFunction("hufUPnPDMC.pal._subscriptionNotifyCallback", new String[] { String.valueOf(eventSID), jsb.toString() + "" });
					}

					out.write(okResponse);
					out.flush();
				}

				in.close();
				inputStream.close();
				out.close();
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					clientSocket.close();
				} catch (IOException e2) {
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void run() {
		// Timer entry point: one more attempt at startHttpServer, with the result ignored.
		startHttpServer();
	}
}
