package com.torletro.spark.bucket;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.torletro.util.ReflectiveLog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Registers ContentObservers for media changes; their callbacks run on a dedicated Looper thread.
 * @see android.database.ContentObserver#onChange
 */
public class MediaObserverRegistry {
    private static final String TAG = "d";
    private static MediaObserverRegistry instance;

    private Context appContext;
    private Handler handler;
    private Thread looperThread;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private ArrayList<ContentObserver> observers = null;

    /**
     * The handler is assigned on the looper thread; construction waits until it has been
     * assigned, so observers always get the looper thread's handler.
     */
    private MediaObserverRegistry(Context context) {
        super();
        this.appContext = context;
        this.observers = new ArrayList<>();

        looperThread = new Thread(TAG + ": Looper") {
            @Override
            public void run() {
                Looper.prepare();
                handler = new Handler();
                handlerReady.countDown();
                Looper.loop();
            }
        };
        looperThread.start();
        boolean interrupted = false;
        while (true) {
            try {
                handlerReady.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates the shared instance if it does not exist yet.
     * @param context Context used to reach the ContentResolver
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new MediaObserverRegistry(context);
        }
    }

    /**
     * Unregisters all observers and stops the looper thread.
     */
    public static void release() {
        MediaObserverRegistry instance = MediaObserverRegistry.instance;
        for (int i = 0; i < instance.observers.size(); i++) {
            ContentObserver observer = instance.observers.get(i);
            instance.appContext.getContentResolver().unregisterContentObserver(observer);
        }
        instance.looperThread.interrupt();
        instance.handler.getLooper().quit();
        MediaObserverRegistry.instance = null;
    }

    /**
     * Get the shared instance of this object, or null if it hasn't been initialized.
     * @return Shared instance of this object
     */
    public static MediaObserverRegistry getInstance() {
        if (instance == null) {
            ReflectiveLog.logWithLevel("e", TAG, "MVPContentObserver hasn't been initialized.");
        }
        return instance;
    }

    public final void registerAudioObserver(ChangeListener listener) {
        registerObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, listener);
    }

    public final void registerVideoObserver(ChangeListener listener) {
        registerObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, listener);
    }

    public final void registerImageObserver(ChangeListener listener) {
        registerObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, listener);
    }

    /**
     * Observes targetUri and its descendants; the observer is kept so release can unregister it.
     */
    public final void registerObserver(Uri targetUri, final ChangeListener listener) {
        ContentObserver observer = new ContentObserver(handler) {
            Uri uri = targetUri;

            @Override
            public void onChange(boolean selfChange) {
                listener.onChange();
            }
        };
        appContext.getContentResolver().registerContentObserver(targetUri, true, observer);
        observers.add(observer);
    }
}
