/*
 * A Vector of access entries with lookup and removal by device name, ignoring letter case. Both
 * sides are lowercased before comparing, so "AA:BB" matches "aa:bb".
 */
package com.torletro.dms.server;

import java.util.Vector;

final class AccessList extends Vector<AccessEntry> {
    public AccessList() {
    }

    /**
     * A null name throws NullPointerException when it is lowercased.
     */
    public boolean containsDevice(String name) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i).name.toLowerCase().equals(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public void removeDevice(String name) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i).name.toLowerCase().equals(name.toLowerCase())) {
                super.remove(i);
            }
        }
    }
}
