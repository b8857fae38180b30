/*
 * Serves a UPnP ContentDirectory over the Android MediaStore: it answers Browse and the capability
 * queries with DIDL-Lite XML, and streams media files and thumbnails over HTTP. A Browse from a
 * client whose MAC address is not yet granted waits in pendingRequest until the UI answers through
 * invokeAccessReq, which then runs the action by reflection on a background thread. Browse builds
 * a property map per request that decides both the MediaStore columns queried and the DIDL
 * properties written; the item builders read it through the static m_currentPropertyMap, so Browse
 * must set it first. Streaming requests arrive as URIs like "Music/42.mp3" or "Video/TN/42.jpg",
 * which are the shapes the URL builders produce, and long transfers run as StreamingTask on a
 * small shared pool.
 */
package com.torletro.dms.server;

import android.database.Cursor;
import android.provider.MediaStore;

import com.torletro.jsbridge.WebViewBridge;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.http.HttpSocket;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ActionResponseMessage;
import com.torletro.dms.spark.upnp.didl.DidlItem;
import com.torletro.dms.spark.util.FileUtil;
import com.torletro.dms.spark.util.Log2;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.xml.XmlNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Exposes the ContentDirectory actions as public methods whose names match the UPnP action names,
 * so that the reflective dispatch in invokeAccessReq can find them by name.
 */
public final class ContentDirectoryService extends UpnpService
{
// Fields

    private final static StateVariable systemUpdateId = new StateVariable("SystemUpdateID", "Id", 0);
    /**
     * Only systemUpdateId, containerUpdateIds and transferIds are registered for eventing in the
     * constructor; the capability, sharing and progress variables are read only by the Get actions
     * below.
     */
    private final static StateVariable containerUpdateIds = new StateVariable("ContainerUpdateIDs", "Id", "");
    private final static StateVariable transferIds = new StateVariable("TransferIDs", "Id", "");
    /**
     * The sort list here must stay equal to the literal that Browse tokenizes when it checks
     * SortCriteria, because Browse does not read this variable for that check.
     */
    private final static StateVariable searchCapabilities = new StateVariable("SearchCapabilities", "SearchCaps", "upnp:class,@refID");
    private final static StateVariable sortCapabilities = new StateVariable("SortCapabilities", "SortCaps", "dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration");
    private final static StateVariable sharingStatus = new StateVariable("A_ARG_TYPE_SharingStatus", "SharingStatus", 1);
    private final static StateVariable progress = new StateVariable("A_ARG_TYPE_Progress", "Progress", "0");
    /**
     * Object ids: "0" is the root, and "1" to "3" are the picture, music and video containers. An
     * item id is a prefix letter followed by the MediaStore row id, so "M42" is audio row 42,
     * whose parent is "2".
     */
    public final static String ID_ROOT = "0";
    public final static String ID_PICTURE = "1";
    public final static String ID_MUSIC = "2";
    public final static String ID_VIDEO = "3";
    public final static String ID_PREFIX_PICTURE = "P";
    public final static String ID_PREFIX_MUSIC = "M";
    public final static String ID_PREFIX_VIDEO = "V";
    /**
     * Paths are relative; the base class presumably routes requests with these suffixes here. The
     * streaming URIs use only the folder names below.
     */
    public final static String SCPDURL = "MediaServer_ContentDirectory/scpd.xml";
    public final static String controlURL = "MediaServer_ContentDirectory/control";
    public final static String eventSubURL = "MediaServer_ContentDirectory/event";
    public final static String serviceType = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * These folder names are both the first segment of every resource URL and the key that
     * streamingMediaContent and isContentDirectoryURI use to tell the media type; "TN" is the
     * middle segment for thumbnails.
     */
    public final static String FOLDERNAME_IMAGE = "Pictures";
    public final static String FOLDERNAME_AUDIO = "Music";
    public final static String FOLDERNAME_VIDEO = "Video";
    public final static String FOLDERNAME_THUMB = "TN";
    /**
     * Holds the single Browse waiting for the user's access decision. It is set in executeAction,
     * read and cleared by invokeAccessReq and its RunReqThread, and while it is non-null every
     * other unapproved Browse is refused.
     */
    protected ActionRequest pendingRequest = null;
    /**
     * The work queue holds one task. With two pool threads, at most two streams run and one waits,
     * and any further execute call throws RejectedExecutionException, which streamingMediaContent
     * catches.
     */
    private static ArrayBlockingQueue<Runnable> threadQueue = new ArrayBlockingQueue<Runnable>(1);
    /**
     * Static and replaced by each constructor call, while all instances share the same static
     * queue.
     */
    private static ThreadPoolExecutor threadPool = null;
    private MediaStoreQuery mediaQuery;
    /**
     * Each map links a DIDL property name (such as "dc:date") to a MediaStore column name taken
     * from the projection arrays of MediaStoreQuery. The maps are filled by initPropertyMap.
     */
    public static HashMap<String, String> basePropertyMap;
    public static HashMap<String, String> imagePropertyMap;
    public static HashMap<String, String> audioPropertyMap;
    public static HashMap<String, String> videoPropertyMap;
    /**
     * The map for the current Browse request, built by filterProperties. Item builders remove the
     * non-DIDL keys from it and then write every remaining key as a property, so its contents
     * change while results are built.
     */
    public static HashMap<String, String> m_currentPropertyMap;
    /**
     * Tracks in-flight StreamingTask objects so that a repeat request from the same client IP and
     * URI can be recognised. Every access is synchronized on this Vector, and each task removes
     * itself when it finishes.
     */
    private Vector<StreamingTask> streamingTasks = new Vector<StreamingTask>(2);
// Constructors

    public ContentDirectoryService(final WebViewBridge context, final DmsManager dmsManager)
    {
        // Eventing setup: notifications are sent at most once every 2000 ms on a dedicated timer
        // thread, and they carry the variables directly rather than a LastChange document.
        super(context, dmsManager);
        this.minNotifyIntervalMs = 2000;
        this.eventPrefix = "urn:schemas-upnp-org:event-1-0/CDS/";
        this.notifyTimer = new Timer("CDS Eventing Timer");
        this.useLastChange = false;
        this.stateVars.add(systemUpdateId);
        this.stateVars.add(containerUpdateIds);
        this.stateVars.add(transferIds);
        
        this.mediaQuery = new MediaStoreQuery(this.context.getActivity());
        // These selections are static on MediaStoreQuery, so they apply to every query it makes.
        // Only mp4/m4v/3gp video, wav/mp3/m4a audio flagged as music, and bmp/jpeg/png images are
        // listed or streamed.
        MediaStoreQuery.setVideoSelection("(mime_type = 'video/mp4' and (_data like '%.mp4' or _data like '%.m4v')) " +
                "or _data like '%.3gp' or _data like '%.3gpp'");
        MediaStoreQuery.setAudioSelection(" ((mime_type = 'audio/x-wav') or (mime_type = 'audio/mpeg' and _data like '%.mp3') " +
                "or (mime_type = 'audio/mp4' and _data like '%.m4a')) and is_music = 1");
        MediaStoreQuery.setImageSelection("mime_type = 'image/bmp' or mime_type = 'image/x-ms-bmp' " +
                "or mime_type = 'image/jpeg' or mime_type = 'image/png'");

        // The property maps must exist before any Browse or stream request, since both read them
        // without null checks.
        initPropertyMap();
        // Core and maximum size are both 2 and idle threads end after 5 seconds; the 2 matches the
        // active-count guards in streamingMediaContent.
        ContentDirectoryService.threadPool = new ThreadPoolExecutor(
                2, 2, 5L, TimeUnit.SECONDS, ContentDirectoryService.threadQueue);
    }

// Methods

