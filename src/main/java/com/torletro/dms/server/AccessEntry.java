/*
 * Holds one device name and the millisecond time after which its access lapses.
 */
package com.torletro.dms.server;

final class AccessEntry {
    String name = "";
    long   expiry = 0;

    public AccessEntry(String name, long expiry) {
        this.name = name;
        this.expiry = expiry;
    }
}
