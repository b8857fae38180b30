/*
 * Keeps the media server's process-wide state in static fields shared with the services: the host
 * bridge, device UDN, friendly name, root URL and access callback. The constructor prepares the
 * DMS.xml device description, then creates the two services and loads the share flags from
 * settings. It reuses a saved description's UDN when one exists. Otherwise it generates a UUID and
 * writes it and the name into the bundled template before saving. Access checks read the
 * callback's list, and stop() clears the static state and shuts down both services.
 */
package com.torletro.dms.server;

import com.torletro.jsbridge.WebViewBridge;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Server Manager.
 */
public final class DmsManager {
    private static WebViewBridge context = null;
    private static String rootUrl = "";
    private static String udn = "";
    private static String friendlyName = "";
    private static AccessControl accessCallback = null;

    static ContentDirectoryService httpServer = null;
    static ConnectionManagerService ssdpServer = null;
    static com.torletro.dms.spark.util.SettingStore settings = null;
    public boolean shareVideo = true;
    public boolean shareAudio = true;
    public boolean shareImage = true;

    /**
     * Needs a non-null host, because the settings store is opened from host.getActivity() whatever
     * branch runs. A second instance overwrites every static field.
     */
    public DmsManager(String name, WebViewBridge host, AccessControl access) {
        DmsManager.friendlyName = name;
        DmsManager.context = host;

        byte[] file;
        // The saved copy is used only when a host exists, DMS.xml is present and reading it yields
        // at least one byte; otherwise the template path below runs.
        if (DmsManager.context != null && com.torletro.dms.spark.util.FileUtil.fileExists(DmsManager.context.getActivity(), "DMS.xml")
                && (file = readDescription()).length > 0) {
            StringBuilder str = new StringBuilder(new String(file));
            // The UDN is the text between the tags: for "<UDN>uuid:abc</UDN>" the start index
            // moves past "<UDN>" and substring returns "uuid:abc".
            int udnTagStartPos = str.indexOf("<UDN>");
            if (udnTagStartPos != -1) {
                udnTagStartPos += "<UDN>".length();
                int udnEndPos = str.indexOf("</UDN>", udnTagStartPos);
                // An empty <UDN></UDN> element leaves udn at whatever value the static field
                // already held.
                if (udnTagStartPos != udnEndPos) {
                    udn = str.substring(udnTagStartPos, udnEndPos);
                }
            }
            // Rewrites the saved description with this name, or with the default when the name is
            // null or empty.
            setFriendlyName(name);
        } else {
            // Produces "uuid:" followed by the 36-character form of a random UUID, so a new
            // identity is made whenever no saved description is usable.
            udn = ("uuid:" + java.util.UUID.randomUUID().toString());

            // Reads "description/DMS.xml" from the assets or the file system; an empty result
            // skips writing, leaving no saved copy.
            file = readDescriptionFile("DMS.xml");
            if (file != null && file.length != 0) {
                StringBuilder str = new StringBuilder(new String(file));

                if (udn != "") {
                    int udnTagStartPos = str.indexOf("<UDN>");

                    if (udnTagStartPos != -1) {
                        udnTagStartPos += "<UDN>".length();
                        int udnEndPos = str.indexOf("</UDN>", udnTagStartPos);

                        // Only an empty element, where the end tag starts right at the start
                        // index, gets the generated UDN; a template that already has text there
                        // keeps it.
                        if (udnEndPos != -1 && udnEndPos == udnTagStartPos) {
                            str = str.replace(udnTagStartPos, udnEndPos, udn);
                        }
                    }
                }
                if (name != null && name != "") {
                    int nameTagStartPos = str.indexOf("<friendlyName>");

                    if (nameTagStartPos != -1) {
                        nameTagStartPos += "<friendlyName>".length();
                        int nameTagEndPos = str.indexOf("</friendlyName>", nameTagStartPos);

                        // The text between the friendlyName tags is replaced whole, so an empty
                        // element or an existing placeholder both end up holding name.
                        if (nameTagEndPos != -1 && nameTagEndPos >= nameTagStartPos) {
                            str = str.replace(nameTagStartPos, nameTagEndPos, name);
                        }
                    }
                }

                byte[] contents;
                try {
                    // Encodes as UTF-8 and falls back to the platform's default charset only if
                    // UTF-8 is reported as unsupported.
                    contents = str.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    contents = str.toString().getBytes();
                }

                // The write is skipped without a host, so the description exists only in memory
                // for this run.
                saveDescription(contents);
            }
        }
        // Both services are built after the description is on disk, and each stores host and this
        // manager in UpnpService's shared static fields.
        DmsManager.httpServer = new ContentDirectoryService(host, this);
        DmsManager.ssdpServer = new ConnectionManagerService(host, this);
        DmsManager.settings = new com.torletro.dms.spark.util.SettingStore(DmsManager.context.getActivity(),  "DMS-Setting");
        // Each stored flag falls back to the field's current value, true, when the setting has
        // never been saved.
        this.shareVideo = settings.getBoolean("ShareVideo", shareVideo);
        this.shareAudio = settings.getBoolean("ShareAudio", shareAudio);
        this.shareImage = settings.getBoolean("ShareImage", shareImage);
        // Set last, so access checks made while the services start see no callback and deny.
        DmsManager.accessCallback = access;
    }