    public final void initPropertyMap() {
    	//Base property map for get item info by filed.
    	basePropertyMap = new HashMap<String, String>(4);
    	// Indices 0 to 3 of each projection are assumed to hold the same id, path, mime type and
    	// title columns as basicProjection, so every type map shares these four entries; indices 4
    	// and up differ per type and must stay in step with MediaStoreQuery.
    	basePropertyMap.put("id", MediaStoreQuery.basicProjection[0]);
    	basePropertyMap.put("data", MediaStoreQuery.basicProjection[1]);
    	basePropertyMap.put("mime_type", MediaStoreQuery.basicProjection[2]);
    	basePropertyMap.put("dc:title", MediaStoreQuery.basicProjection[3]);
    	//Image property map for get image info by filed.
    	imagePropertyMap = new HashMap<String, String>(8);
    	imagePropertyMap.putAll(basePropertyMap);
    	imagePropertyMap.put("dc:date", MediaStoreQuery.imageProjection[4]);
    	imagePropertyMap.put("res@size", MediaStoreQuery.imageProjection[5]);
    	imagePropertyMap.put("dc:creator", MediaStoreQuery.imageProjection[6]);
    	imagePropertyMap.put("dc:description", MediaStoreQuery.imageProjection[7]);
    	imagePropertyMap.put("upnp:albumArtURI", MediaStoreQuery.imageProjection[8]);
    	//Audio property map for get audio info by filed.
    	audioPropertyMap = new HashMap<String, String>(10);
    	audioPropertyMap.putAll(basePropertyMap);
    	audioPropertyMap.put("dc:date", MediaStoreQuery.audioProjection[4]);
    	audioPropertyMap.put("res@size", MediaStoreQuery.audioProjection[5]);
    	audioPropertyMap.put("res@duration", MediaStoreQuery.audioProjection[6]);
    	audioPropertyMap.put("upnp:album", MediaStoreQuery.audioProjection[7]);
    	audioPropertyMap.put("upnp:artist", MediaStoreQuery.audioProjection[8]);
    	//Video property map for get video info by filed.
    	videoPropertyMap = new HashMap<String, String>(13);
    	videoPropertyMap.putAll(basePropertyMap);
    	videoPropertyMap.put("dc:date", MediaStoreQuery.videoProjection[4]);
    	videoPropertyMap.put("res@size", MediaStoreQuery.videoProjection[5]);
    	videoPropertyMap.put("res@duration", MediaStoreQuery.videoProjection[6]);
    	videoPropertyMap.put("upnp:album", MediaStoreQuery.videoProjection[7]);
    	videoPropertyMap.put("upnp:artist", MediaStoreQuery.videoProjection[8]);
    	videoPropertyMap.put("dc:creator", MediaStoreQuery.videoProjection[9]);
    	videoPropertyMap.put("dc:description", MediaStoreQuery.videoProjection[10]);
    	videoPropertyMap.put("dc:language", MediaStoreQuery.videoProjection[11]);
    	videoPropertyMap.put("res@resolution", MediaStoreQuery.videoProjection[12]);
    	videoPropertyMap.put("upnp:albumArtURI", MediaStoreQuery.videoProjection[13]);
    }
    
    /**
     * Returns an empty string when the header is absent, which executeAction uses as the cue to
     * send the socket address as the device name.
     */
    private static String getFriendlyName(final ActionRequest action)
    {
        return action.hasHeader("FriendlyName") ? action.getHeaderValue("FriendlyName") : "";
    }

