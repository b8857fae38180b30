/*
 * Sends UPnP HTTP requests on behalf of a WebView bridge and turns the XML replies into JSON
 * strings that are handed back to named JavaScript callbacks. sendXmlHttpRequest reads the
 * soapAction JSON into request headers, picks the HTTP method from requestType and works out a
 * response action name; a RequestTask then runs the request on a bounded thread pool and
 * dispatches on status code and action name. The action name selects a public parser method of the
 * same name by reflection, so names such as GetMediaInfoResponse must match "<Action>Response"
 * exactly. Polling calls sendXmlHttpRequest again and again from one shared Timer, keyed by
 * reference; the timer is created on the first start and cancelled when the last task stops.
 */
package com.torletro.upnp;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import org.json.JSONException;
import org.json.JSONObject;

import com.torletro.upnp.network.UPnPNetworkInfo;
import com.torletro.upnp.util.DebugLog;
import com.torletro.jsbridge.WebViewBridge;

final class UPnPHttpRequest {
    /**
     * Both fields are static, so every instance and every RequestTask sends the values written
     * last: deviceName is changed only by setDeviceName, and macAddress is overwritten each time a
     * constructor runs.
     */
    private static String deviceName = "Android";
    private static String macAddress = "";
    /**
     * These four fields are scratch state for the header loops in sendXmlHttpRequest. Because they
     * are instance fields rather than locals, every call, whether from the caller's thread or the
     * polling timer thread, writes the same fields.
     */
    private String currentKey;
    private String currentValue;
    private WebViewBridge callback;
    private Map.Entry<String, String> currentEntry;
    private Iterator<Map.Entry<String, String>> entryIterator;
    private HttpParams httpParams;
    /**
     * Both are 30000 ms, but the constructor passes the literal 30000 to HttpConnectionParams, so
     * editing these fields alone leaves the real timeouts unchanged.
     */
    final int connectTimeout = 30000;
    final int socketTimeout = 30000;
    /**
     * pollingTimer stays null until the first startPollingRequest. pollingTasks maps each
     * reference to its scheduled task, which is how a second start for the same reference is
     * refused and how stopPollingRequest finds the task to cancel.
     */
    private Timer pollingTimer = null;
    private HashMap<String, TimerTask> pollingTasks = new HashMap<>();
    /**
     * When true, escape() returns text unchanged. When false, non-ASCII characters in
     * device-description and media-info values become numeric character references.
     */
    public boolean m_bUTF8 = false;
    /**
     * The pool has 10 core and 10 maximum threads, a 10-second keep-alive and a 30-slot queue. At
     * most 40 requests can be in flight (10 running plus 30 waiting); the 41st makes execute throw
     * RejectedExecutionException, which sendXmlHttpRequest handles.
     */
    int corePoolSize = 10;
    int maxPoolSize = 10;
    long keepAliveTime = 10;
    ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(30);
    private ThreadPoolExecutor executor = null;

