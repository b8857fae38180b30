/*
 * Reads back, as JSON, the arguments the app passed to named page functions by scanning the
 * scripts the Page recorded; await repeats the scan while idling Robolectric's main looper, so
 * calls posted from worker threads get run.
 */
package com.torletro.launch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Waits for the page callbacks the app's worker threads post, and reads their JSON argument. */
public final class Scripts {

    private Scripts() {
    }

    /** The JSON objects passed to calls of the page function so far, in order. */
    public static List<JSONObject> calls(Page page, String function) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : page.scripts()) {
            int start = script.indexOf(function + "(");
            if (start < 0) {
                continue;
            }
            // The argument ends where the try block's body ends, so a matching script must contain
            // ");}catch(". Without it, end is -1 and substring throws.
            int end = script.lastIndexOf(");}catch(");
            String literal = script.substring(start + function.length() + 1, end);
            // Wrapping the quoted literal in brackets lets JSONArray undo its escapes, and the
            // decoded string is then parsed as the object.
            found.add(new JSONObject(new JSONArray("[" + literal + "]").getString(0)));
        }
        return found;
    }

    /** Idles the main looper until the page function has been called n times (at most 10 s). */
    public static List<JSONObject> await(Page page, String function, int n) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        List<JSONObject> found = calls(page, function);
        // The result can hold fewer than n calls once the 10-second limit runs out, so callers
        // must check its size.
        while (found.size() < n && System.currentTimeMillis() < until) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
            found = calls(page, function);
        }
        return found;
    }
}