    /**
     * Sets TCP keep-alive on the request's socket. It returns true only when the request, its
     * HttpSocket and the raw socket are all present and the option was set; any exception is
     * printed and gives false instead of propagating.
     */
    protected static boolean setStreamKeepAlive(final HttpRequest httpRequest, boolean keepAlive)
    {
        boolean success = false;
        try
        {
            if(httpRequest != null && httpRequest.httpSocket != null && 
               httpRequest.httpSocket.socket != null)
            {
            	httpRequest.httpSocket.socket.setKeepAlive(keepAlive);
                success = true;
            }
        }
        catch(SocketException sx) {
            sx.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return success;
    }
    
    /**
     * Completes the parked Browse after the UI decides. It returns at once when nothing is
     * pending, reports "Fail: Socket Timeout" when the client socket has already closed, and
     * otherwise hands the work to a new thread so the caller is not blocked by the media query.
     */
    public final void invokeAccessReq(final boolean ok)
    {
        // Runs the access decision and the parked action off the caller's thread. Every path ends
        // by sending something to the client, switching keep-alive off, reporting a Status to the
        // UI through the "AllowRequest" callback and clearing pendingRequest, so that the next
        // unapproved Browse can be parked.
        class RunReqThread extends Thread
        {
            private boolean allow = false;
            private UpnpService service = null;
            
            public RunReqThread(boolean allowFlag, UpnpService svr)
            {
                super("RunReqThred//#Browse");
                allow = allowFlag;
                service = svr;
            }
            
            @Override
            public final void run()
            {
                // A denial still answers the client, with error 501 and the text "Access Denied",
                // so the connection held open by the 80-second timeout is released.
                if (!allow)
                {
                	sendError(pendingRequest, 501, "Access Denied");
                    ContentDirectoryService.setStreamKeepAlive(pendingRequest, false);
                    final ArgumentList param = new ArgumentList();
            		param.setArgument("Status", "Success: return deny");
            		invokeUiCallback("AllowRequest", param);
                    pendingRequest = null;
                    return;
                }
                else
                {
                    // macAddress was stored by executeAction, which parks a request only when it
                    // is non-empty, so this check guards against an empty value set some other
                    // way.
                    final String macAddress = pendingRequest.macAddress;
                    if(macAddress.length() == 0)
                    {
                        sendError(pendingRequest, 501, "Cannot retreive MacAddress to ask access permission.");
                        ContentDirectoryService.setStreamKeepAlive(pendingRequest, false);
                        final ArgumentList param = new ArgumentList();
                		param.setArgument("Status", "Fail");
                		invokeUiCallback("AllowRequest", param);
                        pendingRequest = null;
                        return;
                    }
                    
                    // Recording the grant means later Browse calls from this MAC pass the
                    // isAccessGranted check in executeAction without asking again.
                    DmsManager.allowAccess(macAddress);
                }
                
                final String actionName = pendingRequest.getActionName();
                final String serviceType = pendingRequest.getServiceType();
                final ArgumentList actionArgs = pendingRequest.getArgumentList();

                Method method = null;
                
                try
                {
                    // Looks up a public method on the service named after the action that takes
                    // one ArgumentList; for "Browse" this resolves to Browse(ArgumentList). A
                    // missing or blocked method leaves method null.
                    method = service.getClass().getMethod(actionName,
                                            new Class<?>[] { actionArgs.getClass() });
                }
                catch (SecurityException ex)
                {
                    Log2.info("ContentDirectory", "[invokeAccessReq][RunReqThread] Security exception: " + actionName);
                    sendUnauthorized(pendingRequest);
                }
                catch (NoSuchMethodException ex)
                {
                    Log2.info("ContentDirectory", "[invokeAccessReq][RunReqThread] No action: " + actionName);
                    sendUnauthorized(pendingRequest);
                }
                
                ActionResponse resp = null;
                if (method != null)
                {
                    try
                    {
                        // Any reflective failure, including an exception thrown inside the action,
                        // is only logged, so resp stays null and the client gets a bare 501 below.
                        resp = (ActionResponse)method.invoke(service,
                                                                new Object[] { actionArgs });
                    }
                    catch (IllegalArgumentException ex)
                    {
                        Log2.info("ContentDirectory", "[invokeAccessReq][RunReqThread] IllegalArgumentException: " + actionName);
                    }
                    catch (IllegalAccessException ex)
                    {
                        Log2.info("ContentDirectory", "[invokeAccessReq][RunReqThread] IllegalAccessException: " + actionName);
                    }
                    catch (InvocationTargetException ex)
                    {
                        Log2.info("ContentDirectory", "[invokeAccessReq][RunReqThread] InvocationTargetException: " + actionName);
                    }
                }
                
                if (resp != null)
                {
                    final ArgumentList param = new ArgumentList();
                    // A non-200 status set by the action (for example 701 from Browse for a hidden
                    // type) is sent as a UPnP error with the action's message, and the UI sees the
                    // code and message.
                    if(resp.status != 200)
                    {
                        sendError(pendingRequest, resp.status, resp.message);
                        param.setArgument("Status", "Success: " + resp.status + " (" + resp.message+ ")");
                    }
                    else
                    {
                        // A successful result is wrapped in a SOAP-style action response that
                        // names the action and service type, and its output arguments come from
                        // resp.detail.
                        final ActionResponseMessage resp2 = new ActionResponseMessage();
                        resp2.setResponse(actionName, serviceType, resp.detail);
                        pendingRequest.post(resp2);
                        param.setArgument("Status", "Success: 200 OK");
                    }
                    // Keep-alive was switched on when the request was parked; it is switched off
                    // once the single answer has been posted.
                    setStreamKeepAlive(pendingRequest, false);
            		invokeUiCallback("AllowRequest", param);
                }
                else
                {
                    sendError(pendingRequest, 501, "");
                    setStreamKeepAlive(pendingRequest, false);
                    final ArgumentList param = new ArgumentList();
            		param.setArgument("Status", "Fail");
            		invokeUiCallback("AllowRequest", param);
                }
                pendingRequest = null;
            }
        }
        
        // Called when nothing is waiting, for example after a duplicate UI answer; then it does
        // nothing.
        if(pendingRequest == null)
        {
            //there is no pending request.
            return;
        }
        
        // The parked socket was given an 80-second read timeout in executeAction; when the client
        // has closed it in the meantime, there is no one to answer, so only the UI is told.
        if(pendingRequest.httpSocket.socket.isClosed())
        {
            // the pending request's socket has been closed
            setStreamKeepAlive(pendingRequest, false);
            final ArgumentList param = new ArgumentList();
    		param.setArgument("Status", "Fail: Socket Timeout");
    		invokeUiCallback("AllowRequest", param);
            pendingRequest = null;
            return;
        }
        
        // Passes this service so the reflective lookup runs on ContentDirectoryService, where the
        // action methods are declared.
        new RunReqThread(ok, this).start();
    }
    
    public final void updateSystemUpdateID(final int id)
    {
        // An unchanged id is ignored, so repeated calls with the same value send no event. A new
        // value is marked as changed and passed to the base class, which sends it within the 2000
        // ms notify interval.
        if(systemUpdateId.argument.getIntegerValue() == id)
        {
            return;
        }
        
        systemUpdateId.setValue(id);
        this.addChangedVariable(systemUpdateId);
        this.notifyPropertyChange();
    }
    
    /**
     * Sharing status and progress are not evented; clients see them only through GetSharingStatus.
     */
    public final void updateSharingStatus(final int status)
    {
        sharingStatus.setValue(status);
    }
    
    public final void updateProgress(final String percent)
    {
        progress.setValue(percent);
    }
//	Actions implementation
    public final ActionResponse GetSystemUpdateID(final ArgumentList args)
    {
        // The capability actions ignore their arguments and return the current argument of the
        // state variable as their single output.
        final ActionResponse resp = new ActionResponse();
        resp.detail.add(systemUpdateId.argument);
        return resp;
    }
    
    public final ActionResponse GetSearchCapabilities(final ArgumentList args)
    {
        final ActionResponse resp = new ActionResponse();
        resp.detail.add(searchCapabilities.argument);
        return resp;
    }
    
    public final ActionResponse GetSortCapabilities(final ArgumentList args)
    {
        final ActionResponse resp = new ActionResponse();
        resp.detail.add(sortCapabilities.argument);
        return resp;
    }
    
    public final ActionResponse GetSharingStatus(final ArgumentList argsIn)
    {
        // Returns two outputs, sharing status first and then progress, in the order they are added
        // here.
        final ActionResponse resp = new ActionResponse();
        
        resp.detail.add(sharingStatus.argument);
        resp.detail.add(progress.argument);
        
        return resp;
    }
    
    private static String buildResourceUrl(final String type, final String id, final String extension) {
    	StringBuilder uri = new StringBuilder("http://");
    	uri.append(DmsManager.getRootUrl());
    	if(type.equals("Image")) {
    		uri.append(FOLDERNAME_IMAGE);
    	} else if(type.equals("Audio")) {
    		uri.append(FOLDERNAME_AUDIO);
    	} else if(type.equals("Video")) {
    		uri.append(FOLDERNAME_VIDEO);
    	}
    	uri.append("/").append(id).append(".").append(extension);
    	return uri.toString();
    }
    
    /**
     * Same base as buildResourceUrl but always ends in "/TN/<id>.jpg", e.g. "Pictures/TN/42.jpg";
     * the ".jpg" ending is required, because streamingMediaContent serves image and video
     * thumbnails only for names ending in ".jpg".
     */
    private static String buildThumbnailUrl(final String type, final String id) {
    	StringBuilder uri = new StringBuilder("http://");
    	uri.append(DmsManager.getRootUrl());
    	if(type.equals("Image")) {
    		uri.append(FOLDERNAME_IMAGE);
    	} else if(type.equals("Audio")) {
    		uri.append(FOLDERNAME_AUDIO);
    	} else if(type.equals("Video")) {
    		uri.append(FOLDERNAME_VIDEO);
    	}
    	uri.append("/").append(FOLDERNAME_THUMB).append("/").append(id).append(".jpg");
    	return uri.toString();
    }
    
    /**
     * Builds the metadata node for the pictures container, id "1" under root "0".
     */
    private XmlNode buildPicturesContainer(final String filter) {
    	XmlNode container = new XmlNode("container");
    	container.setAttribute("id", ID_PICTURE);
        container.setAttribute("parentID", ID_ROOT);
		// childCount needs a full MediaStore query, so it is computed only when the filter is "*"
		// or names childCount; a null cursor counts as 0.
		if (filter.indexOf("*") >= 0 || filter.indexOf("childCount") >=0) {
			Cursor cursor = mediaQuery.queryImages();
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.setAttribute("childCount", Integer.toString(count));
		}
		container.setAttribute("restricted", "1");
		XmlNode title = new XmlNode("dc", "title");
		title.setValue(FOLDERNAME_IMAGE);
		container.addNode(title);
		XmlNode clazz = new XmlNode("upnp", "class");
		clazz.setValue("object.container");
		container.addNode(clazz);
		return container;
    }
    
    /**
     * Same layout as the pictures container, for music with id "2" and a count from the audio
     * query.
     */
    private XmlNode buildMusicContainer(final String filter) {
    	XmlNode container = new XmlNode("container");
    	container.setAttribute("id", ID_MUSIC);
        container.setAttribute("parentID", ID_ROOT);
		if (filter.indexOf("*") >= 0 || filter.indexOf("childCount") >=0) {
			Cursor cursor = mediaQuery.queryAudio();
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.setAttribute("childCount", Integer.toString(count));
		}
		container.setAttribute("restricted", "1");
		XmlNode title = new XmlNode("dc", "title");
		title.setValue(FOLDERNAME_AUDIO);
		container.addNode(title);
		XmlNode clazz = new XmlNode("upnp", "class");
		clazz.setValue("object.container");
		container.addNode(clazz);
		return container;
    }
    
    /**
     * Same layout as the pictures container, for video with id "3" and a count from the video
     * query.
     */
    private XmlNode buildVideoContainer(final String filter) {
    	XmlNode container = new XmlNode("container");
    	container.setAttribute("id", ID_VIDEO);
        container.setAttribute("parentID", ID_ROOT);
		if (filter.indexOf("*") >= 0 || filter.indexOf("childCount") >=0) {
			Cursor cursor = mediaQuery.queryVideos();
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			container.setAttribute("childCount", Integer.toString(count));
		}
		container.setAttribute("restricted", "1");
		XmlNode title = new XmlNode("dc", "title");
		title.setValue(FOLDERNAME_VIDEO);
		container.addNode(title);
		XmlNode clazz = new XmlNode("upnp", "class");
		clazz.setValue("object.container");
		container.addNode(clazz);
		return container;
    }
    
    /**
     * Builds one photo DIDL item from row index of the cursor. It requires m_currentPropertyMap to
     * have been set by Browse and its columns to be in the cursor, since both the path lookup and
     * applyProperties read them.
     */
    private static XmlNode buildImageItem(final String id, final Cursor c, int index) {
		DidlItem item = new DidlItem(ID_PREFIX_PICTURE.concat(id), ID_PICTURE);
		item.setUpnpClass("object.item.imageItem.photo");
		String fileName = MediaStoreQuery.getColumnString(c,index, imagePropertyMap.get("data")); 
		String extension = FileUtil.getExtension(fileName);
		String uri = buildResourceUrl("Image", id, extension);
		item.setResourceUrl(uri);
		item.setResourceAttribute("protocolInfo", MediaStoreQuery.getProtocolInfo(c,index));
		// Cuts the resource URL after its last "/" and appends "TN/<id>.jpg", which gives the same
		// URL as buildThumbnailUrl for "Image".
		uri = uri.substring(0, uri.lastIndexOf("/") + 1).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
		item.setProperty("upnp:albumArtURI", uri);
		// id, data and mime_type are used only to build the URL and the protocol info, and
		// albumArtURI was set just above, so they are removed before the remaining keys are
		// written as DIDL properties. The columns were already chosen for the query, so removing
		// them here does not change what was fetched.
		m_currentPropertyMap.remove("id");
		m_currentPropertyMap.remove("data");
		m_currentPropertyMap.remove("mime_type");
		m_currentPropertyMap.remove("upnp:albumArtURI");
		applyProperties(item, m_currentPropertyMap, c, index);
		return item;
    }
	
    /**
     * Not static because it asks mediaQuery whether the track has album art. The id must be
     * numeric, since Long.parseLong throws on anything else.
     */
    private XmlNode buildAudioItem(final String id, final Cursor c, int index) {
		DidlItem item = new DidlItem(ID_PREFIX_MUSIC.concat(id), ID_MUSIC);
		item.setUpnpClass("object.item.audioItem.musicTrack");
		String fileName = MediaStoreQuery.getColumnString(c,index, audioPropertyMap.get("data")); 
		String extension = FileUtil.getExtension(fileName);
		String uri = buildResourceUrl("Audio", id, extension);
		item.setResourceUrl(uri);
		item.setResourceAttribute("protocolInfo", MediaStoreQuery.getProtocolInfo(c,index));
		// Unlike images and videos, audio gets an albumArtURI only when art exists. The key is not
		// removed from the map here because the audio map never contains albumArtURI.
		if (mediaQuery.hasAudioAlbumArt(Long.parseLong(id)) == true) {
			uri = uri.substring(0, uri.lastIndexOf("/") + 1).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
            item.setProperty("upnp:albumArtURI", uri);
		}
		m_currentPropertyMap.remove("id");
		m_currentPropertyMap.remove("data");
		m_currentPropertyMap.remove("mime_type");
		applyProperties(item, m_currentPropertyMap, c, index);
		return item;
    }    
    
    /**
     * Mirrors buildImageItem for videos: the parent is "3", the item id has prefix "V" and the
     * class is object.item.videoItem. The thumbnail URL is always set.
     */
    private static XmlNode buildVideoItem(final String id, final Cursor c, int index) {
		DidlItem item = new DidlItem(ID_PREFIX_VIDEO.concat(id), ID_VIDEO);
		item.setUpnpClass("object.item.videoItem");
		String fileName = MediaStoreQuery.getColumnString(c,index, videoPropertyMap.get("data")); 
		String extension = FileUtil.getExtension(fileName);
		String uri = buildResourceUrl("Video", id, extension);
		item.setResourceUrl(uri);
		item.setResourceAttribute("protocolInfo", MediaStoreQuery.getProtocolInfo(c,index));
		uri = uri.substring(0, uri.lastIndexOf("/") + 1).concat(FOLDERNAME_THUMB).concat("/").concat(id).concat(".jpg");
		item.setProperty("upnp:albumArtURI", uri);
		m_currentPropertyMap.remove("id");
		m_currentPropertyMap.remove("data");
		m_currentPropertyMap.remove("mime_type");
		m_currentPropertyMap.remove("upnp:albumArtURI");
		applyProperties(item, m_currentPropertyMap, c, index);
		return item;
    }
    
    /**
     * Writes each remaining map key as a DIDL property, using the value of its mapped column in
     * the given row. Keys are visited in hash order, so property order is not fixed, and a null
     * column value is still passed to setProperty.
     */
    private static void applyProperties(final DidlItem item, HashMap<String, String> propertyMap, final Cursor c, int index) {
		String[] keyArr = new String[propertyMap.size()];
		keyArr = propertyMap.keySet().toArray(keyArr);
		String value = null;
		for (int count = 0; count < keyArr.length; ++count) {
			value = MediaStoreQuery.getColumnString(c,index, propertyMap.get(keyArr[count]));
			// Duration is divided by 1000 before formatting, so a stored 215000 becomes 215; a
			// value that is not an integer makes parseInt throw.
			if (value != null && keyArr[count].equals("res@duration")) {
				value = FileUtil.formatDuration(Integer.parseInt(value) / 1000);
			} else
            if (value != null && keyArr[count].equals("dc:date")) {
            	// Date is multiplied by 1000 before formatting, so a stored 1000 becomes 1000000.
            	value = FileUtil.formatDate(Long.valueOf(Long.parseLong(value) * 1000L));
            }
			item.setProperty(keyArr[count], value);
		}    	
    }

    /**
     * Turns a DIDL Filter into the map of properties to fetch. "*" takes the whole type map; any
     * other filter starts from the four base entries, because items always need id, path and mime
     * type, and adds each comma-separated name the type map knows. For audio with filter "dc:date,
     * upnp:genre" the result is the base four plus dc:date; the unknown upnp:genre is dropped.
     */
    private static HashMap<String, String> filterProperties(HashMap<String, String> mediaMap, String filter) {
    	HashMap<String, String> result = new HashMap<String, String>();
    	// Only the exact filter "*" means everything; a list such as "*,dc:date" is split like any
    	// other list and matches no "*" key.
    	if (!filter.equals("*")) {
    		String[] filterArr = filter.split(",");
    		result.putAll(basePropertyMap);
    		for (int count = 0; count < filterArr.length; ++count) {
    			String key = filterArr[count].trim();
    			if (result.containsKey(key)) {
    				continue;
    			}
    			String value = mediaMap.get(key);
    			if (value != null) {
    				result.put(key, value);
    			}
    		}
    	} else {
    		result.putAll(mediaMap);
    	}
    	return result;
    }
    
    /**
     * The projection for the MediaStore query is the map's column names in the map's own iteration
     * order.
     */
    private static String[] propertyColumns(HashMap<String, String> propertyMap) {
    	String[] result = new String[propertyMap.size()];
        return propertyMap.values().toArray(result);
    }
    
    /**
     * Converts SortCriteria into an SQL ORDER BY string using the filtered map.
     * "+dc:title,-dc:date" becomes "<title column>,<date column> DESC". A criterion whose key is
     * not in the map is skipped, so sorting by a property the Filter did not include has no
     * effect, and when nothing maps the result is null, meaning default order.
     */
    private static String buildSortOrder(String sortCriteria, HashMap<String, String> propertyMap) {
    	if (sortCriteria == null || sortCriteria.length() == 0) {
    		return null;
    	} else {
    		StringBuilder sortOrder = new StringBuilder();
    		String[] sortCriteriaArr = sortCriteria.split(",");
    		for (int count = 0; count < sortCriteriaArr.length; ++count) {
    			String key = sortCriteriaArr[count].trim();
    			String sort = "";
    			// A leading "+" and no sign both mean ascending, for which no keyword is appended.
    			if (key.startsWith("+")) {
    				key = key.substring(1);
    			} else if (key.startsWith("-")) {
    				sort = "DESC";
    				key = key.substring(1);
    			}
    			if (propertyMap.containsKey(key)) {
    				sortOrder.append(propertyMap.get(key));
    				if (sort.length() > 0) {
    					sortOrder.append(" ");
    					sortOrder.append(sort);
    				}
    				sortOrder.append(",");
    			}
    		}
    		if (sortOrder.length() == 0) {
    			return null;
    		}
    		// Drops the trailing comma that follows every entry.
    		return sortOrder.substring(0, sortOrder.length() - 1);
    	}
    }

    /**
     * Handles the UPnP Browse action. It validates the object id against the current sharing flags
     * and checks BrowseFlag and SortCriteria, then returns either one metadata node or a page of
     * children as an escaped DIDL-Lite string with its counts.
     */
    public final ActionResponse Browse(final ArgumentList argsIn)
    {
        final ActionResponse resp = new ActionResponse();
        // Exactly six input arguments are required: ObjectID, BrowseFlag, Filter, StartingIndex,
        // RequestedCount and SortCriteria. Any other count gives 402 with no message.
        if(argsIn.size() != 6)
        {
            resp.status = 402;
            return resp;
        }
        
        // An id is valid only when its media type is currently shared, so hiding a type makes both
        // its container and its items answer 701. The root is always valid, and ids matching no
        // rule stay invalid.
        final String objectId = argsIn.getArgument("ObjectID").getValue().text;
        boolean valid = false;
        if (objectId.equals(ID_ROOT)) {
        	valid = true;
        } else if (objectId.equals(ID_PICTURE)) {
        	valid = dmsManager.shareImage;
        } else if (objectId.equals(ID_MUSIC)) {
        	valid = dmsManager.shareAudio;
        } else if (objectId.equals(ID_VIDEO)) {
        	valid = dmsManager.shareVideo;
        } else if (objectId.startsWith(ID_PREFIX_PICTURE)) {
        	valid = dmsManager.shareImage;
        } else if (objectId.startsWith(ID_PREFIX_MUSIC)) {
        	valid = dmsManager.shareAudio;
        } else if (objectId.startsWith(ID_PREFIX_VIDEO)) {
        	valid = dmsManager.shareVideo;
        }
        
        if(!valid)
        {
        	resp.status = 701;
            resp.message = UpnpErrors.UpnpErrorMessages.describeError(resp.status);
            return resp;
        }
        
        // BrowseFlag is compared case-sensitively.
        final String browseFlag = argsIn.getArgument("BrowseFlag").getValue().text;
        if(!browseFlag.equals("BrowseMetadata") && !browseFlag.equals("BrowseDirectChildren"))
        {
        	resp.status = 402;
        	resp.message = "BrowseFlag is invalid.";
        	return resp;
        }
        
        final String filter = argsIn.getArgument("Filter").getValue().text;
        final int startingIndex = argsIn.getArgument("StartingIndex").getIntegerValue();
        final int requestedCount = argsIn.getArgument("RequestedCount").getIntegerValue();

        // Each criterion, with its sign removed, must exactly match one sort capability; one
        // unknown name, for example "upnp:genre", rejects the whole request with 709.
        final String sortCriteria = argsIn.getArgument("SortCriteria").getValue().text;

        boolean matchSortCap = true;

        if(sortCriteria != null && sortCriteria.length() != 0) {
            final String[] sortCriteriaArr = sortCriteria.split(",");

            for(int count = 0; count < sortCriteriaArr.length; ++count)
            {
                String theSortCriteria = sortCriteriaArr[count].trim();
                if(theSortCriteria.startsWith("+") || theSortCriteria.startsWith("-")) {
                    theSortCriteria = theSortCriteria.substring(1, theSortCriteria.length());
                }

                final StringTokenizer tokenizer = new StringTokenizer("dc:title,dc:date,dc:creator,upnp:album,upnp:artist,res@size,res@duration", ",");
                boolean found = false;
                while(tokenizer.hasMoreTokens())
                {
                    String cap = tokenizer.nextToken();
                    if(theSortCriteria.equals(cap))
                    {
                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    matchSortCap = false;
                    break;
                }
            }
        }

        if(!matchSortCap) {
            resp.status = 709;
            resp.message = UpnpErrors.UpnpErrorMessages.describeError(resp.status);
            return resp;
        }
        
        // Holds the node built for BrowseMetadata and is reused as a scratch variable in the child
        // loops.
        XmlNode resultItem = null;

        // Build result didl document
        final XmlNode didl = new XmlNode("DIDL-Lite");
        didl.setNamespace("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
        didl.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
        didl.addNamespace("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
        
        // For BrowseMetadata both counts end as 1 on success; for children they come from the
        // container flags or the cursor.
        int numberReturned = 0, totalMatches = 0;
        if(browseFlag.equals("BrowseMetadata"))
        {
        	String type = "";
            // An id that passed validation is either one of the four fixed containers or a
            // prefixed item.
            if (objectId.equals(ID_ROOT) || objectId.equals(ID_PICTURE) || objectId.equals(ID_MUSIC) || objectId.equals(ID_VIDEO)) {
            	type = "Container";
            } else if (objectId.startsWith(ID_PREFIX_PICTURE) || objectId.startsWith(ID_PREFIX_MUSIC) || objectId.startsWith(ID_PREFIX_VIDEO)) {
            	type = "Item";
            }
            
            if (type.equals("Container")) {
            	// The root is built inline with parentID "-1"; its childCount counts the shared
            	// types, the same flags that decide which containers BrowseDirectChildren lists.
            	if(objectId.equals(ID_ROOT)) {
            		resultItem = new XmlNode("container");
					resultItem.setAttribute("id", ID_ROOT);
					resultItem.setAttribute("parentID", "-1");
					// As in the container builders, the count is added only when the filter asks
					// for it.
					if (filter.indexOf("*") >= 0 || filter.indexOf("childCount") >=0) {
						int count = 0;
						if (dmsManager.shareVideo) {
							count++;
						}
						if (dmsManager.shareAudio) {
							count++;
						}
						if (dmsManager.shareImage) {
							count++;
						}
						resultItem.setAttribute("childCount", String.valueOf(count));
					}
					resultItem.setAttribute("restricted", "1");
					XmlNode title = new XmlNode("dc", "title");
					title.setValue("Root");
					resultItem.addNode(title);
					XmlNode clazz = new XmlNode("upnp", "class");
					clazz.setValue("object.container");
					resultItem.addNode(clazz);
            	} else if (objectId.equals(ID_PICTURE)) {
            		resultItem = buildPicturesContainer(filter);
            	} else if (objectId.equals(ID_MUSIC)) {
            		resultItem = buildMusicContainer(filter);
            	} else if (objectId.equals(ID_VIDEO)) {
            		resultItem = buildVideoContainer(filter);
            	}
            } else if (type.equals("Item")) {
            	// The prefix letter picks the media type and is then stripped, so "P17" queries
            	// image row "17".
            	String queryType = "";
            	String theObjectId = objectId;
        		if (objectId.startsWith(ID_PREFIX_PICTURE)) {
            		queryType = "Image";
            	} else if (objectId.startsWith(ID_PREFIX_MUSIC)) {
            		queryType = "Audio";
            	} else if (objectId.startsWith(ID_PREFIX_VIDEO)) {
            		queryType = "Video";
            	}
            	if (objectId.startsWith(ID_PREFIX_PICTURE) || objectId.startsWith(ID_PREFIX_MUSIC) || objectId.startsWith(ID_PREFIX_VIDEO)) {
            		theObjectId = objectId.substring(1);
            	}
            	Cursor cursor = null;
            	if (queryType.equals("Image")) {
            		// The filtered map is stored in the static field before the query, because the
            		// item builder below reads and strips the same map after the cursor is
            		// returned.
            		m_currentPropertyMap = filterProperties(imagePropertyMap, filter);
            		cursor = mediaQuery.queryImageById(theObjectId, propertyColumns(m_currentPropertyMap));
            	} else if (queryType.equals("Audio")) {
            		m_currentPropertyMap = filterProperties(audioPropertyMap, filter);
            		cursor = mediaQuery.queryAudioById(theObjectId, propertyColumns(m_currentPropertyMap));
            	} else if (queryType.equals("Video")) {
            		m_currentPropertyMap = filterProperties(videoPropertyMap, filter);
            		cursor = mediaQuery.queryVideoById(theObjectId, propertyColumns(m_currentPropertyMap));
            	} 
				// An id with no matching row, such as a deleted file, answers 701 and closes any
				// empty cursor.
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null) {
						cursor.close();
					}
                    resp.status = 701;
                    resp.message = UpnpErrors.UpnpErrorMessages.describeError(resp.status);
                    return resp;
				}
            	if (queryType.equals("Image")) {
            		resultItem = buildImageItem(theObjectId, cursor, 0);
            	} else if (queryType.equals("Audio")) {
            		resultItem = buildAudioItem(theObjectId, cursor, 0);
            	} else if (queryType.equals("Video")) {
            		resultItem = buildVideoItem(theObjectId, cursor, 0);
            	}
            	if (cursor != null) {
            		cursor.close();
            	}
            }
            // Reached only if no node was built for a validated id; it answers 701 instead of an
            // empty DIDL.
            if (resultItem == null) {
            	resp.status = 701;
                resp.message = UpnpErrors.UpnpErrorMessages.describeError(resp.status);
                return resp;
            }
            didl.addNode(resultItem);
			numberReturned = 1;
			totalMatches = 1;
        }
        else
        {
        	// For children, the id is matched by its first character, so container ids pick a type
        	// and prefixed item ids such as "P17" match nothing; an item then returns an empty
        	// result with both counts 0.
        	String queryType = "";
        	if (objectId.startsWith(ID_ROOT)) {
        		queryType = "Root";
        	} else if (objectId.startsWith(ID_PICTURE)) {
        		queryType = "Image";
        	} else if (objectId.startsWith(ID_MUSIC)) {
        		queryType = "Audio";
        	} else if (objectId.startsWith(ID_VIDEO)) {
        		queryType = "Video";
        	}
        	if (!queryType.equals("")) {
            	Cursor cursor = null;
                if (queryType.equals("Root")) {
                	// Root children come in the order video, music, pictures, and only for shared
                	// types. StartingIndex and RequestedCount are not applied to this fixed list.
                	if (dmsManager.shareVideo) {
                		didl.addNode(buildVideoContainer(filter));
                		++numberReturned;
                	}
                	if (dmsManager.shareAudio) {
                		didl.addNode(buildMusicContainer(filter));
                		++numberReturned;
                	}
                	if (dmsManager.shareImage) {
                		didl.addNode(buildPicturesContainer(filter));
                		++numberReturned;
                	}
					// The whole root list is always returned, so the total equals the number
					// returned.
					totalMatches = numberReturned;
                } else {
					if (queryType.equals("Image")) {
						m_currentPropertyMap = filterProperties(imagePropertyMap, filter);
						String theSortOrder = buildSortOrder(sortCriteria, m_currentPropertyMap);
						cursor = mediaQuery.queryMediaObject("Image", propertyColumns(m_currentPropertyMap), MediaStoreQuery.imageSelection, theSortOrder);
					} else if (queryType.equals("Audio")) {
						m_currentPropertyMap = filterProperties(audioPropertyMap, filter);
						String theSortOrder = buildSortOrder(sortCriteria, m_currentPropertyMap);
						cursor = mediaQuery.queryMediaObject("Audio", propertyColumns(m_currentPropertyMap), MediaStoreQuery.audioSelection, theSortOrder);
					} else if (queryType.equals("Video")) {
						m_currentPropertyMap = filterProperties(videoPropertyMap, filter);
						String theSortOrder = buildSortOrder(sortCriteria, m_currentPropertyMap);
						cursor = mediaQuery.queryMediaObject("Video", propertyColumns(m_currentPropertyMap), MediaStoreQuery.videoSelection, theSortOrder);
					}
				}
				// Paging over the cursor: a RequestedCount of 0 means all rows, and the end is
				// clipped to the row count. With 10 rows, StartingIndex 8 and RequestedCount 5,
				// the end becomes 13 and is clipped to 10, so rows 8 and 9 are returned,
				// NumberReturned is 2 and TotalMatches is 10.
				if (cursor != null) {
					int count = startingIndex;
					// A StartingIndex at or beyond the row count leaves the loop unrun and returns
					// no items while still reporting the full total.
					int endIndex = count + (requestedCount == 0 ? cursor.getCount() : requestedCount);
					if (endIndex > cursor.getCount()) {
						endIndex = cursor.getCount();
					}
					String id;
					if (queryType.equals("Image")) {
						while (count < endIndex) {
							id = MediaStoreQuery.getColumnString(cursor, count, basePropertyMap.get("id"));
							resultItem = buildImageItem(id, cursor, count);
							didl.addNode(resultItem);
							++count;
						} 
					} else if (queryType.equals("Audio")) {
						while (count < endIndex) {
							id = MediaStoreQuery.getColumnString(cursor, count, basePropertyMap.get("id"));
							resultItem = buildAudioItem(id, cursor, count);
							didl.addNode(resultItem);
							++count;
						} 
					} else if (queryType.equals("Video")) {
						while (count < endIndex) {
							id = MediaStoreQuery.getColumnString(cursor, count, basePropertyMap.get("id"));
							resultItem = buildVideoItem(id, cursor, count);
							didl.addNode(resultItem);
							++count;
						} 
					}
					// Counts the nodes actually added to the DIDL, which for these branches equals
					// the rows visited.
					numberReturned = didl.getNodeCount();
					totalMatches = cursor.getCount();
					cursor.close();
				}
			}
        }
        
        // Escape XML special characters in the DIDL document before returning it.
        final StringBuilder unescapedResult = new StringBuilder(didl.toString());
        // The DIDL document is sent as the text of the Result argument inside the SOAP response,
        // which is why it is escaped as a whole.
        final StringBuilder didlResult = XmlUtil.escape(unescapedResult);

        resp.detail.setArgument("Result", didlResult.toString());
        resp.detail.setArgument("NumberReturned", String.valueOf(numberReturned));
        resp.detail.setArgument("TotalMatches", String.valueOf(totalMatches));
        // UpdateID is always "1" and does not follow systemUpdateId.
        resp.detail.setArgument("UpdateID", "1");
        
        return resp;
    }
    
	/**
	 * Adds an access gate in front of Browse only; every other action, and a Browse from an
	 * allowed client, goes straight to the base class dispatch.
	 */
	@Override
    public final void executeAction(final ActionRequest request)
    {
        final String action = request.getActionName();
        if(action.equals("Browse"))
        {
            String macAddress;
            if (request == null)
            {
                macAddress = "";
            }
            else
            {
                // The MAC comes from the MacAddress header when it is present and non-blank;
                // otherwise it is resolved from the remote IP through DmsManager.queryCallback and
                // written back as a header so later steps can read it.
                macAddress = "";
                // Use the MacAddress header, else resolve it from the client's IP address
                if (!request.hasHeader("MacAddress") || (macAddress = request.getHeaderValue("MacAddress")).trim().length() <= 0)
                {
                    final String ip = request.httpSocket.getRemoteAddress();
                    if (ip.length() > 0)
                    {
                        macAddress = DmsManager.queryCallback(ip);
                        if (macAddress.length() > 0)
                        {
                            request.setHeader("MacAddress", macAddress);
                        }
                    }
                }
            }
            // A client whose MAC cannot be found gets 501 and is never offered to the user.
            if(macAddress.length() == 0)
            {
                sendError(request, 501, "");
                return;
            }
            else if(!DmsManager.isAccessGranted(macAddress) && !AccessControl.getAutoAllow())
            {
                // Only one request can wait for approval; a second unapproved Browse meanwhile is
                // refused with 501 rather than queued.
                if(pendingRequest != null)
                {
                    sendError(request, 501, "");
                    return;
                }
                
                // The request is parked, not answered: its socket stays open with an 80-second
                // read timeout and keep-alive, and invokeAccessReq sends the answer later.
                this.pendingRequest = request;
                this.pendingRequest.macAddress = macAddress;
                
                // set the timeout
                try
                {
                    // set socket timeout to 80 secs
                    this.pendingRequest.httpSocket.socket.setSoTimeout(80000);
    
                    setStreamKeepAlive(this.pendingRequest, true);
                }
                catch(SocketException sx)
                {
                    sx.printStackTrace();
                }

                // The UI gets FriendlyName, MAC and DeviceName, where DeviceName is the remote
                // socket address only when the client sent no friendly name, and empty otherwise.
                ArgumentList param = new ArgumentList();
                param.setArgument("FriendlyName", getFriendlyName(this.pendingRequest));
                param.setArgument("MacAddress", macAddress);
                // without a friendly name, the remote socket address is sent as device name
                if (getFriendlyName(this.pendingRequest).equals("")) {
                   param.setArgument("DeviceName", this.pendingRequest.httpSocket.socket.getRemoteSocketAddress().toString());
                } else {
                   param.setArgument("DeviceName", "");
                }
                // Returns without answering; the reply comes from RunReqThread after the UI calls
                // invokeAccessReq.
                invokeUiCallback("AccessNotification", param);
                return;
            }
        }
        
        // Reached for non-Browse actions and for Browse from a granted MAC or with auto-allow on.
        super.executeAction(request);
    }
    
    /**
     * Builds a streaming URL for local playback of one item: it looks up the row by type and falls
     * back to a general files lookup when that finds nothing. It appends "?lpt=1", which makes
     * streamingMediaContent skip the sharing checks, and returns an empty string when no cursor is
     * obtained.
     */
    public final String getLocalPlayToUri(String type, String id) {
    	StringBuilder uri = new StringBuilder();
 	   Cursor cursor = null;
 	   if (type.equals("Image")) {
 		   cursor = mediaQuery.queryImageById(id, null);
 	   } else if (type.equals("Audio")) {
 		   cursor = mediaQuery.queryAudioById(id, null);
 	   } else if (type.equals("Video")) {
 		   cursor = mediaQuery.queryVideoById(id, null);
 	   }
 	   // The fallback also covers an unknown type, where no type query runs and cursor is still
 	   // null.
 	   if (cursor == null || cursor.getCount() == 0) {
 		   if (cursor != null) {
 			   cursor.close();
 		   }
 		   cursor = mediaQuery.queryFileById(id, null);
 	   }
 	   if (cursor != null) {
 		   String data = MediaStoreQuery.getColumnString(cursor, 0, basePropertyMap.get("data")); 
 		   String extension = FileUtil.getExtension(data);
 		   uri.append(buildResourceUrl(type, id, extension));
 		   // The extension comes from the stored file path, so the URL ends in the extension that
 		   // streamingMediaContent checks against the path again.
 		   uri.append("?lpt=1");
 		   cursor.close();
 	   }
 	   return uri.toString();
    }
    
    /**
     * Returns a thumbnail URL for audio only when the row lookup gave a cursor and the track has
     * album art, and for images whenever the lookup gave a cursor. Video and unknown types always
     * give an empty string.
     */
    public final String getLocalAlbumArtUri(String type, String id) {
    	StringBuilder uri = new StringBuilder();
 	   Cursor cursor = null;
 	   // The id must be numeric, because it is parsed for the album art check even before the
 	   // cursor is examined.
 	   if (type.equals("Audio")) {
 		   cursor = mediaQuery.queryAudioById(id, null);
 		   boolean hasAlbumArt = mediaQuery.hasAudioAlbumArt(Long.parseLong(id));
 		   if (cursor != null) {
 			   cursor.close();
 		   }
 		   if (cursor != null && hasAlbumArt == true) {
 			   Log2.info("ContentDirectory", "[getLocalAlbumArtUri] audio albumArt = " + buildThumbnailUrl(type, id));
 			   uri.append(buildThumbnailUrl(type, id));
 		   }
 	   } else if (type.equals("Image")) {
 		   cursor = mediaQuery.queryImageById(id, null);
 		   if (cursor != null) {
 			   cursor.close();
 		   	   Log2.info("ContentDirectory", "[getLocalAlbumArtUri] image albumArt = " + buildThumbnailUrl(type, id));
 			   uri.append(buildThumbnailUrl(type, id));
 		   }
 	   } else if (type.equals("Video")) {
 		   
 	   }
 	   return uri.toString();
    }
    
    /**
     * Expects a relative path without a leading slash: "Music/42.mp3" is true, while
     * "/Music/42.mp3" splits to an empty first segment and is false.
     */
    public final boolean isContentDirectoryURI(String uri) {
    	boolean isContentDirectoryURI = false;
 	   String[] uriArray = uri.split("/");
 	   if (uriArray != null && uriArray.length > 0) {
 		   if (uriArray[0].equals("Pictures") || uriArray[0].equals("Music") || uriArray[0].equals("Video") ) {
 			   isContentDirectoryURI = true;
 		   }
 	   }
 	   return isContentDirectoryURI;
    }
    
    /**
     * Serves one media file or thumbnail for a URI such as "Video/42.mp4" or "Music/TN/42.jpg".
     * Every early exit answers the client with an HTTP status and closes the cursor; full files
     * and audio art are handed to StreamingTask, while image and video thumbnails are posted
     * directly on this thread.
     */
    public final void streamingMediaContent(final HttpRequest request, String uri) {
 	   boolean isLocalPlayTo = false;
    	   // Any query string is stripped after noting whether it contains "lpt=1"; for
    	   // "Music/42.mp3?lpt=1" the request is local playback and uri becomes "Music/42.mp3".
    	   final int pos = uri.indexOf("?"); 
 	   if (pos != -1) {
        if (uri.indexOf("lpt=1", pos + 1) != -1) {
 		   isLocalPlayTo = true;  
           }
 		   uri = uri.substring(0, pos); 
 	   }
 	   // Only two segments (folder/file) or three (folder/TN/file) are accepted; anything else
 	   // gets 400.
 	   String[] uriArray = uri.split("/");
        if (uriArray.length > 1 && uriArray.length <= 3) {
        	String id = "";
        	String folder = "";
        	String type = "";
        	boolean isThumbnail = false;
        	boolean isImageFile = false;
        	HashMap<String, String> propertyMap = null;
        	folder = uriArray[0];
        	if (folder.equals(FOLDERNAME_IMAGE)) {
        		type = "Image";
        	} else if (folder.equals(FOLDERNAME_AUDIO)) {
        		type = "Audio";
        	} else if (folder.equals(FOLDERNAME_VIDEO)) {
        		type = "Video";
        	}
        	
        	// Outside local playback, a type that is not shared, or an unknown folder, is answered
        	// with 404 so that hidden content is not revealed.
        	if (isLocalPlayTo == false) {
        		//check sharing
        		if (type.equals("Image")) {
        			if (dmsManager.shareImage == false) {
        				Log2.info("ContentDirectory", "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
        				request.returnResponse(404);
        				return;
        			}
        		} else if (type.equals("Audio")) {
        			if (dmsManager.shareAudio == false) {
        				Log2.info("ContentDirectory", "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
        				request.returnResponse(404);
        				return;
        			}
        		} else if (type.equals("Video")) {
        			if (dmsManager.shareVideo == false) {
        				Log2.info("ContentDirectory", "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
        				request.returnResponse(404);
        				return;
        			}
        		} else {
        			Log2.info("ContentDirectory", "[streamingMediaContent] !isLocalPlayTo && !isShareableType(type), return 404 not found.");
        			request.returnResponse(404);
        			return;
        		}
        	}
        	
        	// With three segments, the middle one must be "TN".
        	if (uriArray.length == 3) {
        		if (uriArray[1].equals(FOLDERNAME_THUMB)) {
        			isThumbnail = true;
        		} else {
        			Log2.info("ContentDirectory", "[streamingMediaContent] wrong uri, return 400 bad request.");
        			request.returnResponse(400);
        			return;
        		}
        	}
        	// Direct picture files are tracked separately because, like thumbnails, they are
        	// allowed only in interactive or background transfer mode.
        	if (uriArray.length == 2 && uriArray[0].equals(FOLDERNAME_IMAGE)) {
        		isImageFile = true;
        	}
        	// The id is the file name up to its last dot, so "42.mp3" gives "42"; a name without a
        	// dot leaves the id empty, so the lookups are made with "".
        	String filename = uriArray[uriArray.length - 1];
        	int dotPos = filename.lastIndexOf(".");
        	if (dotPos != -1) {
        		id = filename.substring(0, dotPos);
        	}
        	Cursor cursor;
        	if (type.equalsIgnoreCase("Image")) {
        		cursor = mediaQuery.queryImageById(id, null);
        	} else if (type.equalsIgnoreCase("Audio")) {
        		cursor = mediaQuery.queryAudioById(id, null);
        	} else if (type.equalsIgnoreCase("Video")) {
        		cursor = mediaQuery.queryVideoById(id, null);
        	} else {
        		Log2.info(MediaStoreQuery.logTag, "[getMediaCursor] Query Type is not correct !");
        		cursor = null;
        	}
        	// As in getLocalPlayToUri, an empty or missing type-specific result falls back to the
        	// files lookup; only a null cursor stops here with 404.
        	if (cursor == null || cursor.getCount() == 0) {
        		if (cursor != null) {
        			cursor.close();
        		}
        		cursor = mediaQuery.queryFileById(id, null);
        	}
        	if (cursor == null) {
        		Log2.info("ContentDirectory", "[streamingMediaContent] cannot query this item, return 404 not found.");
        		request.returnResponse(404);
        		return;
        	}
     		// The type map supplies the mime type, path and size column names used when a full
     		// file is served.
     		if (type.equals("Image")) {
     			propertyMap = imagePropertyMap;
     		} else if (type.equals("Audio")) {
     			propertyMap = audioPropertyMap;
     		} else if (type.equals("Video")) {
     			propertyMap = videoPropertyMap;
     		}
        	HttpResponse httpResponse = new HttpResponse();
        	
        	httpResponse.statusCode = 200;
        	//Handle request header about DNLA contentFeatures
        	if (request.hasHeader("getcontentFeatures.dlna.org") == true) {
        		// A client asking for contentFeatures must send exactly "1"; any other value is
        		// answered with 400.
        		if (!request.getHeaderValue("getcontentFeatures.dlna.org").equals("1")) {
        			request.returnResponse(400);
        			cursor.close();
        			return;
        		}
        		String contentFeatures = "";
        		// The type is read from the raw request URI, which is expected to start with a
        		// slash, hence "> 0". The header value is field 3 of the item's protocol info.
        		if (request.getURI().indexOf(FOLDERNAME_IMAGE) > 0) {
        			contentFeatures = mediaQuery.getProtocolInfoField("Image", id, 3);
        		} else if (request.getURI().indexOf(FOLDERNAME_VIDEO) > 0) {
        			contentFeatures = mediaQuery.getProtocolInfoField("Video", id, 3);
        			if (request.hasHeader("X-AV-Physical-Unit-Info") == true) {
        				String phyInfo = request.getHeader("X-AV-Physical-Unit-Info").value;
        				// For one specific marker in X-AV-Physical-Unit-Info, video whose protocol
        				// info field 2 contains "video/mpeg" is advertised with a fixed MPEG
        				// program-stream profile instead of the stored one.
        				if (phyInfo.indexOf("BRAVIA") >= 0) {
        					String contentFormat = mediaQuery.getProtocolInfoField("Video", id, 2);
        					if (contentFormat.indexOf("video/mpeg") >= 0) {
        						contentFeatures = "DLNA.ORG_PN=MPEG_PS_NTSC;DLNA.ORG_OP=01;DLNA.ORG_CI=0";
        					}
        				}
        				
        			}
        		} else if (request.getURI().indexOf(FOLDERNAME_AUDIO) > 0) {
        			contentFeatures = mediaQuery.getProtocolInfoField("Audio", id, 3);
        		} else {
        			request.returnResponse(400);
        			cursor.close();
        			return;
        		}
        		httpResponse.setHeader("contentFeatures.dlna.org", contentFeatures);
        	}
        	boolean isInteractive = false;
        	// The requested DLNA transfer mode is echoed back. Streaming mode is refused with 406
        	// for thumbnails and picture files, interactive mode is refused with 406 for audio and
        	// video files, and background mode passes in either case.
        	if (request.hasHeader("transferMode.dlna.org") == true) {
        		httpResponse.setHeader("transferMode.dlna.org", request.getTransferMode());
        		String transferModeValue = request.getTransferMode();
        		 if (transferModeValue.equalsIgnoreCase("streaming") && (isThumbnail || isImageFile)) {
        			request.returnResponse(406);
        			cursor.close();
    				return;
        		} else if(transferModeValue.equalsIgnoreCase("interactive") && !isThumbnail && !isImageFile) {
        			request.returnResponse(406);
        			cursor.close();
        			return;
        		} else if (transferModeValue.equalsIgnoreCase("interactive")) {
        			isInteractive = true;
        		}
        		
        		// Interactive transfers may not carry realTimeInfo.dlna.org; such a request gets
        		// 400.
        		if (isInteractive && request.hasHeader("realTimeInfo.dlna.org")) {
        			request.returnResponse(400);
        			cursor.close();
        			return;
        		}
        	}
        	// Audio thumbnails are the track's embedded album art, read as a stream and sent by a
        	// StreamingTask; the name of the thumbnail file is not checked here.
        	if (isThumbnail && type.equals("Audio")) {
        		//audio thumbnail
        		InputStream stream = mediaQuery.getAudioAlbumArt(id);
        		if (stream == null) {
        			Log2.info("ContentDirectory", "[streamingMediaContent] cannot get audio thumbnail, return 404 not found.");
        			request.returnResponse(404);
        			cursor.close();
        			return;
        		} else {
	        		httpResponse.setContentType("image/jpeg");
	        		// Content length is what available() reports, and 0 if that call fails.
	        		int availableSize = 0;
	        		try {
	        			availableSize = stream.available();
	        		} catch (IOException e) {
	        			
	        		}
	        		httpResponse.setContentLength(availableSize);
	        		httpResponse.contentInputStream = stream;
        		}
        		try {
        			Log2.info("ContentDirectory", "[streamingMediaContent] Current request: " + request.getURI() + ", ip: " + request.httpSocket.getRemoteAddress() + ":" + request.httpSocket.socket.getPort());
        			// A new request with the same client IP and URI as a running task, for example
        			// a second connection for the same track, gets its own thread outside the
        			// pool, so it is not refused by the two-stream limit below.
        			synchronized(this.streamingTasks) {
	        			for(int i = 0; i < this.streamingTasks.size(); i++) {
	        				if(this.streamingTasks.get(i).matchesClient(request)) {
	        					Log2.info("ContentDirectory", "[streamingMediaContent] Incoming request is from existing client.");
	                        	ContentDirectoryService.setStreamKeepAlive(request, true);
	        					StreamingTask streamingTask = new StreamingTask(request, httpResponse);
	        					this.streamingTasks.add(streamingTask);
	        	    			new Thread(streamingTask).start();
	        	    			cursor.close();
	        					return;
	        				}
	        			}
        			}
        			// Refuses new clients with a server error while both pool threads are busy,
        			// before the one-slot queue is used.
        			if (threadPool.getActiveCount() >= 2) {
        				Log2.info("ContentDirectory", "[streamingMediaContent][Audio] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
        				request.returnServerError("Active count of thread pool is greater than max pool size!");
	        			cursor.close();
        				return;
        			}
        			// A client that has already disconnected gets no answer and no task.
        			if (!request.httpSocket.isConnected()) {
            			cursor.close();
        				return;
        			}
		            ContentDirectoryService.setStreamKeepAlive(request, true);
        			StreamingTask streamingTask = new StreamingTask(request, httpResponse);
        			synchronized(this.streamingTasks) {
        				this.streamingTasks.add(streamingTask);
        			}
        			// The task is listed before it is submitted; if the pool rejects it, the catch
        			// answers with a server error.
        			threadPool.execute(streamingTask);
	        	}catch (RejectedExecutionException e) {
	        		Log2.info("ContentDirectory", "[streamingMediaContent] Thread pool and waiting queue are full. (" + request.getURI() + ")");
	        		request.returnServerError("Thread pool and waiting queue are full.");
	        	}
        	} else if (isThumbnail) {
        		// Image and video thumbnails are served only for names ending in ".jpg" and loaded
        		// fully into memory; any other name, or a missing thumbnail, leaves the data empty
        		// and gives 404.
        		boolean isJPG = false;
        		byte[] binaryData = {};
        		if(filename.length() > 4 && filename.endsWith(".jpg")) {
        			isJPG = true;
        		}
			if(isJPG) {
				ByteArrayOutputStream bout = mediaQuery.getThumbnailByteArray(type,
						Long.parseLong(id));
				if (bout == null) {
					Log2.info(MediaStoreQuery.logTag,
							"[loadThumbnail] bout == null");
					binaryData = new byte[0];
				} else {
					binaryData = bout.toByteArray();
				}
			}
        		if (binaryData.length == 0) {
        			Log2.info("ContentDirectory", "[streamingMediaContent] cannot get image thumbnail (size = 0), return 404 not found.");
        			request.returnResponse(404);
        			cursor.close();
        			return;
        		} else {
	        	    httpResponse.setContentType("image/jpeg");
			    httpResponse.setContent(binaryData, true);
			    httpResponse.setContentLength(binaryData.length);
        		}
        		// Posted directly on the calling thread, so a thumbnail does not use the stream
        		// pool or streamingTasks.
        		if(!request.post(httpResponse)) {
        			Log2.info("ContentDirectory", "[streamingMediaContent] Send thumbnail error!");
        		}
        	} else {
			// The response type is the row's stored mime type from column 0 of the cursor.
			httpResponse.setContentType(MediaStoreQuery.getColumnString(cursor, 0, propertyMap.get("mime_type")));
    			String extension = FileUtil.getExtension(filename);
    			boolean forMedia = false;
    			String data = null;
    			// The file is served only when the stored path ends with the extension in the URL:
    			// "42.mp3" for a row whose file is "song.m4a" gives no stream and so 404. A URL
    			// without an extension is always 404.
    			if (!extension.equals("")) {
    				data = MediaStoreQuery.getColumnString(cursor, 0, basePropertyMap.get("data")); 
    				forMedia = data != null && data.endsWith(extension);
    			}
    			InputStream stream = null;
    			// The stream is opened through the type-specific external content URI first and
    			// then through the general files URI.
    			if (forMedia) {
    				if (type.equalsIgnoreCase("Image")) {
    					stream = mediaQuery.getMediaStreamImp(id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    				} else if (type.equalsIgnoreCase("Audio")) {
    					stream = mediaQuery.getMediaStreamImp(id, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    				} else if (type.equalsIgnoreCase("Video")) {
    					stream = mediaQuery.getMediaStreamImp(id, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    				}
            	   if (stream == null) {
            		   stream = mediaQuery.getMediaStreamImp(id, MediaStoreQuery.filesUri);
            	   }
    			}
    			if (stream == null) {
    				Log2.info("ContentDirectory", "[streamingMediaContent] cannot get this item, return 404 not found.");
    				request.returnResponse(404);
    				cursor.close();
    				return;
    			} else {
    				String size = propertyMap.get("res@size");
    				// Content length is the size column parsed as a long; a null or non-numeric
    				// size makes parseLong throw.
    				long fileSize = Long.parseLong(MediaStoreQuery.getColumnString(cursor, 0, size));
    				httpResponse.setContentLength(fileSize);
    	        	httpResponse.contentInputStream = stream;
    			}
        		try {
        			Log2.info("ContentDirectory", "[streamingMediaContent] Current request: " + request.getURI() + ", ip: " + request.httpSocket.getRemoteAddress() + ":" + request.httpSocket.socket.getPort());
    	    		// Same dispatch as the audio thumbnail branch: a repeat request from an
    	    		// already-streaming client and URI bypasses the pool, and otherwise the
    	    		// two-stream limit and the connection check apply.
    	    		synchronized(this.streamingTasks) {
    	    			for(int i = 0; i < this.streamingTasks.size(); i++) {
    	    				if(this.streamingTasks.get(i).matchesClient(request)) {
    	        				Log2.info("ContentDirectory", "[streamingMediaContent] Incoming request is from existing client.");
    	                        	ContentDirectoryService.setStreamKeepAlive(request, true);
    	    					
    	        					StreamingTask streamingTask = new StreamingTask(request, httpResponse);
    	        	    			this.streamingTasks.add(streamingTask);
    	        	    			new Thread(streamingTask).start();
    	        	    			
    	        	    			cursor.close();
    	        					return;
    	    				}
    	    			}
    	    		}
    	    		if (threadPool.getActiveCount() >= 2) {
    	    			Log2.info("ContentDirectory", "[streamingMediaContent] Active count of thread pool is greater than max pool size! Return Internal Server Error.");
    	    			request.returnServerError("Active count of thread pool is greater than max pool size!");
    	    			cursor.close();
    	    			return;
    	    		}
        			if (!request.httpSocket.isConnected()) {
        				cursor.close();
        				return;
        			}
        			
	            	ContentDirectoryService.setStreamKeepAlive(request, true);
    	    		
    	        	StreamingTask streamingTask = new StreamingTask(request, httpResponse);
    	    		synchronized(this.streamingTasks) {
    					this.streamingTasks.add(streamingTask);
    	    		}
		            threadPool.execute(streamingTask);
 	        	} catch (RejectedExecutionException e) {
 	        		Log2.info("ContentDirectory", "[streamingMediaContent] Thread pool and waiting queue are full. (" + request.getURI() + ")");
 	        		request.returnServerError("Thread pool and waiting queue are full.");
 	        	}
        	}
        	// Closes the cursor on the paths that fall through, including the rejected-execution
        	// case and the thumbnail post.
        	cursor.close();
        } else {
        	request.returnResponse(400);
        }
    }
    
    /**
     * Sends one prepared response on a pool or dedicated thread. It holds the client IP, port and
     * URI taken when it is created, so it can still be matched and logged after the request
     * changes.
     */
    final class StreamingTask implements Runnable {
    	private String requestUri = "";
    	private String clientIp = "";
    	private int clientPort = 0;
		private HttpRequest request;
		private HttpResponse response;
		
	    public StreamingTask(HttpRequest inreq, HttpResponse inres) {
	    	this.request = inreq;
	    	this.response = inres;
	    	this.clientIp = inreq.httpSocket.getRemoteAddress();
	    	this.clientPort = inreq.httpSocket.socket.getPort();
	    	this.requestUri = inreq.getURI();
	    }
	    
	    /**
	     * Matches on remote IP and URI only, not port, so a new connection from the same host for
	     * the same resource counts as the same client.
	     */
	    public final boolean matchesClient(HttpRequest inreq) {
			return inreq.httpSocket.getRemoteAddress().equals(this.clientIp) && inreq.getURI().equals(this.requestUri);
		}

		@Override
		public final void run() {
			// On both paths the task removes itself from streamingTasks under the same lock the
			// dispatcher uses; otherwise later requests from that client would keep bypassing the
			// pool.
			Log2.info("ContentDirectory", "[HttpStreamingTask][processRequest] start. (" + this.clientIp + ":" + this.clientPort + ", " + this.requestUri + ")");
			HttpSocket socket = this.request.httpSocket;
			// A client gone before the task starts gets nothing sent.
			if(!socket.isConnected()) {
				Log2.info("ContentDirectory", "[HttpStreamingTask] Socket has closed! (" + this.clientIp + ":" + this.clientPort + ", " + this.requestUri + ")");
				synchronized(ContentDirectoryService.this.streamingTasks) {
            		ContentDirectoryService.this.streamingTasks.remove(this);
				}
				return;
			}
			// post blocks until the whole body, including any content stream, has been written or
			// has failed; a failure is only logged.
			if(!this.request.post(this.response)) {
    			Log2.info("ContentDirectory", "[HttpStreamingTask] Send response error! (" + this.clientIp + ":" + this.clientPort + ", " + this.requestUri + ")");
        	}
        	synchronized(ContentDirectoryService.this.streamingTasks) {
        		ContentDirectoryService.this.streamingTasks.remove(this);
				}
        	// Keep-alive, switched on before the task was queued, is switched off again only if
        	// the socket is still connected.
        	if(socket.isConnected()) {
	        	ContentDirectoryService.setStreamKeepAlive(request, false);
        	}
		}
    }
}
