/*
 * Keeps the renderer's device description and its playback state in static fields shared by the
 * whole process. The constructor either reuses DMR.xml from app storage, taking the UDN from it,
 * or builds a new one from the bundled template with a random UUID and the friendly name and saves
 * it. It then creates the three services. Each setter stores its value and forwards it to
 * AvTransportService or RenderingControlService, so a DmrEngine must be built before any setter is
 * called. reset stops those services and clears the description state.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.util.FileUtil;
import com.torletro.dms.spark.upnp.event.SubscriptionResponse;
import com.torletro.dms.spark.upnp.event.SubscriptionRequest;
import com.torletro.upnp.util.DebugLog;
import com.torletro.dms.spark.util.IoUtil;
import com.torletro.jsbridge.WebViewBridge;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class DmrEngine {
    static AvTransportService avTransport;
    static ConnectionManagerService connectionManager;
    static RenderingControlService renderingControl;

    /**
     * File access needs the host's activity: with no host, readDescription returns an empty array
     * and saveDescription writes nothing.
     */
    private static WebViewBridge host = null;

    private static String rootUrl = "";
    /**
     * The only per-instance field; everything else here is static.
     */
    public boolean running = false;
    private static String udn = "";
    private static String friendlyName = "";
    private static String playState = "NO_MEDIA_PRESENT";
    private static String playStatus = "OK";
    private static String playStatusDetail = "OK";
    private static String playMode = "NORMAL";
    private static int playSpeed = 1;
    private static int duration = 0;
    private static int position = 0;
    private static int volume = 0;
    private static boolean mute = false;

    public DmrEngine(String friendlyName, WebViewBridge host) {
        DmrEngine.friendlyName = friendlyName;
        DmrEngine.host = host;

        String description = "";
        byte[] dmrXml;

        // Reuse the saved description if present, otherwise build one from the bundled template
        if ((host != null) && (FileUtil.fileExists(host.getActivity(), "DMR.xml")) && (dmrXml = readDescription()).length > 0) {
            // dmrXml was filled by the readDescription call in the condition, which runs only
            // after the file check passed.
            description = new String(dmrXml);

            StringBuilder stringBuilder = new StringBuilder(description);
            // Adding 5 skips the "<UDN>" tag, so for "<UDN>uuid:abc</UDN>" the substring is
            // "uuid:abc"; an empty element leaves udn as "".
            int start = stringBuilder.indexOf("<UDN>");
            if (start != -1) {
                start += 5;
                int end = stringBuilder.indexOf("</UDN>", start);
                if (start != end)
                    udn = stringBuilder.substring(start, end);
            }
            // Re-reads the saved file and rewrites its friendlyName element; a null or empty name
            // becomes "Android DMR".
            setFriendlyName(friendlyName);
        } else {
            // A new UUID is made whenever no saved description is found, so the device keeps the
            // same UDN across runs only through the saved DMR.xml.
            udn = "uuid:" + java.util.UUID.randomUUID().toString();
            dmrXml = readDescriptionResource("DMR.xml");
            if ((dmrXml != null) && (dmrXml.length != 0)) {
                description = new String(dmrXml);
                StringBuilder stringBuilder = new StringBuilder(description);

                if (udn != "") {
                    int start = stringBuilder.indexOf("<UDN>");
                    if (start != -1) {
                        start += 5;
                        int end = stringBuilder.indexOf("</UDN>", start);
                        // The UDN is written only when the template's element is empty, that is,
                        // when the closing tag sits right at start.
                        if ((end != -1) && (end == start)) {
                            stringBuilder.replace(start, end, udn);
                        }
                    }
                }

                if (friendlyName != "") {
                    int start = stringBuilder.indexOf("<friendlyName>");
                    if (start != -1) {
                        // 14 is the length of "<friendlyName>"; unlike the UDN, any text already
                        // in the element is replaced.
                        start += 14;
                        int end = stringBuilder.indexOf("</friendlyName>", start);
                        if ((end != -1) && (end >= start)) {
                            stringBuilder.replace(start, end, friendlyName);
                        }
                    }
                }

                byte[] result;
                try {
                    result = stringBuilder.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    result = stringBuilder.toString().getBytes();
                }

                // Persists the built description; if the template could not be read, nothing is
                // saved and no UDN is written into any file.
                saveDescription(result);
            }
        }

        // The services are created last and get this engine; creating another DmrEngine replaces
        // the static references.
        DmrEngine.avTransport = new AvTransportService(host, this);
        DmrEngine.connectionManager = new ConnectionManagerService(host, this);
        DmrEngine.renderingControl = new RenderingControlService(host, this);
    }

    /**
     * Stops and drops all three services, then clears the description fields; setters that forward
     * to a service need a new DmrEngine after this.
     */
    public static void reset() {
        rootUrl = "";
        host = null;
        if (avTransport != null) {
            avTransport.stop();
            avTransport = null;
        }
        if (connectionManager != null) {
            connectionManager.stop();
            connectionManager = null;
        }
        if (renderingControl != null) {
            renderingControl.stop();
            renderingControl = null;
        }
        udn = "";
        friendlyName = "";
    }

    public static void setRootUrl(String addr, String port) {
        rootUrl = "";
        if (addr == "")
            return;
        rootUrl = rootUrl.concat(addr);
        if (port != "")
            rootUrl = rootUrl.concat(":").concat(port);
        else
            rootUrl = rootUrl.concat(":").concat("80");

        rootUrl = rootUrl.concat("/");
        DebugLog.info("DMREngine", "[setRootURL] DMR Location: http://".concat(rootUrl));
    }

    public static void setFriendlyName(String name) {
        if ((name == null) || (name.length() == 0))
            name = "Android DMR";
        friendlyName = name;

        String description = "";

        // With no host the bytes are empty, so no tag is found and saveDescription returns without
        // writing.
        byte[] dmrXml = readDescription();
        description = new String(dmrXml);
        StringBuilder stringBuilder = new StringBuilder(description);

        int start = stringBuilder.indexOf("<friendlyName>");
        if (start != -1) {
            start += 14;
            int end = stringBuilder.indexOf("</friendlyName>", start);
            if (end != -1) {
                stringBuilder.replace(start, end, name);
            }
        }

        byte[] result;
        try {
            result = stringBuilder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = stringBuilder.toString().getBytes();
        }
        saveDescription(result);
    }

    private static void saveDescription(byte[] description) {
        if ((description == null) || (host == null)) {
            return;
        }
        FileUtil.writeFile(DmrEngine.host.getActivity(),"DMR.xml", description);
    }

    public static String getUdn() {
        return udn;
    }

    /**
     * Only the exact string "/" counts as the root path.
     */
    public static boolean isRootPath(String file) {
        if (file.equals("/"))
            return true;
        return false;
    }

    /**
     * Returns an empty array instead of null when there is no host, so callers can check length.
     */
    public static byte[] readDescription() {
        if (host == null) {
            return new byte[0];
        } else {
            return IoUtil.readBytes(FileUtil.getFile(host.getActivity(), "DMR.xml"));
        }
    }

    public static byte[] readDescriptionResource(String file) {
        // Drops one leading slash and adds the "description/" prefix, so "/DMR.xml" and "DMR.xml"
        // both become "description/DMR.xml", which is then read from app assets or the file system
        // as FileUtil.useAssets() selects.
        String serviceFilePath = "description/".concat(file.startsWith("/") ? file.substring(1, file.length()) : file);

        if (FileUtil.useAssets()) {
            if (host != null) {
                InputStream inputStream = FileUtil.openAsset(host.getActivity(), serviceFilePath);
                if (inputStream != null) {
                    return IoUtil.readBytes(inputStream);
                }
            }
        } else if (IoUtil.exists(serviceFilePath)) {
            return IoUtil.readBytes(serviceFilePath);
        }

        // An empty array means the resource was not found or could not be opened.
        return new byte[0];
    }

    /**
     * Replies 412 Precondition Failed with an empty body, sending it through the
     * SubscriptionRequest passed in.
     */
    static void sendPreconditionFailed(SubscriptionRequest response) {
        SubscriptionResponse responseMessage = new SubscriptionResponse();
        responseMessage.statusCode = 412;
        responseMessage.setContentLength(0L);
        response.sendResponse(responseMessage);
    }

    public static void setPlayState(String state) {
        // Like every setter below, it stores the value and then pushes it to a service, which must
        // already exist.
        playState = state;
        avTransport.updatePlaytState(state);
    }

    public static void setPlayStatus(String status) {
        playStatus = status;
        avTransport.updatePlaytStatus(status);
    }

    public static void setPlayStatusDetail(String status) {
        playStatusDetail = status;

        // Status names are matched without regard to case and mapped to numeric detail codes:
        // "decode_error" gives "948", Access_Denied and File_Not_Found share "950", and any name
        // not listed gives "1".
        if (status.equalsIgnoreCase("OK"))
            avTransport.updatePlayStatusDetail("0");
        else if (status.equalsIgnoreCase("Decode_Error"))
            avTransport.updatePlayStatusDetail("948");
        else if (status.equalsIgnoreCase("Unsupported_File_Format"))
            avTransport.updatePlayStatusDetail("951");
        else if (status.equalsIgnoreCase("Connection_Timeout"))
            avTransport.updatePlayStatusDetail("949");
        else if (status.equalsIgnoreCase("Access_Denied"))
            avTransport.updatePlayStatusDetail("950");
        else if (status.equalsIgnoreCase("File_Not_Found"))
            avTransport.updatePlayStatusDetail("950");
        else if (status.equalsIgnoreCase("Wifi_Disabled"))
            avTransport.updatePlayStatusDetail("946");
        else if (status.equalsIgnoreCase("DMS_Disconnected"))
            avTransport.updatePlayStatusDetail("918");
        else
            avTransport.updatePlayStatusDetail("1");
    }

    public static void setPlayMode(String mode) {
        playMode = mode;
        avTransport.updatePlayMode(mode);
    }

    public static void setPlaySpeed(int speed) {
        playSpeed = speed;
        avTransport.updatePlaySpeed(speed);
    }

    public static void setDuration(int time) {
        duration = time;
        // The duration is stored in milliseconds and divided by 1000 before formatting, so 90500
        // becomes 90 seconds and the fraction is dropped.
        avTransport.updateDuration(FileUtil.formatDuration(time / 1000));
    }

    public static void setPosition(int pos) {
        position = pos;
        // Same millisecond-to-whole-second conversion as setDuration.
        avTransport.updatePosition(FileUtil.formatDuration(pos / 1000));
    }

    public static void setVolume(int vol) {
        volume = vol;
        renderingControl.updateVolume(vol);
    }

    public static void setMute(boolean enable) {
        mute = enable;
        renderingControl.updateMute(enable);
    }

    public static String getPlayState() {
        return playState;
    }

    public static String getPlayStatus() {
        return playStatus;
    }

    public static String getPlayStatusDetail() {
        return playStatusDetail;
    }

    public static String getPlayMode() {
        return playMode;
    }

    public static int getPlaySpeed() {
        return playSpeed;
    }

    public static int getDuration(){
        return duration;
    }

    public static int getPosition() {
        return position;
    }

    public static int getVolume() {
        return volume;
    }

    public static boolean isMute() {
        return mute;
    }

    /**
     * True only when a duration is known (above 0) and pos lies between 0 and duration inclusive,
     * in the same milliseconds setDuration stores; before any duration is set, this is false for
     * every pos.
     */
    public static boolean isWithinDuration (int pos) {
        if (duration > 0 && pos >= 0 && pos <= duration) {
            return true;
        }
        return false;
    }

}
