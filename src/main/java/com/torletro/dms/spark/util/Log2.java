package com.torletro.dms.spark.util;

import com.torletro.upnp.util.DebugLog;

/**
 * The media server's name for the shared UPnP debug log; it adds nothing to DebugLog.
 */
public final class Log2 extends DebugLog {
}
