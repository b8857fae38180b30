/*
 * Defines the player operations a client calls on a bound service, plus a Stub base class that the
 * service implementation extends. Stub attaches itself under DESCRIPTOR, and asInterface maps the
 * IBinder from a connection back to that same object through queryLocalInterface. Every call is
 * therefore a direct Java call with no parceling. RemoteException is declared on each method in
 * the IInterface style.
 */
package com.torletro.player;

import android.app.Notification;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls AudioPlayer makes on the bound MusicService. The service runs in the app's process,
 * so the binder is a local one and calls go straight to the service's Stub.
 */
public interface IServicePlayer extends IInterface {
    /**
     * Stub registers itself under this key and asInterface looks it up by the same key, so both
     * sides must use the same string.
     */
    String DESCRIPTOR = "com.torletro.player.IServicePlayer";

    void addListener(IServicePlayerListener listener) throws RemoteException;

    void removeListener(IServicePlayerListener listener) throws RemoteException;

    void setMuted(boolean muted) throws RemoteException;

    void startForeground(int id, Notification notification) throws RemoteException;

    void setLooping(boolean removeNotification) throws RemoteException;

    void setDataSource(Uri uri) throws RemoteException;

    void setSubtitlesEnabled(boolean enabled) throws RemoteException;

    void setFullscreen(boolean fullscreen) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    int getDuration() throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void seekTo(int milliSec) throws RemoteException;

    void setVolumeKeyframes(long[] msecs, float[] gains, float preamp) throws RemoteException;

    void setVolumeKeyframesLooped(long[] msecs, float[] gains, float preamp, boolean enableEqualizer)
            throws RemoteException;

    /** The service side: a local Binder that is itself the IServicePlayer. */
    abstract class Stub extends Binder implements IServicePlayer {
        public Stub() {
            // Registering this object for DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The IServicePlayer behind a binder from onServiceConnected, or null. */
        public static IServicePlayer asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // A proxy to another process has no local interface and yields null. So does a local
            // binder registered under another descriptor or one that is not an IServicePlayer.
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IServicePlayer ? (IServicePlayer) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asBinder and asInterface lead back to the same
            // object.
            return this;
        }
    }
}
