/*
 * Declares the callbacks through which a player service reports playback events. It also gives a
 * listener stub that is its own binder, so a listener can go wherever an IBinder is needed. Unlike
 * IServicePlayer, it offers no asInterface, and its descriptor is private to the stub.
 */
package com.torletro.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events MusicService sends to AudioPlayer (local binder).
 */
public interface IServicePlayerListener extends IInterface {
    void onCompletion() throws RemoteException;

    void onPrepared() throws RemoteException;

    void onStarted() throws RemoteException;

    void onMessage(String message) throws RemoteException;

    boolean onInfo(int what, int extra) throws RemoteException;

    boolean onError(int what, int extra) throws RemoteException;

    void onProgress(int percent) throws RemoteException;

    /** The listener side: a local Binder that is itself the listener. */
    abstract class ServicePlayerListenerStub extends Binder implements IServicePlayerListener {
        private static final String DESCRIPTOR = "com.torletro.player.IServicePlayerListener";

        public ServicePlayerListenerStub() {
            // attachInterface makes queryLocalInterface with this descriptor return this object
            // itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
