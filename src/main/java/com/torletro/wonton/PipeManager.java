/*
 * Lets JavaScript pages exchange messages through numbered pipes. bind registers this manager's
 * WebView bridge under a fresh random id in a map shared by all managers. write looks an id up and
 * calls this manager's named JavaScript callback on the bridge found, passing the id and the data.
 * Writes run one at a time on a single-thread executor, so one manager delivers them in call
 * order. release stops the executor and removes every id this manager bound.
 */
package com.torletro.wonton;

import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PipeManager implements JsBridge {
    protected final static HashMap<Integer, WebViewBridge> pipes = new HashMap<Integer, WebViewBridge>();
    protected final static Object lock = new Object();
    /**
     * Shared by all instances and seeded with the current time; nextInt(Integer.MAX_VALUE) gives
     * ids from 0 to 2147483646.
     */
    protected final static Random rand = new Random(new Date().getTime());

    protected String callbackName = null;
    protected WebViewBridge callback = null; // handle JS callbacks from Java

    private int pipeId = -1;
    private final ArrayList<Integer> boundIds = new ArrayList<Integer>(); // guarded by lock
    private ExecutorService executor = null;

    public PipeManager(WebViewBridge bridge)
    {
        callback = bridge;
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void release()
    {
        // shutdownNow drops queued writes and interrupts one in progress. Later write calls then
        // throw RejectedExecutionException from the executor.
        executor.shutdownNow();
        callback = null;
        synchronized (lock) {
            for (Integer p : boundIds) {
                pipes.remove(p);
            }
            boundIds.clear();
        }
        unbind(String.valueOf(pipeId));
    }

    @JavascriptInterface
    public String bind()
    {
        String uid;
        synchronized (lock) {
            // Redraws until the id is free, so a new pipe never replaces another manager's entry.
            do {
                pipeId = rand.nextInt(Integer.MAX_VALUE);
            } while (pipes.containsKey(pipeId));

            // Binding again overwrites pipeId; every id is also kept in boundIds so release()
            // unbinds them all.
            pipes.put(pipeId, callback);
            boundIds.add(pipeId);
            uid = String.valueOf(pipeId);
        }

        return uid;
    }

    @JavascriptInterface
    public static void unbind(String id)
    {
        synchronized (lock) {
            // A non-numeric id throws NumberFormatException to the caller; removing an id that is
            // not bound does nothing.
            int pid = Integer.parseInt(id);
            pipes.remove(Integer.valueOf(pid));
        }
    }

    @JavascriptInterface
    public void setOnNitifyCallback(String script)
    {
        callbackName = script;
    }

    @JavascriptInterface
    public void write(final String id /* pid */, final String data)
    {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The worker thread is renamed while it serves a pipe and set back to Idle
                // afterwards, including when the id fails to parse.
                Thread.currentThread().setName("PipeManager: " + id);
                int pid;
                try {
                    pid = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    Thread.currentThread().setName("PipeManager: Idle");
                    return;
                }
                WebViewBridge bridge = null;

                synchronized (lock) {
                    bridge = pipes.get(pid);
                }

                // Nothing is sent when the id is not bound or no callback name was set. The
                // callback name used is this manager's, even when the bridge belongs to another
                // manager.
                if (null != bridge && null != callbackName) {
                    bridge.CallJSFunction(callbackName, new String[]{String.valueOf(pid), data});
                }
                Thread.currentThread().setName("PipeManager: Idle");
            }
        };

        executor.execute(task);
    }
}
