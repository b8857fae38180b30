/*
 * Builds DLNA protocolInfo strings of the form http-get:*:mime:flags, adding a DLNA.ORG_PN profile
 * only when the MIME type is in a fixed case-insensitive table; the OP and CI flags are constant.
 */
package com.torletro.util;

import java.util.HashMap;
import java.util.Locale;

public final class DlnaUtil {
    /**
     * Keys must be lowercase, since lookupProfile lowercases the query with Locale.US before
     * reading.
     */
    private static final HashMap<String, String> MIME_TO_DLNA_PROFILE;

    static {
        MIME_TO_DLNA_PROFILE = new HashMap<String, String>();
        MIME_TO_DLNA_PROFILE.put("audio/l16", "LPCM");
        MIME_TO_DLNA_PROFILE.put("audio/mpeg", "MP3");
        MIME_TO_DLNA_PROFILE.put("audio/3gpp", "AAC_ISO");
        MIME_TO_DLNA_PROFILE.put("audio/x-ms-wma", "WMAFULL");
        MIME_TO_DLNA_PROFILE.put("image/jpeg", "JPEG_MED");
        MIME_TO_DLNA_PROFILE.put("image/png", "PNG_LRG");
        MIME_TO_DLNA_PROFILE.put("video/mpeg", "MPEG_PS_NTSC");
        MIME_TO_DLNA_PROFILE.put("video/mp4", "AVC_MP4_MP_SD_AAC_MULT5");
        MIME_TO_DLNA_PROFILE.put("video/x-ms-wmv", "WMVHIGH_FULL");
    }
    
    /**
     * Build the protocol information using a mime type.
     * 
     * @param mimeType The mime type of file.
     * @return the string of protocol info.
     */
    public static String buildProtocolInfo(String mimeType) {
        
        StringBuilder resultBuf = new StringBuilder(64)
                .append("http-get:*:")
                .append(mimeType)
                .append(":");
        
        String protocolInfo = lookupProfile(mimeType);
        
        StringBuilder protocolInfoBuf = new StringBuilder(64);
        
        // Example: image/JPEG yields
        // http-get:*:image/JPEG:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_CI=0, keeping the
        // caller's casing; an unknown type just omits the PN part.
        if (null != protocolInfo) {
            protocolInfoBuf.append("DLNA.ORG_PN=")
                .append(protocolInfo)
                .append(";");
        }
        
        protocolInfoBuf.append("DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        
        String additioalInfo = protocolInfoBuf.toString();
        
        resultBuf.append(additioalInfo);
        
        return resultBuf.toString();
    }

    private static String lookupProfile(String mimeType) {
        String profile = null;

        // A null mimeType throws inside the try and yields null, so buildProtocolInfo writes the
        // text null with no profile.
        try {
            profile = MIME_TO_DLNA_PROFILE
                    .get(mimeType.toLowerCase(Locale.US));
        } catch (NullPointerException npe) {
            
        }
        return profile;
    }
}
