/*
 * A single shared object that binds to UploadService when it is created. It sends the service
 * resume, pause and cancel commands, and it is an Observable that passes upload progress to
 * observers. Each command first calls waitForService, which polls for the binding for about three
 * seconds. Futures are kept in one list per mode; notifyUpdate clears that list when a mode
 * finishes, and holds back events while busyCount is above zero.
 */
package com.torletro.spark.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torletro.spark.upload.UploadJob.UploadMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadManager extends Observable {

  private final int retryLimit = 2;

  protected Context appContext = null;
  /**
   * Public cached pool; cancelUploads runs its work here so the caller never blocks on the
   * service.
   */
  public ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * Raised by each UploadFilesCallable while it queues files; notifyUpdate sends no event while
   * this is non-zero.
   */
  AtomicInteger busyCount = new AtomicInteger(0);
  private ArrayList<Future<Void>> manualFutures;
  private ArrayList<Future<Void>> autoFutures;
 
  /**
   * Null until onServiceConnected and again after a disconnect; waitForService polls it.
   */
  public UploadService service = null;
  private ServiceConnection connection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder bindNode) {
          Log.v(LOG_TAG, "[Service]: onServiceConnected");
          // Casting to LocalBinder assumes an in-process binding to UploadService.
          service = ((UploadService.LocalBinder) bindNode).service;
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
          service = null;
      }
  };
  
  public final class UploadEvent {

      public UploadMode type;
      public boolean finished;
      public int uploaded;
      public int total;
      public int failed;
      public float progress;
      public Exception error;
      
      private UploadEvent(UploadMode type,
          boolean finished, int uploaded, int total, int failed, float progress, Exception error) {
          this.type = type;
          this.finished = finished;
          this.uploaded = uploaded;
          this.total = total;
          this.failed = failed;
          this.progress = progress;
          this.error = error;
      }
  }

  private static UploadManager instance = null;
  private static String LOG_TAG = "e";

  /**
   * Binds through the application context with BIND_AUTO_CREATE, which starts the service if
   * needed. service is always null here, so binding always happens.
   */
  private UploadManager(Context context) {
      
      manualFutures = new ArrayList<Future<Void>>();
      autoFutures = new ArrayList<Future<Void>>();

      this.appContext = context.getApplicationContext();
      
      if (service == null) {
        Log.w(LOG_TAG, "upload service is null");
        appContext.bindService(new Intent(appContext, UploadService.class), connection, Context.BIND_AUTO_CREATE);
      }
  }

  /**
   * Synchronized, so concurrent first calls create only one instance; the context of the first
   * call is the one kept.
   */
  public static synchronized UploadManager getInstance(Context context) {
      if (instance == null) {
          instance = new UploadManager(context);
      }
      return instance;
  }
  
  /**
   * Returns the live list rather than a copy, so clearing it changes the manager's state; a mode
   * other than MANUAL or AUTO gives null.
   */
  public final ArrayList<Future<Void>> getFutures(UploadMode mode) {
      switch (mode) {
          case MANUAL:
              return manualFutures;
          case AUTO:
              return autoFutures;
      }
      return null;
  }

  /**
   * Calls service.resumeUploads for the given mode, or for both MANUAL and AUTO when mode is null;
   * does nothing if the service is still unbound after waitForService.
   */
  public final void resumeUploads(UploadMode mode) {
    if(!waitForService()) {
      return;
    }
    if(mode == null) {
      service.resumeUploads(UploadMode.MANUAL);
      service.resumeUploads(UploadMode.AUTO);
    }
    else {
      service.resumeUploads(mode);
    }
  }
  
  /**
   * Calls service.pauseUploads for the given mode, or for both modes when mode is null; returns
   * quietly if the service never binds.
   */
  public final void pauseUploads(UploadMode mode) {
    if(!waitForService()) {
      return;
    }
    if(mode == null) {
      service.pauseUploads(UploadMode.MANUAL);
      service.pauseUploads(UploadMode.AUTO);
    }
    else {
      service.pauseUploads(mode);
    }
  }

  /**
   * Returns at once. On the executor it waits for the service, cancels each future with
   * interruption, clears the list and then asks the service to cancel that mode. If the service
   * never binds, nothing is cancelled.
   */
  public final void cancelUploads(final UploadMode mode) {
      executor.execute(new Runnable() {
          @Override
          public final void run() {
            if(!waitForService()) {
              return;
            }
              ArrayList<Future<Void>> futures = getFutures(mode);
              if (futures != null) {
                  for (Iterator<Future<Void>> itor = futures.listIterator(); itor.hasNext();) {
                      itor.next().cancel(true);
                  }
                  futures.clear();
              }
              service.cancelAllUploads(mode);
          }
      });
  }
  
  /**
   * Sleeps one second at a time and gives up after the third sleep, because current reaches 3,
   * which is more than 2. It returns false on timeout or interrupt, and true as soon as service is
   * non-null.
   */
  final boolean waitForService(){
    int retryLimit = 2;   
    int current = 0;
    while(service == null) {
      Log.w(LOG_TAG, "wait service to start up");
      try {
        Thread.sleep(1000); 
        current++;   
       if(current>retryLimit) {
         Log.e(LOG_TAG, "Service not prepare well: todo -> error handle"); // TODO: error handle
         return false;
       }
      } catch (InterruptedException e) {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }
  
  /**
   * setChanged runs on every call, but observers are notified only when busyCount is zero. A
   * finished update still clears the mode's futures even when its event is held back.
   */
  protected final void notifyUpdate(UploadMode mode,
      boolean finished, int uploaded, int total, int failed, float progress, Exception error) {
      setChanged();
      if (busyCount.get() == 0) {
          notifyObservers(new UploadEvent(mode, finished, uploaded, total, failed, progress, error));
      }
      if (finished) {
          ArrayList<Future<Void>> futures = getFutures(mode);
          if (futures != null) {
              futures.clear();
          }
      }
  }
}
