/*
 * Routes browse and object operations through a tree of handlers keyed by path prefix. A request
 * whose path is blank, "0" or this node's id is handled here. Any other path goes to the child
 * with the longest matching key, after that key and one separator character are cut from the path.
 * Browsing at this node lists one container entry per child with paging, while the other
 * operations do nothing at this level. When a child browse returns, its result ids are prefixed
 * with the key, which rebuilds the full paths.
 */
package com.torletro.spark.browse;

import com.torletro.huf4android.HufHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;

public abstract class DispatchNode implements BrowseHandler
{
    protected String id = "";
    protected String title = "";
    protected HufHost hufHost = null;
    /**
     * Keyed by path prefix and matched against the start of request.path; addChild uses the
     * child's id as its key.
     */
    private HashMap<String, BrowseHandler> children = new  HashMap<String, BrowseHandler>();


    public  DispatchNode(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    private boolean isBlankOrSelf(String path)
    {
        // A null or empty path, the root id "0" and this node's own id all mean the request
        // targets this node.
        if (path == null || path.length() == 0 || path.equals("0") || path.equals(id))
            return true;
        else
            return false;
    }

    private static String stripPrefix(String path, String prefix)
    {
        String subPath = "";
        try
        {
            // Skips the prefix plus one separator character, so path "music_12" with prefix
            // "music" gives "12". If the path is no longer than the prefix, substring throws and
            // the result is empty.
            subPath = path.substring(prefix.length() + 1);
        }
        catch (IndexOutOfBoundsException e)
        {
            subPath = "";
        }

        return subPath;
    }

    /**
     * Passes the host to every descendant. The cast requires each child stored by putChild to be a
     * DispatchNode, or attach throws ClassCastException.
     */
    public void attach(HufHost hufHost)
    {
        this.hufHost = hufHost;
        for (Map.Entry<String, BrowseHandler> entry: children.entrySet())
        {
            ((DispatchNode)entry.getValue()).attach(hufHost);
        }
    }

    @Override
    public ContainerEntry createContainer(String parentId)
    {
        return new ContainerEntry(id, parentId, title);
    }

    @Override
    public void browse2(BrowseRequest request, BrowseResult result) throws BrowseException.NoSuchObjectException
    {
        // Same test as isBlankOrSelf: any path other than blank, "0" or this node's id is
        // forwarded to a child.
        if (request.path != null && request.path.length() != 0 && !request.path.equals("0") && !request.path.equals(id))
        {
            browseChild(request, result);
            return;
        }

        // i counts children seen and count counts entries added, and HashMap order decides which
        // children land in a page. Example: with six children, startIndex 2 and maxCount 3 add the
        // third to fifth children in iteration order.
        int i = 0;
        int count = 0;
        for (Map.Entry<String, BrowseHandler> entry: children.entrySet())
        {
            if (i++ >= request.startIndex)
            {
                if (request.maxCount <= 0 || count < request.maxCount)
                {
                    // Each child entry gets the request path as its parent id.
                    result.addEntry(entry.getValue().createContainer(request.path));
                    count++;
                }
                else
                    break;
            } // if
        }

        // totalMatches is the full number of children, not the number returned in this page.
        result.totalMatches = children.size();
    } // browse2()

    @Override
    public void createObjects(BrowseRequest request, JSONArray items, BrowseResult result)
            throws BrowseException.NoSuchObjectException
    {
        // A request aimed at this node itself is ignored, and only child paths are forwarded;
        // update, search and delete below follow the same pattern.
        if (! isBlankOrSelf(request.path))
        {
            // Unlike browseChild, no ids are prefixed after the child returns.
            Entry<String, BrowseHandler> e = findChild(request);
            if (e == null)
                throw new BrowseException.NoSuchObjectException("No Such Object: " + request.objectId);

            String key = e.getKey();
            if (key != null && key.length() > 0)
                request.path = stripPrefix(request.path, key);

            BrowseHandler child = e.getValue();
            child.createObjects(request, items, result);
        }
    }

    @Override
    public void updateObjects(BrowseRequest request, JSONArray updatedItems, BrowseResult result)
            throws BrowseException.NoSuchObjectException
    {
        if (! isBlankOrSelf(request.path))
        {
            Entry<String, BrowseHandler> e = findChild(request);
            if (e == null)
                throw new BrowseException.NoSuchObjectException("No Such Object: " + request.objectId);

            String key = e.getKey();
            if (key != null && key.length() > 0)
                request.path = stripPrefix(request.path, key);

            BrowseHandler child = e.getValue();
            child.updateObjects(request, updatedItems, result);
        }
    }

    @Override
    public void searchObjects(BrowseRequest request, String searchLocation, BrowseResult result)
            throws BrowseException.NoSuchObjectException
    {
        if (! isBlankOrSelf(request.path))
        {
            Entry<String, BrowseHandler> e = findChild(request);
            if (e == null)
                throw new BrowseException.NoSuchObjectException("No Such Object: " + request.objectId);

            String key = e.getKey();
            if (key != null && key.length() > 0)
                request.path = stripPrefix(request.path, key);

            BrowseHandler child = e.getValue();
            child.searchObjects(request, searchLocation, result);
        }
    }

    @Override
    public void deleteObjects(BrowseRequest request, JSONArray removedItems, BrowseResult result)
            throws BrowseException.NoSuchObjectException
    {
        if (! isBlankOrSelf(request.path))
        {
            Entry<String, BrowseHandler> e = findChild(request);
            if (e == null)
                throw new BrowseException.NoSuchObjectException("No Such Object: " + request.objectId);

            String key = e.getKey();
            if (key != null && key.length() > 0)
                request.path = stripPrefix(request.path, key);

            BrowseHandler child = e.getValue();
            child.deleteObjects(request, removedItems, result);
        }
    }

    @Override
    public void searchChildren(BrowseRequest request, String containerId, BrowseResult result)
            throws BrowseException.NoSuchObjectException
    {
        if (! isBlankOrSelf(request.path))
        {
            Entry<String, BrowseHandler> e = findChild(request);
            if (e == null)
                throw new BrowseException.NoSuchObjectException("No Such Object: " + request.objectId);

            String key = e.getKey();
            if (key != null && key.length() > 0)
                request.path = stripPrefix(request.path, key);

            BrowseHandler child = e.getValue();
            child.searchChildren(request, containerId, result);
        }
    }

    protected final void browseChild(BrowseRequest request, BrowseResult result) throws BrowseException.NoSuchObjectException
    {
        Entry<String, BrowseHandler> e = findChild(request);
        if (e == null)
            throw new BrowseException.NoSuchObjectException("No Such Object: " + request.objectId);

        // request.path is rewritten in place as the request descends, so the caller sees a
        // shortened path after the call.
        if (request != null)
        {
            String key = e.getKey();
            if (key != null && key.length() > 0)
            {
                try
                {
                    request.path = request.path.substring(key.length() + 1);
                }
                catch (IndexOutOfBoundsException exception)
                {
                    request.path = "";
                }
            }
            e.getValue().browse2(request, result);
            // Prefixing happens after the child returns, so nested nodes apply their keys
            // innermost first and ids come back as "outer_inner_id".
            if (key != null && key.length() > 0)
                result.prefixIds(key);
        }
    }

    /**
     * The longest matching prefix wins, so with keys such as "1" and "12" a path under "12" goes to
     * "12". An empty key matches every path.
     */
    private Entry<String, BrowseHandler> findChild(BrowseRequest request)
    {
        Entry<String, BrowseHandler> best = null;
        for (Map.Entry<String, BrowseHandler> e: children.entrySet())
        {
            // Matching is a plain startsWith, so key "mus" also matches path "music_3" when no
            // longer key does. Every caller in this class reaches here only after ruling out a
            // null path.
            if (request.path.startsWith(e.getKey())
                    && (best == null || e.getKey().length() > best.getKey().length()))
            {
                best = e;
            }
        }

        return best;
    }

    public final void addChild(final DispatchNode node)
    {
        putChild(node.id, node);
    }

    /**
     * A repeated prefix replaces the earlier child without clearing it.
     */
    public final void putChild(String prefix, BrowseHandler node)
    {
        children.put(prefix, node);
    }

    public final void clear()
    {
        // Children are cleared recursively before this map is emptied, so the whole subtree is
        // released.
        for (BrowseHandler child: children.values())
        {
            child.clear();
        }

        children.clear();
    }
}
