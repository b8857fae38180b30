/*
 * Wraps a BrowseHandler so callers get a BrowseResult instead of a thrown NoSuchObjectException.
 * Each method builds a BrowseRequest with objectId and path both set to the given id and creates a
 * result carrying the caller's ticket. It hands both to one handler method that fills the result,
 * and maps NoSuchObjectException to the NO_SUCH_OBJECT error code. Any other exception propagates
 * to the caller.
 */
package com.torletro.spark.browse2;

import com.torletro.spark.browse.BrowseException.NoSuchObjectException;
import com.torletro.spark.browse.BrowseHandler;
import com.torletro.spark.browse.BrowseRequest;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.SearchCriteria;

import org.json.JSONArray;

public class BrowseClient {

    private static final String LOG_TAG = "d";
    /**
     * Every method uses this without a null check, so the handler passed to the constructor must
     * not be null.
     */
    private BrowseHandler service = null;
    @SuppressWarnings("unused") private boolean ready = false;

    public BrowseClient(BrowseHandler browseService) {
        service = browseService;
    }

    /**
     * A null or empty id is rejected with INVALID_ARGUMENT before the service is touched.
     * recursive travels in the request's enabled field and sc in its criteria.
     */
    public final BrowseResult browse(String id, int index, int max, String ticket, boolean recursive, SearchCriteria sc) {
        BrowseResult result = new BrowseResult();
        result.errorCode = "BROWSE_OK";
        result.ticket = ticket;

        if (id == null || id.length() == 0) {
            result.errorCode = "INVALID_ARGUMENT";
            return result;
        }

        BrowseRequest req = new BrowseRequest();
        req.objectId = id;
        req.path = id;
        req.startIndex = index;
        req.maxCount = max;
        req.enabled = recursive;
        req.criteria = sc;

        try {
            // The handler writes its output into result, whose errorCode stays BROWSE_OK unless
            // the handler changes it or the catch below replaces it.
            service.browse2(req, result);
        } catch (NoSuchObjectException e) {
            result.errorCode = "NO_SUCH_OBJECT";
        }

        return result;
    }

    /**
     * Passes the array to createObjects with a fixed window of start 0 and count 1; unlike browse,
     * this method makes no id check.
     */
    public final BrowseResult browseArray(String id, JSONArray array, String ticket) {
        BrowseRequest req = new BrowseRequest();
        req.objectId = id;
        req.path = id;
        req.startIndex = 0;
        req.maxCount = 1;

        BrowseResult result = new BrowseResult();
        result.errorCode = "BROWSE_OK";
        result.ticket = ticket;

        try {
            service.createObjects(req, array, result);
        } catch (NoSuchObjectException e) {
            result.errorCode = "NO_SUCH_OBJECT";
        }

        return result;
    }

    /**
     * Sends the array to updateObjects. errorCode is not preset here, so it keeps whatever
     * BrowseResult starts with unless the handler or the catch sets it.
     */
    public final BrowseResult browseFiltered(String id, JSONArray array, String ticket) {
        BrowseRequest req = new BrowseRequest();
        req.objectId = id;
        req.path = id;
        req.startIndex = 0;
        req.maxCount = 1;

        BrowseResult result = new BrowseResult();
        result.ticket = ticket;

        try {
            service.updateObjects(req, array, result);
        } catch (NoSuchObjectException e) {
            result.errorCode = "NO_SUCH_OBJECT";
        }

        return result;
    }

    /**
     * Runs searchObjects with the given writeEntry string and the same fixed window as the other
     * object calls.
     */
    public final BrowseResult browseQuery(String id, String writeEntry, String ticket) {
        BrowseRequest req = new BrowseRequest();
        req.objectId = id;
        req.path = id;
        req.startIndex = 0;
        req.maxCount = 1;

        BrowseResult result = new BrowseResult();
        result.ticket = ticket;

        try {
            service.searchObjects(req, writeEntry, result);
        } catch (NoSuchObjectException e) {
            result.errorCode = "NO_SUCH_OBJECT";
        }

        return result;
    }

    /**
     * Passes the array to deleteObjects, with errorCode preset to BROWSE_OK.
     */
    public final BrowseResult browseAll(String id, JSONArray array, String ticket) {
        BrowseRequest req = new BrowseRequest();
        req.objectId = id;
        req.path = id;
        req.startIndex = 0;
        req.maxCount = 1;

        BrowseResult result = new BrowseResult();
        result.errorCode = "BROWSE_OK";
        result.ticket = ticket;

        try {
            service.deleteObjects(req, array, result);
        } catch (NoSuchObjectException e) {
            result.errorCode = "NO_SUCH_OBJECT";
        }

        return result;
    }

    /**
     * search children of specific object
     */
    public final BrowseResult browsePage(String id, String criteria, String entrances, String exits, String ticket) {
        BrowseResult result = new BrowseResult();
        result.errorCode = "BROWSE_OK";
        result.ticket = ticket;

        if (id == null || id.length() == 0) {
            result.errorCode = "INVALID_ARGUMENT";
            return result;
        }

        // When entrances or exits is null or empty, the defaults are start 0 and max -1. For
        // example, entrances "20" and exits "10" give startIndex 20 and maxCount 10.
        int max = -1;
        int index = 0;

        // Integer.valueOf throws NumberFormatException for non-numeric text, and this method does
        // not catch it.
        if (entrances != null && entrances.length() > 0)
            index = Integer.valueOf(entrances);

        if (exits != null && exits.length() > 0)
            max = Integer.valueOf(exits);

        BrowseRequest req = new BrowseRequest();
        req.objectId = id;
        req.path = id;
        req.startIndex = index;
        req.maxCount = max;

        try {
            service.searchChildren(req, criteria, result);
        } catch (NoSuchObjectException e) {
            result.errorCode = "NO_SUCH_OBJECT";
        }

        return result;
    }
}