    /**
     * Stops all servers.
     */
    public static void stop() {
        // With context cleared, readDescription returns an empty array and saveDescription writes
        // nothing until a new manager is made.
        rootUrl = "";
        context = null;
        udn = "";
        friendlyName = "";

        // Nulling the services makes getLocalPlayToUri, getLocalAlbumArtUri and setAccessRequested
        // fall back to their empty or no-op paths.
        if (null != httpServer) {
            httpServer.stop();
            httpServer = null;
        }
        if (null != ssdpServer) {
            ssdpServer.stop();
            ssdpServer = null;
        }
    }

    /**
     * Sets the root web directory URL.
     * example: 127.0.0.1:80/
     */
    public static void setRootUrl(String ip, String port) {
        rootUrl = "";

        if (ip == "") {
            return;
        }
        rootUrl = rootUrl.concat(ip);

        if (port != "") {
            rootUrl = rootUrl.concat(":").concat(port);
        } else {
            rootUrl = rootUrl.concat(":").concat("80");
        }
        rootUrl = rootUrl.concat("/");
        com.torletro.dms.spark.util.Log2.log("DMSEngine", "[setRootURL] DMS Location: http://" + rootUrl);
    }

    /**
     * Returns the root web directory URL.
     * example: 127.0.0.1:80/
     */
    public static String getRootUrl() {
        return rootUrl;
    }

    /**
     * Updates the static name and rewrites the saved description; the file keeps its old name when
     * it has no friendlyName element.
     */
    public static void setFriendlyName(String name) {
        if (null == name || name.length() == 0) {
            name = "Android MediaServer";
        }
        friendlyName = name;

        // Without a host this is an empty array, no tag is found and saveDescription skips the
        // write.
        byte[] file = readDescription();
        StringBuilder str = new StringBuilder(new String(file));

        int nameTagStartPos = str.indexOf("<friendlyName>");
        if (nameTagStartPos != -1) {
            nameTagStartPos += "<friendlyName>".length();
            int nameTagEndPos = str.indexOf("</friendlyName>", nameTagStartPos);

            // Only the first friendlyName element in the document is replaced.
            if (nameTagEndPos != -1) {
                str = str.replace(nameTagStartPos, nameTagEndPos, name);
            }
        }

        byte[] contents;
        try {
            contents = str.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            contents = str.toString().getBytes();
        }
        saveDescription(contents);
    }

    private static void saveDescription(byte[] content) {
        if (content != null && DmsManager.context != null) {
            com.torletro.dms.spark.util.FileUtil.writeFile(DmsManager.context.getActivity(), "DMS.xml", content);
        }
    }

    public static String getUdn() {
        return udn;
    }

