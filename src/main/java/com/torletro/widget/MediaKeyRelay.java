package com.torletro.widget;

import com.torletro.bridge.JsBridge;

/**
 * Holds the current media-key listener and the provider that supplies the active controller.
 */
public final class MediaKeyRelay {

    public interface MediaKeyListener extends JsBridge {
        public abstract void onMediaKeyPlayPause();
        public abstract void onMediaKeyPrevious();
        public abstract void onMediaKeyNext();
    }

    public interface ControllerProvider extends JsBridge {
        public abstract MediaKeyListener getCurrentController();
    }

    public MediaKeyListener listener = null;
    public ControllerProvider controllerProvider = null;

    /**
     * The listener is left null. Only the provider is set here.
     */
    public MediaKeyRelay(ControllerProvider provider) {
        controllerProvider = provider;
    }

}