    /**
     * callback must be non-null, because its activity is read here to fetch the MAC address. The
     * executor exists from construction on, so sendXmlHttpRequest can be used at once.
     */
    public UPnPHttpRequest(WebViewBridge callback) {
        this.executor = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, this.keepAliveTime, TimeUnit.SECONDS, this.workQueue);
        DebugLog.log("UPnPHttpRequest", "[UPnPHttpRequest] defaultCharset: " + Charset.defaultCharset());
        // The check is a substring match on the charset name. "UTF-8" sets the flag; a default
        // such as "ISO-8859-1" clears it, and escape() then turns every character above 127 into a
        // numeric reference.
        if (Charset.defaultCharset().toString().indexOf("UTF-8") >= 0) {
            this.m_bUTF8 = true;
        } else {
            this.m_bUTF8 = false;
        }
        this.callback = callback;
        this.httpParams = new BasicHttpParams();
        // The connection timeout and the socket read timeout are both 30 s. This one params object
        // is shared by every DefaultHttpClient that sendXmlHttpRequest creates.
        HttpConnectionParams.setConnectionTimeout(this.httpParams, 30000);
        HttpConnectionParams.setSoTimeout(this.httpParams, 30000);
        // The native method is called with "[]" as its argument list. Whatever string it returns
        // is sent later as the MacAddress header of every request.
        macAddress = new UPnPNetworkInfo(this.callback.getActivity()).callNativeUPnPMethod("getMacAddress", "[]");
    }

    @Override // java.lang.Object
    protected final void finalize() {
        if (this.executor != null) {
            this.executor.shutdown();
            this.executor = null;
        }
    }

    /**
     * Returns the value of the node's first child only, so an element with plain text gives that
     * text. It returns "" when the node is null (item(0) of an empty list; the
     * NullPointerException is caught), has no children, or has a first child whose value is null,
     * such as a child element. Example: <Sink>abc</Sink> gives "abc"; <a><b>x</b></a> read at a
     * gives "".
     */
    public final String getTextContent(Node node) {
        try {
            if (node.getFirstChild() == null) {
                return "";
            }
            String value = node.getFirstChild().getNodeValue();
            return value != null ? value : "";
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * A reference that is already polling is ignored, and its interval is not updated. interval is
     * in seconds: "1.5" gives a 1500 ms period, and the first run starts at once with delay 0. A
     * non-numeric interval throws NumberFormatException before anything is scheduled.
     */
    public final void startPollingRequest(String reference, String url, String requestType, String contentType, String xmlRequest, String soapAction, String callbackName, String interval) {
        if (this.pollingTasks.containsKey(reference)) {
            return;
        }
        PollingTask pollingTask = new PollingTask(reference, url, requestType, contentType, xmlRequest, soapAction, callbackName);
        Double intervalSeconds = Double.parseDouble(interval);
        if (this.pollingTimer == null) {
            // A cancelled Timer can't take new tasks, so a fresh one is created whenever
            // stopPollingRequest has dropped the previous one.
            this.pollingTimer = new Timer("UPnPHttpRequest Timer");
        }
        // The cast truncates, so 0.0005 s becomes a 0 ms period, which Timer rejects with
        // IllegalArgumentException; the task is then never recorded. At fixed rate, late runs
        // catch up. Each run only submits to the executor, so a slow device does not block the
        // timer thread.
        this.pollingTimer.scheduleAtFixedRate(pollingTask, 0L, (int) (intervalSeconds.doubleValue() * 1000.0d));
        this.pollingTasks.put(reference, pollingTask);
    }

    /**
     * Cancels and forgets the task for reference; an unknown reference changes nothing. When the
     * map becomes empty, the timer is cancelled so its thread ends, purged, and nulled so the next
     * start builds a new one.
     */
    public final void stopPollingRequest(String reference) {
        if (this.pollingTasks.isEmpty()) {
            return;
        }
        if (this.pollingTasks.containsKey(reference)) {
            this.pollingTasks.get(reference).cancel();
            this.pollingTasks.remove(reference);
        }
        if (this.pollingTimer != null && this.pollingTasks.isEmpty()) {
            this.pollingTimer.cancel();
            this.pollingTimer.purge();
            this.pollingTimer = null;
        }
    }

    /**
     * Writes the static name, so it affects later requests from every instance. RequestTask reads
     * it when the request runs, not when it is queued.
     */
    public final void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * Holds one polling request's parameters. Each tick resubmits them with bUseThread FALSE, so
     * when the pool is full the callback receives "500" rather than a new thread being started.
     */
    final class PollingTask extends TimerTask {
        String reference;
        String url;
        String requestType;
        String contentType;
        String xmlRequest;
        String soapAction;
        String callbackName;

        PollingTask(String reference, String url, String requestType, String contentType, String xmlRequest, String soapAction, String callbackName) {
            this.reference = reference;
            this.url = url;
            this.requestType = requestType;
            this.contentType = contentType;
            this.xmlRequest = xmlRequest;
            this.soapAction = soapAction;
            this.callbackName = callbackName;
        }

        @Override // java.util.TimerTask, java.lang.Runnable
        public final void run() {
            // Each tick builds a new request and a new DefaultHttpClient through
            // sendXmlHttpRequest; nothing is reused between ticks.
            UPnPHttpRequest.this.sendXmlHttpRequest(this.reference, this.url, this.requestType, this.contentType, this.xmlRequest, this.soapAction, this.callbackName, Boolean.FALSE);
        }
    }

    /**
     * soapAction, requestType and url must be non-null; only JSONException is caught here.
     * soapAction plays two roles: it is the JSON source of the headers, and the text after its
     * last '#' names the action. The action name is fixed before the JSON is parsed, so malformed
     * JSON still leaves a valid actionName.
     */
    public final void sendXmlHttpRequest(String reference, String url, String requestType, String contentType, String xmlRequest, String soapAction, String callbackName, Boolean bUseThread) {
        String headerJson = soapAction;
        HashMap headers = new HashMap();
        String actionName = null;
        try {
            // With no '#', idxHash is 0 and actionName stays null, so the response is reported
            // with its status code only.
            int idxHash = soapAction.lastIndexOf("#") + 1;
            // These two checks are exact and case-sensitive, while the HTTP method below is chosen
            // with equalsIgnoreCase.
            if (requestType.equals("unsubscribe")) {
                actionName = "UnSubscribeResponse";
            } else if (requestType.equals("subscribe")) {
                actionName = "SubscribeResponse";
            } else if (idxHash > 0) {
                // The action is the text after the last '#' with its final three characters
                // dropped. For example, "GetVolume" followed by any three characters gives
                // GetVolume, so actionName is GetVolumeResponse. Fewer than three characters after
                // '#' makes substring throw StringIndexOutOfBoundsException, which is not caught
                // here.
                String action = soapAction.substring(idxHash, soapAction.length() - 3);
                // Only actions in this list get a response name; any other action is treated like
                // a missing one. Each listed name needs a public method named "<action>Response",
                // except Play, which RequestTask reports with its status only.
                if (action.equals("GetProtocolInfo") || action.equals("GetCurrentTransportActions") || action.equals("X_CL_GetAVTIndex") || action.equals("X_CL_GetStatusDetail") || action.equals("Browse") || action.equals("Search") || action.equals("GetDeviceDescription") || action.equals("GetServiceDescription") || action.equals("GetMediaInfo") || action.equals("GetTransportInfo") || action.equals("GetPositionInfo") || action.equals("GetDeviceCapabilities") || action.equals("GetTransportSettings") || action.equals("GetMute") || action.equals("GetVolume") || action.equals("GetSearchCapabilities") || action.equals("GetSortCapabilities") || action.equals("GetSystemUpdateID") || action.equals("GetPlaylist") || action.equals("GetFolderThumbnail") || action.equals("Play")) {
                    actionName = action + "Response";
                } else {
                    actionName = null;
                }
            } else {
                actionName = null;
            }
            // The device receives a GetMediaInfo or Browse SOAPAction header in place of
            // GetPlaylist or GetFolderThumbnail. actionName keeps the original name, so the reply
            // is parsed by GetPlaylistResponse or GetFolderThumbnailResponse. Only the header text
            // is rewritten; xmlRequest is sent as given.
            if (actionName != null && actionName.equals("GetPlaylistResponse")) {
                headerJson = soapAction.replace("#GetPlaylist", "#GetMediaInfo");
            } else if (actionName != null && actionName.equals("GetFolderThumbnailResponse")) {
                headerJson = soapAction.replace("#GetFolderThumbnail", "#Browse");
            }
            // Copy the JSON fields into the request headers
            JSONObject jsonObjectBuilder = new JSONObject(headerJson);
            // Every JSON key becomes one header, and numbers and booleans are sent as their
            // String.valueOf text. A JSON null comes back from opt as JSONObject.NULL, not as
            // null, so it is sent as "null". Any JSONException ends the copy quietly and the
            // request still goes out with the headers copied so far.
            Iterator<String> it = jsonObjectBuilder.keys();
            while (it.hasNext()) {
                this.currentKey = it.next();
                String key = this.currentKey;
                Object value = jsonObjectBuilder.opt(key);
                if (value != null) {
                    String stringValue = value instanceof String ? (String) value : value != null ? String.valueOf(value) : null;
                    if (stringValue == null) {
                        if (value == null) {
                            throw new JSONException("Value at " + key + " is null.");
                        }
                        throw new JSONException("Value " + value + " at " + key + " of type " + value.getClass().getName() + " cannot be converted to String");
                    }
                    this.currentValue = stringValue;
                    headers.put(this.currentKey, this.currentValue);
                } else {
                    throw new JSONException("No value for ".concat(String.valueOf(key)));
                }
            }
        } catch (JSONException e) {
        }
        // Each call gets its own client built on the shared timeout params. RequestTask shuts down
        // this client's connection manager when it finishes, whatever the outcome.
        DefaultHttpClient client = new DefaultHttpClient(this.httpParams);
        HttpUriRequest httpUriRequest = null;
        // Only POST carries a body: xmlRequest encoded as UTF-8. An empty contentType adds no
        // CONTENT-TYPE header, and a null one throws NullPointerException. The JSON headers are
        // appended after it, and addHeader adds rather than replaces, so a CONTENT-TYPE key in the
        // JSON makes the header appear twice.
        if (requestType.equalsIgnoreCase("post")) {
            HttpPost httpPost = new HttpPost(url);
            try {
                httpPost.setEntity(new StringEntity(xmlRequest, "UTF-8"));
                if (contentType.length() > 0) {
                    httpPost.addHeader("CONTENT-TYPE", contentType);
                }
                httpUriRequest = httpPost;
            } catch (java.nio.charset.UnsupportedCharsetException e2) {
                e2.printStackTrace();
            }
            this.entryIterator = headers.entrySet().iterator();
            while (this.entryIterator.hasNext()) {
                this.currentEntry = this.entryIterator.next();
                httpPost.addHeader(this.currentEntry.getKey(), this.currentEntry.getValue());
            }
        } else if (requestType.equalsIgnoreCase("subscribe")) {
            SubscribeRequest subscribeRequest = new SubscribeRequest(url);
            this.entryIterator = headers.entrySet().iterator();
            while (this.entryIterator.hasNext()) {
                this.currentEntry = this.entryIterator.next();
                subscribeRequest.addHeader(this.currentEntry.getKey(), this.currentEntry.getValue());
            }
            httpUriRequest = subscribeRequest;
        } else if (requestType.equalsIgnoreCase("unsubscribe")) {
            UnsubscribeRequest unsubscribeRequest = new UnsubscribeRequest(url);
            httpUriRequest = unsubscribeRequest;
            this.entryIterator = headers.entrySet().iterator();
            while (this.entryIterator.hasNext()) {
                this.currentEntry = this.entryIterator.next();
                unsubscribeRequest.addHeader(this.currentEntry.getKey(), this.currentEntry.getValue());
            }
        } else {
            httpUriRequest = new HttpGet(url);
        }
        // A rejection means all 10 threads are busy and the 30-slot queue is full. With bUseThread
        // true the task runs on its own thread; otherwise the callback gets status "500" with an
        // empty payload, called synchronously on the caller's thread.
        Runnable task = new RequestTask(this.callback, reference, client, httpUriRequest, actionName, callbackName);
        try {
            this.executor.execute(task);
        } catch (RejectedExecutionException e3) {
            DebugLog.log("UPnPHttpRequest", "[sendXmlHttpRequest] Thread pool and waiting queue are full.");
            if (bUseThread.booleanValue()) {
                Thread thread = new Thread(task);
                thread.setName("HufHttpRequest thread");
                thread.start();
            } else {
                DebugLog.log("UPnPHttpRequest", "[sendXmlHttpRequest] callback error");
                this.callback.InsertJSFunction(callbackName, new String[]{reference, "500", ""});
            }
        }
    }

    /**
     * Runs one request and reports it to callbackName. The arguments are always requestId and a
     * status first, then one payload (two for Browse and Search). Failures use the status "9999"
     * with a short reason text. Every path tears down the request and the client and nulls the
     * fields afterwards.
     */
    final class RequestTask implements Runnable {
        String actionName;
        WebViewBridge callback;
        String callbackName;
        HttpClient client;
        HttpUriRequest request;
        String requestId;

        public RequestTask(WebViewBridge webViewBridge, String requestId, HttpClient client, HttpUriRequest request, String actionName, String callbackName) {
            this.callback = webViewBridge;
            this.requestId = requestId;
            this.client = client;
            this.request = request;
            this.actionName = actionName;
            this.callbackName = callbackName;
        }

        @Override // java.lang.Runnable
        public final void run() {
            try {
                try {
                    // Both headers are added at run time from the current static values, so every
                    // request, GET included, carries them.
                    this.request.addHeader("FriendlyName", UPnPHttpRequest.deviceName);
                    this.request.addHeader("MacAddress", UPnPHttpRequest.macAddress);
                    HttpResponse response = null;
                    try {
                        // A SocketException is logged and leaves response null, which is then
                        // reported as "9999" "send http request fail". Other IOExceptions reach
                        // the catch blocks below.
                        response = this.client.execute(this.request);
                    } catch (SocketException e) {
                        DebugLog.log("UPnPHttpRequest", "[run] SocketException = " + e.getMessage());
                    }
                    // This early return repeats the common cleanup because it skips the status
                    // handling below.
                    if (response == null) {
                        this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, "9999", "send http request fail"});
                        if (this.request != null) {
                            this.request.abort();
                            this.request = null;
                        }
                        this.client.getConnectionManager().shutdown();
                        this.client = null;
                        this.requestId = null;
                        this.actionName = null;
                        this.callbackName = null;
                        return;
                    }
                    String statusCode = String.valueOf(response.getStatusLine().getStatusCode());
                    // Integer division by 100 accepts the whole 2xx range: 204/100 == 2, while
                    // 304/100 == 3. Only the 2xx path reads the body with an explicit UTF-8
                    // charset.
                    if (Integer.valueOf(statusCode).intValue() / 100 == 2) {
                        String body = EntityUtils.toString(response.getEntity(), "utf-8");
                        // The capacity starts at 110% of the body length, so a 1000-character body
                        // gives 1100.
                        StringBuilder sb = new StringBuilder((int) (body.length() * 1.1d));
                        sb.append(body);
                        // Applies only to Browse replies whose first Server header, rendered as a
                        // whole "Name: value" line, equals the string shown. Every occurrence of
                        // that dlnaManaged attribute is then deleted from the body before parsing.
                        if (this.actionName != null && this.actionName.equals("BrowseResponse") && response.containsHeader("Server") && response.getHeaders("Server")[0].toString().equals("Server: 7.3.17.2 DMS")) {
                            sb = UPnPHttpRequest.replaceSB(sb, "dlna:dlnaManaged=\"00000003\"", "", false);
                            DebugLog.log("UPnPHttpRequest", "[HufHttpRequest][run] This CTT 7.3.17.2 Server");
                        }
                        String sid = "";
                        String timeout = "";
                        // A missing SID or TIMEOUT header makes getFirstHeader return null; the
                        // resulting NullPointerException is reported as "9999" "Exception".
                        // substring(7) drops the first seven characters of the timeout, so
                        // "Second-1800" becomes "1800".
                        if (this.actionName != null && this.actionName.equals("SubscribeResponse")) {
                            sid = response.getFirstHeader("SID").getValue();
                            timeout = response.getFirstHeader("TIMEOUT").getValue().substring(7);
                        }
                        // A null action and Play report the status with an empty payload.
                        // Subscribe and unsubscribe go through AddJSFunction; every other case
                        // uses InsertJSFunction.
                        if (this.actionName == null || this.actionName.equals("PlayResponse")) {
                            String[] args = {this.requestId, statusCode, ""};
                            this.callback.InsertJSFunction(this.callbackName, args);
                        } else if (this.actionName.equals("SubscribeResponse")) {
                            // subscribeRspToJSON returns null for any 2xx status other than "200",
                            // so for example a 202 passes null as the third argument.
                            this.callback.AddJSFunction(this.callbackName, new String[]{this.requestId, statusCode, UPnPHttpRequest.this.subscribeRspToJSON(sid, timeout, statusCode)});
                        } else if (this.actionName.equals("UnSubscribeResponse")) {
                            this.callback.AddJSFunction(this.callbackName, new String[]{this.requestId, statusCode, ""});
                        } else if (this.actionName.equals("BrowseResponse") || this.actionName.equals("SearchResponse")) {
                            // Browse and Search pass both strings of the parser's two-element
                            // result, giving four callback arguments.
                            String[] browseResult = UPnPHttpRequest.this.xmlRspToJSON2(sb, this.actionName);
                            this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, statusCode, browseResult[0], browseResult[1]});
                        } else if (this.actionName.equals("GetDeviceDescriptionResponse")) {
                            // The UDN is cut from requestId, from "uuid:" up to the next ':' after
                            // it; the +5 skips "uuid:" itself. Example: "dev:uuid:ab-12:x" gives
                            // "uuid:ab-12". If there is no "uuid:" or no later colon, substring
                            // throws and the failure is reported as "9999" "Exception".
                            int idxUuid = this.requestId.indexOf("uuid:");
                            this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, statusCode, UPnPHttpRequest.this.xmlRspToJSON(sb, this.actionName, this.requestId.substring(idxUuid, this.requestId.indexOf(":", idxUuid + 5)))});
                        } else {
                            this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, statusCode, UPnPHttpRequest.this.xmlRspToJSON(sb, this.actionName, "")});
                        }
                    } else if (statusCode.equals("500")) {
                        // A 500 reply is treated as a SOAP fault, and its payload is "errorCode
                        // errorDescription". This body is read without an explicit charset, unlike
                        // the 2xx path.
                        this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, String.valueOf(statusCode), UPnPHttpRequest.this.GetUPnPActionErrorRsp(EntityUtils.toString(response.getEntity()))});
                    } else {
                        // Any other status sends the whole status line as the payload, for example
                        // "HTTP/1.1 404 Not Found".
                        this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, String.valueOf(statusCode), String.valueOf(response.getStatusLine())});
                    }
                    // abort releases the connection, and shutdown closes the per-request client.
                    // Nulling the fields drops the references the task still holds.
                    if (this.request != null) {
                        this.request.abort();
                        this.request = null;
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                    this.requestId = null;
                    this.actionName = null;
                    this.callbackName = null;
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                    this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, "9999", "ClientProtocolException"});
                    if (this.request != null) {
                        this.request.abort();
                        this.request = null;
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                    this.requestId = null;
                    this.actionName = null;
                    this.callbackName = null;
                } catch (HttpHostConnectException e3) {
                    this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, "9999", "HttpHostConnectException"});
                    if (this.request != null) {
                        this.request.abort();
                        this.request = null;
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                    this.requestId = null;
                    this.actionName = null;
                    this.callbackName = null;
                } catch (IllegalStateException e4) {
                    this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, "9999", "IllegalStateException"});
                    if (this.request != null) {
                        this.request.abort();
                        this.request = null;
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                    this.requestId = null;
                    this.actionName = null;
                    this.callbackName = null;
                } catch (IOException e5) {
                    e5.printStackTrace();
                    this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, "9999", "IOException"});
                    if (this.request != null) {
                        this.request.abort();
                        this.request = null;
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                    this.requestId = null;
                    this.actionName = null;
                    this.callbackName = null;
                } catch (Exception e6) {
                    e6.printStackTrace();
                    this.callback.InsertJSFunction(this.callbackName, new String[]{this.requestId, "9999", "Exception"});
                    if (this.request != null) {
                        this.request.abort();
                        this.request = null;
                    }
                    this.client.getConnectionManager().shutdown();
                    this.client = null;
                    this.requestId = null;
                    this.actionName = null;
                    this.callbackName = null;
                }
            } catch (Throwable th) {
                if (this.request != null) {
                    this.request.abort();
                    this.request = null;
                }
                this.client.getConnectionManager().shutdown();
                this.client = null;
                this.requestId = null;
                this.actionName = null;
                this.callbackName = null;
                throw th;
            }
        }
    }

    /**
     * Element names are found by suffix, so prefixed names such as "s:errorCode" also match.
     * Example: a fault holding errorCode 718 and errorDescription "Bad ID" gives "718 Bad ID". A
     * missing tag gives an empty part, for example "718 ". An unparseable body gives "".
     */
    public final String GetUPnPActionErrorRsp(String fault) {
        Document domDoc = xmlStringToDoc(fault);
        if (domDoc == null) {
            DebugLog.log("UPnPHttpRequest", "[GetUPnPActionErrorRsp] domDoc == null!");
            return "";
        }
        String strNSErrorCode = getTagNameWithPrefix(domDoc, "errorCode");
        String strNSErrorDesc = getTagNameWithPrefix(domDoc, "errorDescription");
        return getTextContent(domDoc.getElementsByTagName(strNSErrorCode).item(0)) + " " + getTextContent(domDoc.getElementsByTagName(strNSErrorDesc).item(0));
    }

    /**
     * Replaces every occurrence in place and returns the same builder. With skipReplacement true,
     * the search resumes after the inserted text; with false, it resumes at the same index, so
     * matches formed by the replacement are replaced too. Example: from "aa" to "a" on "aaaa"
     * gives "aa" with skip and "a" without. An empty from, or a to that contains from with skip
     * false, never ends the loop.
     */
    public static StringBuilder replaceSB(StringBuilder sb, String from, String to, boolean skipReplacement) {
        int lenFrom = from.length();
        int toLen = to.length();
        int index = 0;
        while (true) {
            index = sb.indexOf(from, index);
            if (index < 0) {
                return sb;
            }
            sb.replace(index, index + lenFrom, to);
            if (skipReplacement) {
                index += toLen;
            }
        }
    }

    /**
     * Mutates and returns the same builder. &amp; is decoded last, so "&amp;lt;" becomes "&lt;"
     * rather than "<": only one level of escaping is removed.
     */
    public static StringBuilder xmlUnEscape(StringBuilder sb) {
        StringBuilder ret = replaceSB(replaceSB(replaceSB(replaceSB(replaceSB(replaceSB(sb, "&#39;", "\'", true), "&apos;", "\'", true), "&lt;", "<", true), "&gt;", ">", true), "&quot;", "\"", true), "&amp;", "&", true);
        String text = ret.toString();
        // Only the first AVTransportURIMetaData element is handled. Its val attribute, up to the
        // first "\"/>", is htmlEncoded again so the decoded markup inside it is escaped once more.
        // idxBeg and idxEnd count from idxMeta, so adding idxMeta maps them back onto ret.
        // Example: in "x<AVTransportURIMetaData val=\"<a>\"/>", "<a>" at 30..32 becomes
        // "&lt;a&gt;".
        if (text.contains("AVTransportURIMetaData")) {
            int idxMeta = text.indexOf("<AVTransportURIMetaData");
            if (idxMeta < 0) {
                return ret;
            }
            text = text.substring(idxMeta);
            int idxBeg = text.indexOf("val=\"");
            if (idxBeg < 0) {
                return ret;
            }
            idxBeg += new String("val=\"").length();
            int idxEnd = text.indexOf("\"/>");
            if (idxEnd < 0) {
                return ret;
            }
            ret.replace(idxBeg + idxMeta, idxMeta + idxEnd, TextUtils.htmlEncode(text.substring(idxBeg, idxEnd)));
        }
        return ret;
    }

    /**
     * Edits the builder in place: tabs and carriage returns are removed and line feeds become
     * spaces, so "a\r\n\tb" becomes "a b".
     */
    public static StringBuilder xmlFormalize(StringBuilder sb) {
        return replaceSB(replaceSB(replaceSB(sb, "\t", "", false), "\r", "", false), "\n", " ", false);
    }

    /**
     * Works per UTF-16 char: 'é' (233) becomes "&#233;", and a character outside the BMP becomes
     * two references, one for each surrogate.
     */
    public final String escape(String src) {
        if (this.m_bUTF8) {
            return src;
        }
        StringBuffer escaped = new StringBuffer();
        escaped.ensureCapacity(src.length() * 6);
        int length = src.length();
        for (int i = 0; i < length; i++) {
            char ch = src.charAt(i);
            if (ch > 127) {
                escaped.append("&#" + Integer.toString(ch, 10) + ";");
            } else {
                escaped.append(String.valueOf(ch));
            }
        }
        return escaped.toString();
    }

    /**
     * The default factory is not namespace-aware, so element names keep their prefixes (for
     * example "u:GetMediaInfoResponse"); this is why getNodeListByTag and getTagNameWithPrefix
     * search by prefixed name. normalize merges adjacent text nodes, so getTextContent's
     * first-child read sees the full text. Returns null on any parse failure.
     */
    public static Document xmlStringToDoc(String xmlStr) {
        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();
        } catch (Exception e) {
            DebugLog.log("UPnPHttpRequest", "[xmlStringToDoc] Parse XML To DOM Exception: ".concat(String.valueOf(e)));
            return null;
        }
        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(new StringReader(xmlStr));
        try {
            Document xmlDoc = builder.parse(inputSource);
            xmlDoc.getDocumentElement().normalize();
            return xmlDoc;
        } catch (Exception e2) {
            DebugLog.log("UPnPHttpRequest", "[xmlStringToDoc] Parse XML To DOM Exception: ".concat(String.valueOf(e2)));
            return null;
        }
    }

    /**
     * Returns "" for an empty body, an unknown action or any parser failure. An exception inside
     * the parser, including a NullPointerException from a null Document, arrives as
     * InvocationTargetException. getMethod sees only public methods, so the parser methods must
     * stay public. The builder is flattened in place, and only GetPlaylist replies are unescaped;
     * GetFolderThumbnailResponse depends on still seeing escaped text.
     */
    public final String xmlRspToJSON(StringBuilder sb, String strActionName, String extraArgument) {
        String result;
        if (sb.length() == 0) {
            return "";
        }
        StringBuilder retMore = xmlFormalize(sb);
        if (strActionName.equals("GetPlaylistResponse")) {
            retMore = xmlUnEscape(retMore);
        }
        if (strActionName == null) {
            DebugLog.log("UPnPHttpRequest", "[xmlRspToJSON] strActionRsp == null");
            return "";
        }
        // Each action response is parsed by the method of the same name
        Method method = null;
        try {
            // GetDeviceDescriptionResponse is the only parser with a second parameter, the UDN cut
            // from requestId. Every other parser takes one String.
            if (strActionName.equals("GetDeviceDescriptionResponse")) {
                method = getClass().getMethod(strActionName, String.class, String.class);
            } else {
                method = getClass().getMethod(strActionName, String.class);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e2) {
            DebugLog.log("UPnPHttpRequest", "[xmlRspToJSON] NoSuchMethodException: ".concat(String.valueOf(e2)));
            e2.printStackTrace();
        }
        if (method == null) {
            return "";
        }
        try {
            if (strActionName.equals("GetDeviceDescriptionResponse")) {
                result = (String) method.invoke(this, retMore.toString(), extraArgument);
            } else {
                result = (String) method.invoke(this, retMore.toString());
            }
            return result;
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
            return "";
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
            return "";
        } catch (InvocationTargetException e5) {
            e5.printStackTrace();
            return "";
        }
    }

    /**
     * Browse and Search bodies are always flattened and unescaped, so escaped markup such as
     * &lt;item&gt; becomes real elements before the SAX parse. The target method must be public
     * and return String[]. Any failure returns {"", ""}, so callers can always read both indexes.
     */
    public final String[] xmlRspToJSON2(StringBuilder sb, String strActionName) {
        String[] emptyResult = {"", ""};
        DebugLog.log("UPnPHttpRequest", "[debug][xmlRspToJSON2][1749] ".concat(String.valueOf(sb)));
        if (sb.length() == 0) {
            return emptyResult;
        }
        StringBuilder retMore = xmlUnEscape(xmlFormalize(sb));
        if (strActionName == null) {
            DebugLog.log("UPnPHttpRequest", "[xmlRspToJSON] strActionRsp == null");
            return emptyResult;
        }
        Method method = null;
        try {
            method = getClass().getMethod(strActionName, String.class);
        } catch (SecurityException e) {
            DebugLog.log("UPnPHttpRequest", "[xmlRspToJSON] SecurityException: ".concat(String.valueOf(e)));
            e.printStackTrace();
        } catch (NoSuchMethodException e2) {
            DebugLog.log("UPnPHttpRequest", "[xmlRspToJSON] NoSuchMethodException: ".concat(String.valueOf(e2)));
            e2.printStackTrace();
        }
        if (method == null) {
            return emptyResult;
        }
        try {
            DebugLog.log("UPnPHttpRequest", "[debug][xmlRspToJSON2][1776]  ".concat(String.valueOf(retMore)));
            return (String[]) method.invoke(this, retMore.toString());
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
            return emptyResult;
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
            return emptyResult;
        } catch (InvocationTargetException e5) {
            e5.printStackTrace();
            return emptyResult;
        }
    }

    /**
     * Only status "200" produces {"SID":…,"TIMEOUT":…}; any other status returns null. accumulate
     * on a new key behaves like put, so each key holds one string.
     */
    public final String subscribeRspToJSON(String sid, String timeout, String status) {
        String retJSON = null;
        if (status.equals("200")) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("SID", sid);
                json.accumulate("TIMEOUT", timeout);
                retJSON = json.toString();
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[subscribeRspToJSON] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
            }
        }
        return retJSON;
    }

    /**
     * Works on the still-escaped text, which is why the tags are searched as "&lt;…&gt;"; the +4
     * skips the four characters of "&gt;". It tries three things in order: the albumArtURI
     * element's text, then the text of the res element whose protocol mentions JPEG_TN, then every
     * container id. A match at index 0 counts as absent. A missing closing tag makes substring
     * throw, and xmlRspToJSON then returns "".
     */
    public final String GetFolderThumbnailResponse(String strXML) {
        JSONObject json = new JSONObject();
        int idxTag = strXML.indexOf("&lt;upnp:albumArtURI");
        if (idxTag > 0) {
            int idxEndTag = strXML.indexOf("&gt;", idxTag);
            int idxCloseTag = strXML.indexOf("&lt;/upnp:albumArtURI&gt;", idxEndTag);
            try {
                json.accumulate("AlbumArtURI", strXML.substring(idxEndTag + 4, idxCloseTag));
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[GetFolderThumbailResponse] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
                return "";
            }
        } else {
            int idxTag2 = strXML.indexOf("DLNA.ORG_PN=JPEG_TN;DLNA");
            if (idxTag2 > 0) {
                int idxEndTag2 = strXML.indexOf("&gt;", idxTag2);
                int idxCloseTag2 = strXML.indexOf("&lt;/res&gt;", idxEndTag2);
                try {
                    json.accumulate("AlbumArtURI", strXML.substring(idxEndTag2 + 4, idxCloseTag2));
                } catch (JSONException e2) {
                    DebugLog.log("UPnPHttpRequest", "[GetFolderThumbailResponse] JSONException: ".concat(String.valueOf(e2)));
                    e2.printStackTrace();
                    return "";
                }
            } else {
                // Collects every container id. accumulate turns repeated keys into an array: two
                // containers "1" and "2" give {"Container":["1","2"]}, and none gives "{}". The
                // end quote is searched before the break, but that result is only used when a
                // container was found.
                int idxSearch = 0;
                while (true) {
                    int idxContainer = strXML.indexOf("&lt;container id=\"", idxSearch);
                    int idxIdBeg = idxContainer + "&lt;container id=\"".length();
                    idxSearch = strXML.indexOf("\"", idxIdBeg);
                    if (idxContainer < 0) {
                        break;
                    }
                    try {
                        json.accumulate("Container", strXML.substring(idxIdBeg, idxSearch));
                    } catch (JSONException e3) {
                        DebugLog.log("UPnPHttpRequest", "[GetFolderThumbailResponse] JSONException: ".concat(String.valueOf(e3)));
                        e3.printStackTrace();
                        return "";
                    }
                }
            }
        }
        return json.toString();
    }

    /**
     * Reads the first element named exactly "Sink" anywhere in the reply and returns
     * {"Sink":text}. A missing element gives an empty value. An unparseable reply throws
     * NullPointerException, which xmlRspToJSON turns into "".
     */
    public final String GetProtocolInfoResponse(String response) {
        String sink = getTextContent(xmlStringToDoc(response).getElementsByTagName("Sink").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("Sink", sink);
            return json.toString();
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetProtocolInfoResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same pattern for the first "Actions" element; the value is kept as one string, not split.
     */
    public final String GetCurrentTransportActionsResponse(String response) {
        String actions = getTextContent(xmlStringToDoc(response).getElementsByTagName("Actions").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("Actions", actions);
            return json.toString();
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetProtocolInfoResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same pattern for the first element named exactly "AVTIndex".
     */
    public final String X_CL_GetAVTIndexResponse(String response) {
        String avtIndex = getTextContent(xmlStringToDoc(response).getElementsByTagName("AVTIndex").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("AVTIndex", avtIndex);
            return json.toString();
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetProtocolInfoResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Logs the whole raw reply, then reads the first "X_StatusDetail" element in the same way as
     * GetProtocolInfoResponse.
     */
    public final String X_CL_GetStatusDetailResponse(String response) {
        DebugLog.log("UPnPHttpRequest", "[X_CL_GetStatusDetailResponse] xmlStr: ".concat(String.valueOf(response)));
        String detail = getTextContent(xmlStringToDoc(response).getElementsByTagName("X_StatusDetail").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("X_StatusDetail", detail);
            return json.toString();
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetProtocolInfoResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The device element is the parent of the UDN whose text equals strUDN exactly. Each field is
     * then taken only from an element whose parent is that same node, so values of embedded
     * devices are skipped. No match returns "{}". Text values pass through escape(), so they
     * depend on m_bUTF8.
     */
    public final String GetDeviceDescriptionResponse(String strXML, String strUDN) {
        Document domDoc = xmlStringToDoc(strXML);
        JSONObject json = new JSONObject();
        NodeList nodeLstUDN = domDoc.getElementsByTagName("UDN");
        int sizeUDN = nodeLstUDN.getLength();
        int idx = 0;
        Node deviceNd = null;
        while (true) {
            if (idx >= sizeUDN) {
                break;
            } else if (getTextContent(nodeLstUDN.item(idx)).equals(strUDN)) {
                deviceNd = nodeLstUDN.item(idx).getParentNode();
                break;
            } else {
                idx++;
            }
        }
        if (deviceNd == null) {
            DebugLog.log("UPnPHttpRequest", "[GetDeviceDescriptionResponse] no matched udn found");
            return json.toString();
        }
        NodeList nodeLstFriendlyName = domDoc.getElementsByTagName("friendlyName");
        int sizeFriendlyName = nodeLstFriendlyName.getLength();
        int idx2 = 0;
        while (true) {
            if (idx2 >= sizeFriendlyName) {
                break;
            } else if (deviceNd != nodeLstFriendlyName.item(idx2).getParentNode()) {
                idx2++;
            } else {
                try {
                    json.accumulate("friendlyName", escape(getTextContent(nodeLstFriendlyName.item(idx2))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        NodeList nodeLstDeviceType = domDoc.getElementsByTagName("deviceType");
        int sizeDeviceType = nodeLstDeviceType.getLength();
        int idx3 = 0;
        while (true) {
            if (idx3 >= sizeDeviceType) {
                break;
            } else if (deviceNd != nodeLstDeviceType.item(idx3).getParentNode()) {
                idx3++;
            } else {
                try {
                    json.accumulate("deviceType", escape(getTextContent(nodeLstDeviceType.item(idx3))));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                break;
            }
        }
        NodeList nodeLstUDN2 = domDoc.getElementsByTagName("UDN");
        int sizeUDN2 = nodeLstUDN2.getLength();
        int idx4 = 0;
        while (true) {
            if (idx4 >= sizeUDN2) {
                break;
            } else if (deviceNd != nodeLstUDN2.item(idx4).getParentNode()) {
                idx4++;
            } else {
                try {
                    json.accumulate("UDN", escape(getTextContent(nodeLstUDN2.item(idx4))));
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
                break;
            }
        }
        NodeList nodeLstModelName = domDoc.getElementsByTagName("modelName");
        int sizeModelName = nodeLstModelName.getLength();
        int idx5 = 0;
        while (true) {
            if (idx5 >= sizeModelName) {
                break;
            } else if (deviceNd != nodeLstModelName.item(idx5).getParentNode()) {
                idx5++;
            } else {
                try {
                    json.accumulate("modelName", escape(getTextContent(nodeLstModelName.item(idx5))));
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }
                break;
            }
        }
        NodeList nodeLstModelNumber = domDoc.getElementsByTagName("modelNumber");
        int sizeModelNumber = nodeLstModelNumber.getLength();
        int idx6 = 0;
        while (true) {
            if (idx6 >= sizeModelNumber) {
                break;
            } else if (deviceNd != nodeLstModelNumber.item(idx6).getParentNode()) {
                idx6++;
            } else {
                try {
                    json.accumulate("modelNumber", escape(getTextContent(nodeLstModelNumber.item(idx6))));
                } catch (JSONException e5) {
                    e5.printStackTrace();
                }
                break;
            }
        }
        // URLBase is not tied to the matched device: the first one in the whole document is used.
        NodeList nodeLstURLBase = domDoc.getElementsByTagName("URLBase");
        if (nodeLstURLBase.getLength() > 0) {
            try {
                json.accumulate("URLBase", escape(getTextContent(nodeLstURLBase.item(0))));
            } catch (JSONException e6) {
                e6.printStackTrace();
            }
        }
        // An icon counts only if its grandparent is the device (device/iconList/icon). A 120×120
        // image/png wins and ends the search. Otherwise the first icon with url, width and height
        // all non-empty is kept and later ones are ignored. With no match, "icon" is "".
        NodeList nodeLstIcon = domDoc.getElementsByTagName("icon");
        Map<String, String> mapIcon = new HashMap<>();
        if (nodeLstIcon != null) {
            int sizeIcon = nodeLstIcon.getLength();
            int idx7 = 0;
            while (idx7 < sizeIcon) {
                if (nodeLstIcon.item(idx7).getParentNode().getParentNode() == deviceNd) {
                    NodeList childNodeList = nodeLstIcon.item(idx7).getChildNodes();
                    int lenChild = childNodeList.getLength();
                    String mimeType = "";
                    String width = "";
                    String height = "";
                    String url = "";
                    int idx8 = 0;
                    while (idx8 < lenChild) {
                        String name = childNodeList.item(idx8).getNodeName();
                        String text = getTextContent(childNodeList.item(idx8));
                        if (name.equals("mimetype")) {
                            mimeType = text;
                        } else if (name.equals("width")) {
                            width = text;
                        } else if (name.equals("height")) {
                            height = text;
                        } else if (name.equals("url")) {
                            url = text;
                        }
                        idx8++;
                    }
                    if (mimeType.equals("image/png") && width.equals("120") && height.equals("120")) {
                        mapIcon.put("width", width);
                        mapIcon.put("height", height);
                        mapIcon.put("url", url);
                        break;
                    } else if (mapIcon.isEmpty() && url.length() > 0 && width.length() > 0 && height.length() > 0) {
                        mapIcon.put("width", width);
                        mapIcon.put("height", height);
                        mapIcon.put("url", url);
                    }
                }
                idx7++;
            }
        }
        try {
            if (!mapIcon.isEmpty()) {
                json.accumulate("icon", new JSONObject(mapIcon));
            } else {
                json.accumulate("icon", "");
            }
        } catch (JSONException e7) {
            e7.printStackTrace();
        }
        // A service counts only if its grandparent is the device. serviceType, controlURL,
        // eventSubURL and SCPDURL are read by the same index i across the whole document, so this
        // relies on every service element having exactly one of each, in document order.
        NodeList nodeLstService = domDoc.getElementsByTagName("service");
        if (nodeLstService == null) {
            return json.toString();
        }
        int sizeService = nodeLstService.getLength();
        for (int i = 0; i < sizeService; i++) {
            if (deviceNd == nodeLstService.item(i).getParentNode().getParentNode()) {
                Map<String, String> mapService = new HashMap<>();
                String serviceType = getTextContent(domDoc.getElementsByTagName("serviceType").item(i));
                // Drops the text after the last ':' (char 58), so "urn:x:service:AVTransport:1"
                // becomes "urn:x:service:AVTransport". A value with no ':' makes lastIndexOf
                // return -1 and substring throw.
                mapService.put("serviceType", serviceType.substring(0, serviceType.lastIndexOf(58)));
                mapService.put("controlURL", getTextContent(domDoc.getElementsByTagName("controlURL").item(i)));
                mapService.put("eventSubURL", getTextContent(domDoc.getElementsByTagName("eventSubURL").item(i)));
                mapService.put("SCPDURL", getTextContent(domDoc.getElementsByTagName("SCPDURL").item(i)));
                try {
                    // accumulate stores a single service as an object and several as an array, so
                    // a reader of serviceList must accept both shapes.
                    json.accumulate("serviceList", new JSONObject(mapService));
                } catch (JSONException e8) {
                    e8.printStackTrace();
                }
            }
        }
        return json.toString();
    }

    /**
     * For each action element, the first child named "name" adds its text to actionList. One
     * action gives a plain string, several give an array, and none gives "{}".
     */
    public final String GetServiceDescriptionResponse(String strXML) {
        Document domDoc = xmlStringToDoc(strXML);
        JSONObject json = new JSONObject();
        NodeList nodeLstAction = domDoc.getElementsByTagName("action");
        if (nodeLstAction == null) {
            return json.toString();
        }
        int size = nodeLstAction.getLength();
        for (int i = 0; i < size; i++) {
            NodeList actionNodeList = nodeLstAction.item(i).getChildNodes();
            int childCount = actionNodeList.getLength();
            Node nameNode = null;
            int childIndex = 0;
            while (true) {
                if (childIndex < childCount) {
                    if (actionNodeList.item(childIndex).getNodeName().equals("name")) {
                        Node foundNode = actionNodeList.item(childIndex);
                        nameNode = foundNode;
                        break;
                    }
                    childIndex++;
                } else {
                    break;
                }
            }
            if (nameNode != null) {
                try {
                    json.accumulate("actionList", getTextContent(nameNode));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json.toString();
    }

    /**
     * Search replies are parsed exactly like Browse replies and give the same two-element result.
     */
    public final String[] SearchResponse(String didl) {
        return BrowseResponse(didl);
    }

    /**
     * The device was sent GetMediaInfo (see sendXmlHttpRequest), and xmlRspToJSON has already
     * unescaped this text, so the DIDL-Lite block is real markup here. The +12 is the length of
     * "</DIDL-Lite>", so the end tag is kept. A tag missing or at index 0 returns "". Only the
     * second string of the Browse result is returned.
     */
    public final String GetPlaylistResponse(String response) {
        int idxBegTag = response.indexOf("<DIDL-Lite");
        int idxEndTag = response.lastIndexOf("</DIDL-Lite>");
        if (idxBegTag <= 0 || idxEndTag <= 0) {
            return "";
        }
        idxEndTag += 12;
        String playlistJson = BrowseResponse(response.substring(idxBegTag, idxEndTag))[1];
        return playlistJson;
    }

    /**
     * The result is whatever DidlParser.getResult returns; index 1 is both logged and used by
     * GetPlaylistResponse. Load, parse and configuration errors each return {"", ""}.
     */
    public final String[] BrowseResponse(String didl) {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = parserFactory.newSAXParser();
            DidlParser didlParser = new DidlParser();
            saxParser.parse(new InputSource(new StringReader(didl)), didlParser);
            didlParser.getResult();
            DebugLog.log("UPnPHttpRequest", "[debug][BrowseResponse] " + didlParser.getResult()[1]);
            return didlParser.getResult();
        } catch (IOException err) {
            DebugLog.log("UPnPHttpRequest", "Loading XML Error: " + err.getMessage());
            return new String[]{"", ""};
        } catch (SAXException err2) {
            DebugLog.log("UPnPHttpRequest", "Parsing XML Error: " + err2.getMessage());
            return new String[]{"", ""};
        } catch (ParserConfigurationException err3) {
            DebugLog.log("UPnPHttpRequest", "Parsing Configuration Error: " + err3.getMessage());
            return new String[]{"", ""};
        }
    }

    /**
     * Depth-first, pre-order search for the first node whose name ends with strNoPrefix; the full
     * name, prefix included, is returned. Text nodes are tested too, under their name "#text". Any
     * name with that ending matches, so "errorCode" finds "errorCode", "s:errorCode" or
     * "myerrorCode". Returns "" when nothing matches.
     */
    public final String getTagNameWithPrefix(Node rootNd, String strNoPrefix) {
        String returnName = "";
        if (rootNd.getNodeName().length() >= strNoPrefix.length() && rootNd.getNodeName().substring(rootNd.getNodeName().length() - strNoPrefix.length(), rootNd.getNodeName().length()).equals(strNoPrefix)) {
            return rootNd.getNodeName();
        }
        if (rootNd.hasChildNodes()) {
            NodeList nodeLst = rootNd.getChildNodes();
            int size = nodeLst.getLength();
            int idx = 0;
            while (true) {
                if (idx >= size) {
                    break;
                }
                returnName = getTagNameWithPrefix(nodeLst.item(idx), strNoPrefix);
                if (returnName.length() > 0) {
                    break;
                }
                idx++;
            }
        }
        return returnName;
    }

    /**
     * An empty strNoPrefix returns "" up front; every name ends with "", so it would otherwise
     * match the first node. A null document returns "" as well. Otherwise the document's top-level
     * children are searched in order until one gives a non-empty name.
     */
    public final String getTagNameWithPrefix(Document domDoc, String strNoPrefix) {
        if (domDoc == null || strNoPrefix.length() == 0) {
            DebugLog.log("UPnPHttpRequest", "[getTagNameWithPrefix] domDoc == null!");
            return "";
        }
        NodeList nodeLst = domDoc.getChildNodes();
        String returnName = "";
        int size = nodeLst.getLength();
        // The loop has no body: the condition stores each result and stops at the first non-empty
        // one.
        for (int idx = 0; idx < size && (returnName = getTagNameWithPrefix(nodeLst.item(idx), strNoPrefix)).length() <= 0; idx++) {
        }
        return returnName;
    }

    /**
     * Tries the common "u:" and then "m:" prefixes directly, and only then the slower suffix
     * search, so "ns0:GetMediaInfoResponse" is still found. Returns null for missing input or no
     * match, and every caller turns that into "".
     */
    public final NodeList getNodeListByTag(Document domDoc, String tag) {
        NodeList nodeListByTag;
        if (domDoc == null || tag == null || tag.length() == 0) {
            DebugLog.log("UPnPHttpRequest", "[getNodeListByTag] Skip! " + (domDoc == null ? "domDoc: null" : "") + ", tag: " + tag);
            return null;
        }
        NodeList commonPrefixNodes = domDoc.getElementsByTagName("u:" + tag);
        if (commonPrefixNodes.getLength() == 0 && (commonPrefixNodes = domDoc.getElementsByTagName("m:" + tag)).getLength() == 0) {
            String strNSTag = getTagNameWithPrefix(domDoc, tag);
            if (strNSTag.length() == 0) {
                return null;
            }
            nodeListByTag = domDoc.getElementsByTagName(strNSTag);
            if (nodeListByTag.getLength() == 0) {
                return null;
            }
        } else {
            nodeListByTag = commonPrefixNodes;
        }
        return nodeListByTag;
    }

    /**
     * Each child of the first response element becomes a key named after that child, with its
     * escaped text as the value. Whitespace between children is also a child node, so it adds a
     * "#text" key with an empty value.
     */
    public final String GetMediaInfoResponse(String response) {
        Document domDoc = xmlStringToDoc(response);
        NodeList nodeListByTag = getNodeListByTag(domDoc, "GetMediaInfoResponse");
        if (nodeListByTag == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        NodeList nodeList = nodeListByTag.item(0).getChildNodes();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            try {
                json.accumulate(nodeList.item(i).getNodeName(), escape(getTextContent(nodeList.item(i))));
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[GetGetMediaInfoResponse] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Same as GetMediaInfoResponse, but the values are not passed through escape().
     */
    public final String GetTransportInfoResponse(String response) {
        Document domDoc = xmlStringToDoc(response);
        NodeList nodeListByTag = getNodeListByTag(domDoc, "GetTransportInfoResponse");
        if (nodeListByTag == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        NodeList nodeList = nodeListByTag.item(0).getChildNodes();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            try {
                json.accumulate(nodeList.item(i).getNodeName(), getTextContent(nodeList.item(i)));
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[GetTransportInfoResponse] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Same as GetMediaInfoResponse, with escaped values.
     */
    public final String GetPositionInfoResponse(String response) {
        Document domDoc = xmlStringToDoc(response);
        NodeList nodeListByTag = getNodeListByTag(domDoc, "GetPositionInfoResponse");
        if (nodeListByTag == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        NodeList nodeList = nodeListByTag.item(0).getChildNodes();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            try {
                json.accumulate(nodeList.item(i).getNodeName(), escape(getTextContent(nodeList.item(i))));
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[GetPositionInfoResponse] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Same shape as GetTransportInfoResponse, with unescaped values.
     */
    public final String GetDeviceCapabilitiesResponse(String response) {
        Document domDoc = xmlStringToDoc(response);
        NodeList nodeListByTag = getNodeListByTag(domDoc, "GetDeviceCapabilitiesResponse");
        if (nodeListByTag == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        NodeList nodeList = nodeListByTag.item(0).getChildNodes();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            try {
                json.accumulate(nodeList.item(i).getNodeName(), getTextContent(nodeList.item(i)));
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[GetDeviceCapabilitiesResponse] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Same shape as GetTransportInfoResponse, with unescaped values.
     */
    public final String GetTransportSettingsResponse(String response) {
        Document domDoc = xmlStringToDoc(response);
        NodeList nodeListByTag = getNodeListByTag(domDoc, "GetTransportSettingsResponse");
        if (nodeListByTag == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        NodeList nodeList = nodeListByTag.item(0).getChildNodes();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            try {
                json.accumulate(nodeList.item(i).getNodeName(), getTextContent(nodeList.item(i)));
            } catch (JSONException e) {
                DebugLog.log("UPnPHttpRequest", "[GetTransportSettingsResponse] JSONException: ".concat(String.valueOf(e)));
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Reads the first element named exactly "CurrentMute"; a prefixed name would not match. Unlike
     * GetProtocolInfoResponse, a JSONException here still returns the JSON built so far.
     */
    public final String GetMuteResponse(String response) {
        String mute = getTextContent(xmlStringToDoc(response).getElementsByTagName("CurrentMute").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("CurrentMute", mute);
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetMuteResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the first "CurrentVolume" element; the value stays a string, not a number.
     */
    public final String GetVolumeResponse(String response) {
        String volume = getTextContent(xmlStringToDoc(response).getElementsByTagName("CurrentVolume").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("CurrentVolume", volume);
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetVolumeResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the first "SearchCaps" element as one unsplit string.
     */
    public final String GetSearchCapabilitiesResponse(String response) {
        String strCaps = getTextContent(xmlStringToDoc(response).getElementsByTagName("SearchCaps").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("SearchCaps", strCaps);
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetSearchCapabilitiesResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the first "SortCaps" element as one unsplit string.
     */
    public final String GetSortCapabilitiesResponse(String response) {
        String strCaps = getTextContent(xmlStringToDoc(response).getElementsByTagName("SortCaps").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("SortCaps", strCaps);
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetSortCapabilitiesResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the first element named exactly "Id" and returns {"Id":text}.
     */
    public final String GetSystemUpdateIDResponse(String response) {
        String updateId = getTextContent(xmlStringToDoc(response).getElementsByTagName("Id").item(0));
        JSONObject json = new JSONObject();
        try {
            json.accumulate("Id", updateId);
        } catch (JSONException e) {
            DebugLog.log("UPnPHttpRequest", "[GetSystemUpdateIDResponse] JSONException: ".concat(String.valueOf(e)));
            e.printStackTrace();
        }
        return json.toString();
    }
}
