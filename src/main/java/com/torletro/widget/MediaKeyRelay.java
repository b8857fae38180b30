/*
 * Routes hardware media keys to a play/pause, previous or next callback on a JsBridge listener; a
 * set listener wins, otherwise the provider's current controller is asked on each key.
 */
package com.torletro.widget;

import android.view.KeyEvent;

import com.torletro.jsbridge.JsBridge;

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

    public MediaKeyRelay(ControllerProvider provider) {
        controllerProvider = provider;
    }

    /**
     * Hands a media key to the listener, or else to the provider's current controller. Returns
     * true when the key was a media key and someone took it.
     */
    public boolean onDispatchKeyEvent(int keyCode) {
        // listener is read on each call, so setting it to null falls back to the provider.
        MediaKeyListener target = listener;
        if (target == null && controllerProvider != null) {
            target = controllerProvider.getCurrentController();
        }
        if (target == null) {
            return false;
        }
        // Play, pause, play/pause and the headset hook all map to the one toggle callback.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                target.onMediaKeyPlayPause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                target.onMediaKeyPrevious();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                target.onMediaKeyNext();
                return true;
            // Other keys return false even with a target, so the caller can handle them.
            default:
                return false;
        }
    }

}
