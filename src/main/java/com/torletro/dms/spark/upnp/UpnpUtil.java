/*
 * Creates GENA subscription ids of the form "uuid:" followed by a random type-4 UUID.
 */
package com.torletro.dms.spark.upnp;

import java.util.UUID;

/**
 * UPnP identifiers.
 */
public final class UpnpUtil {

    /** A new GENA subscription id, "uuid:" followed by a random UUID. */
    public static String createSid() {
        return "uuid:" + UUID.randomUUID().toString();
    }
}
