/*
 * A Robolectric shadow of WebView that evaluates the page's JavaScript with Rhino and records
 * every script the host runs. Each view queues its script work on one daemon thread of its own;
 * the static PENDING count spans all views, so settle knows when every script thread is quiet.
 * Results, onPageFinished and timer ticks go through the main looper, so tests settle before they
 * read. The global scope is built lazily on the script thread and dropped on each asset load; the
 * map of registered interfaces is bound again into every new scope.
 */
package com.torletro.launch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView of the host (robolectric.properties): runs the page's script with Rhino, as a device's
 * WebView would, and keeps every script the host runs on its page, in order. A page from
 * file:///android_asset is loaded by evaluating its script bodies, then the WebViewClient hears
 * onPageFinished. Scripts run on a thread of their own (the JS-interface calls come from it, as on a
 * device); {@link #settle} runs the main looper between its turns until both are quiet.
 */
@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
    /**
     * Raised when a task is queued and lowered when it ends, even if it threw.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();
    /**
     * The non-greedy match across lines takes each script body on its own; a tag with attributes,
     * such as <script src=...>, does not match.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);

    /**
     * Only evaluateJavascript adds here; javascript: URLs are run but not recorded.
     */
    public final List<String> scripts = new ArrayList<>();
    @RealObject private WebView realView;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created on the first task; once destroy has shut it down, new tasks are dropped.
     */
    private ExecutorService thread;
    /**
     * Nulled by each asset load, so the next scope() builds a fresh window; timers compare against
     * it to drop ticks from an earlier page.
     */
    private Scriptable scope;
    /**
     * Ids start at 1 and are never reused.
     */
    private int timers;
    private final List<Integer> liveTimers = new ArrayList<>();
    /**
     * The main thread writes this map while the script thread iterates it; LinkedHashMap keeps the
     * order in which objects were registered.
     */
    private final Map<String, Object> interfaces = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Idles the main looper and every page's script thread until neither has work (at most 10 s). */
    public static void settle() {
        long until = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper();
            // Both must be quiet at one check, because a script may post to the main looper and a
            // main-looper message may queue a script.
            if (PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                // A short sleep gives the script thread time to run.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < until);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The parent keeps the shadow's record of the URL.
        super.loadUrl(url);
        String asset = "file:///android_asset/";
        if (url == null) {
            return;
        } else if (url.startsWith("javascript:")) {
            // Runs without a callback, so the script's result is dropped.
            run(url.substring("javascript:".length()), null);
        } else if (url.startsWith(asset)) {
            run(() -> {
                // Cleared inside the task, so it happens in order after the scripts already queued
                // for the old page.
                scope = null;
                Context cx = Context.getCurrentContext();
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(asset.length()))) {
                    Matcher m = SCRIPT.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        // Bodies run in document order in one scope; one that throws stops the
                        // rest, and onPageFinished is skipped.
                        cx.evaluateString(scope(), m.group(1), url, 1, null);
                    }
                }
                // Posted after every body has run, so the client hears about the load on the main
                // thread.
                main.post(() -> {
                    WebViewClient client = getWebViewClient();
                    if (client != null) {
                        client.onPageFinished(realView, url);
                    }
                });
                return null;
            });
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded on the caller's thread before the script runs, so scripts() lists it at once.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
        run(script, callback);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // Kept so that every later page's scope gets the object too.
        interfaces.put(name, object);
        // Also bound into the current scope, in a task queued behind the earlier ones.
        run(() -> {
            ScriptableObject.putProperty(scope(), name, bridge(object));
            return null;
        });
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        // Only later scopes lose the object; the current page keeps its binding until the next
        // load.
        interfaces.remove(name);
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        if (thread != null) {
            // Tasks already queued still finish; run() drops any new ones.
            thread.shutdown();
        }
    }

    private void run(String script, ValueCallback<String> callback) {
        run(() -> {
            Context cx = Context.getCurrentContext();
            Object result = cx.evaluateString(scope(), script, "script", 1, null);
            if (callback != null) {
                // Undefined becomes "null"; any other value goes through JSON.stringify, so 1+1
                // gives "2" and 'a' gives "\"a\"".
                String json = result instanceof Undefined ? "null"
                        : String.valueOf(NativeJSON.stringify(cx, scope, result, null, null));
                main.post(() -> callback.onReceiveValue(json));
            }
            return null;
        });
    }

    private interface Task {
        Object run() throws Exception;
    }

    /**
     * Synchronized so that calls from the main thread and the script thread create only one
     * executor.
     */
    private synchronized void run(Task task) {
        if (thread == null) {
            // One thread runs tasks one at a time, in the order they were queued; as a daemon, it
            // does not keep the JVM alive.
            thread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "JavaBridge");
                t.setDaemon(true);
                return t;
            });
        }
        if (thread.isShutdown()) {
            return;
        }
        // Counted before execute, so settle never sees zero between queuing and start.
        PENDING.incrementAndGet();
        thread.execute(() -> {
            Context cx = Context.enter();
            try {
                // Level -1 makes Rhino interpret scripts rather than compile them.
                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_ES6);
                // Java strings and numbers returned to scripts become JS primitives, so typeof
                // gives "string" or "number".
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                task.run();
            } catch (RhinoException e) {
                // Script errors are printed and not rethrown, so a test learns of them only from
                // the results it checks.
                System.out.println("page script: " + e.details() + " (" + e.sourceName() + ":" + e.lineNumber() + ")");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Context.exit();
                PENDING.decrementAndGet();
            }
        });
    }

    /** The page's global scope (window), made on first use after each page load. */
    private Scriptable scope() {
        // Built on the script thread, so it must be called from inside a task.
        if (scope != null) {
            return scope;
        }
        Context cx = Context.getCurrentContext();
        scope = cx.initStandardObjects();
        // The global object is also reachable as window, so window.x and x are the same.
        ScriptableObject.putProperty(scope, "window", scope);
        NativeObject console = new NativeObject();
        console.put("log", console, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                // Only the first argument is printed.
                System.out.println("console: " + (args.length > 0 ? Context.toString(args[0]) : ""));
                return Undefined.instance;
            }
        });
        ScriptableObject.putProperty(scope, "console", console);
        ScriptableObject.putProperty(scope, "setTimeout", timer(false));
        ScriptableObject.putProperty(scope, "setInterval", timer(true));
        BaseFunction clear = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                synchronized (liveTimers) {
                    // The cast picks remove(Object) and not remove(index); a missing argument
                    // gives 0, which no timer ever has.
                    liveTimers.remove((Integer) (int) Context.toNumber(args.length > 0 ? args[0] : 0));
                }
                return Undefined.instance;
            }
        };
        // One function clears both kinds, since both draw ids from one counter.
        ScriptableObject.putProperty(scope, "clearTimeout", clear);
        ScriptableObject.putProperty(scope, "clearInterval", clear);
        synchronized (interfaces) {
            for (Map.Entry<String, Object> e : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, e.getKey(), bridge(e.getValue()));
            }
        }
        return scope;
    }

    /** setTimeout/setInterval: the main looper's clock times the call, the script thread makes it. */
    private BaseFunction timer(boolean repeat) {
        return new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                Function f = (Function) args[0];
                // The delay is truncated to whole milliseconds, so 12.7 gives 12; a missing delay
                // gives 0.
                long ms = args.length > 1 ? (long) Context.toNumber(args[1]) : 0;
                int id;
                synchronized (liveTimers) {
                    id = ++timers;
                    liveTimers.add(id);
                }
                // The current page is captured, so ticks stop once a reload replaces the scope.
                Scriptable page = scope;
                // A one-slot array lets the lambda post itself again.
                Runnable[] tick = new Runnable[1];
                tick[0] = () -> {
                    synchronized (liveTimers) {
                        // Runs on the main thread; a cleared timer or a page that has been
                        // replaced makes the tick do nothing.
                        if (!liveTimers.contains(id) || page != scope) {
                            return;
                        }
                        if (!repeat) {
                            liveTimers.remove((Integer) id);
                        }
                    }
                    // The function runs on the script thread, not on the main thread that timed
                    // it.
                    run(() -> {
                        f.call(Context.getCurrentContext(), page, page, new Object[0]);
                        return null;
                    });
                    if (repeat) {
                        // An interval's next tick is timed from this tick, not from when the call
                        // ends.
                        main.postDelayed(tick[0], ms);
                    }
                };
                // Fires only once the main looper's clock has advanced by the delay, as
                // idleMainLooper(1, SECONDS) does.
                main.postDelayed(tick[0], ms);
                return id;
            }
        };
    }

    /** A Java object as the page sees it: its @JavascriptInterface methods only, as a WebView does. */
    private static Scriptable bridge(Object target) {
        NativeObject object = new NativeObject();
        // getMethods includes inherited public methods; overloads share one JS function per name.
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            String name = method.getName();
            object.put(name, object, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                    Method pick = null;
                    for (Method m : target.getClass().getMethods()) {
                        if (m.getName().equals(name) && m.getParameterCount() == args.length
                                && m.isAnnotationPresent(JavascriptInterface.class)
                                && (pick == null || !fits(pick.getParameterTypes(), args))) {
                            pick = m;
                        }
                    }
                    if (pick != null) {
                        return invoke(pick, target, args);
                    }
                    // With no overload for that argument count, the call throws an error inside
                    // the script.
                    throw Context.reportRuntimeError("Method not found: " + name + " with " + args.length + " arguments");
                }
            });
        }
        return object;
    }

    /** Of a method's overloads, one that takes each argument: a JS number that is not whole goes to no whole-number parameter. */
    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            // Only a fractional number rules out a method: 2.0 fits an int parameter, and 2.5 does
            // not.
            if (args[i] instanceof Number && ((Number) args[i]).doubleValue() % 1 != 0 && (types[i] == int.class
                    || types[i] == long.class || types[i] == short.class || types[i] == byte.class)) {
                return false;
            }
        }
        return true;
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            boolean none = args[i] == null || args[i] instanceof Undefined;
            // Null or undefined becomes Java null for an object parameter; a primitive parameter
            // always goes through Rhino's conversion.
            values[i] = none && !types[i].isPrimitive() ? null : Context.jsToJava(args[i], types[i]);
        }
        try {
            Object result = method.invoke(target, values);
            // Only strings, numbers and booleans reach the script; anything else, including the
            // null from a void method, becomes undefined.
            return result instanceof String || result instanceof Number || result instanceof Boolean
                    ? result : Undefined.instance;
        } catch (InvocationTargetException | IllegalAccessException e) {
            // The method's own exception is unwrapped, printed and raised as an error inside the
            // script.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            cause.printStackTrace();
            throw Context.reportRuntimeError("Java exception was raised during method invocation: " + cause);
        }
    }
}
