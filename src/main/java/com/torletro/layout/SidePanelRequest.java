/*
 * Non-instantiable holder for the Listener a page calls to open the side panel.
 */
package com.torletro.layout;

/**
 * Holds the callback through which a page asks for the side panel.
 */
public final class SidePanelRequest {
    private SidePanelRequest() {
    }

    public interface Listener {
        void onRequest();
    }
}
