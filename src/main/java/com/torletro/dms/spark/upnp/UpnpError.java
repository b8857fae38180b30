/*
 * Gives the standard description text for a UPnP control error code, so that an error can be
 * reported by its code alone.
 */
package com.torletro.dms.spark.upnp;

/**
 * Descriptions of the standard UPnP control error codes.
 */
public final class UpnpError {

    public static String getDescription(int code) {
        switch (code) {
            case 401: return "Invalid Action";
            case 402: return "Invalid Args";
            case 404: return "Invalid Var";
            case 501: return "Action Failed";
            case 600: return "Argument Value Invalid";
            case 601: return "Argument Value Out of Range";
            case 602: return "Optional Action Not Implemented";
            case 603: return "Out of Memory";
            case 604: return "Human Intervention Required";
            case 605: return "String Argument Too Long";
            case 606: return "Action not authorized";
            // Any code not listed, e.g. 701, gives "Unknown error".
            default: return "Unknown error";
        }
    }
}