    /**
     * Returns the UPnP device description XML document contents.
     */
    public static byte[] readDescription() {
        // The empty array doubles as the "no host" answer, which callers detect by its zero
        // length.
        byte[] data = new byte[0];
        if (DmsManager.context == null) {
            return data;
        }

        data = com.torletro.dms.spark.util.IoUtil.readBytes(com.torletro.dms.spark.util.FileUtil.getFile(context.getActivity(), "DMS.xml"));
        return data;
    }

    /**
     * Reads a file from the XML description folder.
     */
    public static byte[] readDescriptionFile(String filename) {
        // A leading slash is dropped, so "/DMS.xml" and "DMS.xml" both map to
        // "description/DMS.xml".
        final String prefix = "description/";
        final String path;
        if (filename.startsWith("/"))
            path = prefix.concat(filename.substring(1, filename.length()));
        else
            path = prefix.concat(filename);

        // The source is chosen by FileUtil.useAssets(): app assets, which need a host, or a plain
        // path; either way a missing file yields an empty array, never null.
        if (com.torletro.dms.spark.util.FileUtil.useAssets()) {
            if (DmsManager.context != null) {
                InputStream is = com.torletro.dms.spark.util.FileUtil.openAsset(DmsManager.context.getActivity(), path);

                if (is != null) {
                    return com.torletro.dms.spark.util.IoUtil.readBytes(is);
                }
            }
        } else {
            if (com.torletro.dms.spark.util.IoUtil.exists(path) == true) {
                return com.torletro.dms.spark.util.IoUtil.readBytes(path);
            }
        }
        return new byte[0];
    }

    /**
     * Ignored until the content directory service exists, so a request made before construction or
     * after stop() is lost.
     */
    public static void setAccessRequested(boolean require) {
        if (null == httpServer) {
            return;
        }
        httpServer.invokeAccessReq(require);
    }

    /**
     * Maps a subscriber's address to a device key through the callback; "" when no callback is
     * registered.
     */
    protected static String queryCallback(String subscriberAddr) {
        if (null == accessCallback) {
            return "";
        }

        return accessCallback.lookupMacAddress(subscriberAddr);
    }

    /**
     * Returns true if the device has a granted entry that has not expired yet;
     * an expired entry is dropped from the list.
     */
    protected static boolean isAccessGranted(String mac) {
        if (null == accessCallback) {
            return false;
        }
        AccessControl access = accessCallback;
        // A null or empty key is refused before the list is scanned.
        if (mac != null && mac.length() != 0) {
            AccessList list = access.accessList;
            AccessEntry entry = null;
            for (int i = 0; i < list.size(); ++i) {
                // The first case-insensitive match wins; later entries with the same name are not
                // checked.
                if (list.get(i).name.toLowerCase().equals(mac.toLowerCase())) {
                    entry = list.get(i);
                    break;
                }
            }
            if (entry == null) {
                return false;
            }
            // Strict less-than, so an entry whose expiry equals the current millisecond still
            // counts as granted.
            if (entry.expiry < System.currentTimeMillis()) {
                access.accessList.remove(entry);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Without a callback the request is dropped and the device stays ungranted.
     */
    protected static void allowAccess(String mac) {
        if (null == accessCallback) {
            return;
        }
        accessCallback.allowAddress(mac);
    }

    // Replies with 412 Precondition Failed.
    static void sendPreconditionFailed(com.torletro.dms.spark.upnp.event.SubscriptionRequest response) {
        com.torletro.dms.spark.upnp.event.SubscriptionResponse result = new com.torletro.dms.spark.upnp.event.SubscriptionResponse();
        result.statusCode = 412;
        // The reply carries no body, so the length is set to zero explicitly.
        result.setContentLength(0L);
        response.sendResponse(result);
    }

    /**
     * Returns "" once the content directory service is stopped or was never built.
     */
    public static String getLocalPlayToUri(String dest, String id) {
        if (null != httpServer) {
            return httpServer.getLocalPlayToUri(dest, id);
        }
        return "";
    }

    public static String getLocalAlbumArtUri(String dest, String id) {
        if (null != httpServer) {
            return httpServer.getLocalAlbumArtUri(dest, id);
        }
        return "";
    }
}
