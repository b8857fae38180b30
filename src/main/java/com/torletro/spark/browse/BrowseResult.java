/*
 * Collects the entries returned by the browse tree and writes them, with paging counts and call
 * metadata, as one JSON reply. Nodes add entries, DispatchNode prefixes their ids as the result
 * travels back up through nested nodes, and toJson produces the final text. Writing runs under a
 * class-wide lock around a builder obtained from FileNames, so only one result is written at a
 * time across all instances.
 */
package com.torletro.spark.browse;

import com.torletro.util.FileNames;

import java.util.ArrayList;
import java.util.Date;

public class BrowseResult
{
    private static final String TAG = "e";
    private static StringBuilder sharedBuilder = null;
    private static Object lock = new Object();

    public String errorCode;
    public String ticket;
    public int totalMatches;
    public ArrayList<ObjectEntry> entries = new ArrayList<ObjectEntry>();

    public String callerId = "0";
    public int remainingCallbackCount = 0;
    public boolean thumbnailUpdate = false;

    public final void  addEntry(ObjectEntry entry)
    {
        entries.add(entry);
    }

    public final void addEntryFirst(ObjectEntry entry)
    {
        entries.add(0, entry);
    }

    public final ObjectEntry getEntry(int i)
    {
        return entries.get(i);
    }

    /**
     * Example: prefix "a" turns id "7" into "a_7" and parent "3" into "a_3". A null or empty
     * parent becomes just "a".
     */
    public final void prefixIds(String prefix)
    {
        for (ObjectEntry e: entries)
        {
            e.setId(prefix + "_" + e.getId());

            String parentId = e.getParentId();
            e.setParentId(prefix + ((parentId == null || parentId.length() == 0) ? "" : ("_" + e.getParentId())));
        }
    }

    private String buildResultJson(String errCode) throws Exception
    {
        final int size = entries.size();

        synchronized (lock)
        {
            // The size hint is 2048 per entry, so three entries give 6144.
            StringBuilder sb = FileNames.obtainBuilder(sharedBuilder, size * 2048);

            sb.append("{\"errCode\":"); FileNames.appendQuoted(errCode, sb); sb.append(",");
            sb.append("\"result\":[");
            for (int i = 0; i < size; i++)
            {
                if (i > 0)
                    sb.append(",");

                ObjectEntry entry = getEntry(i);
                entry.toJson(sb);
            }
            sb.append("],");
            // The counts are written as quoted strings, while bThumbnailUpdate below is a bare
            // boolean.
            sb.append("\"numberReturned\":\"").append(size).append("\",");
            sb.append("\"totalMatches\":\"").append(totalMatches).append("\",");
            sb.append("\"updateId\":\"0\",");
            sb.append("\"ticket\":\"").append(ticket).append("\",");

            sb.append("\"remainingCallbackCount\":\"").append(remainingCallbackCount).append("\",");

            sb.append("\"timestamp\":\"").append(new Date().getTime()).append("\",");

            sb.append("\"callerId\":\"").append(callerId).append("\",");

            sb.append("\"bThumbnailUpdate\":").append(thumbnailUpdate);

            sb.append("}");

            return sb.toString();
        }
    } // buildResultJson

    public final String toJson(String errCode)
    {
        String json = null;
        try
        {
            json = buildResultJson(errCode);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // On any failure the error code field is overwritten and a fixed reply with an empty
            // result list is returned, so callers never see the exception.
            errorCode = "INTERNAL_ERROR";

            json = "{errCode: \"INTERNAL_ERROR\", result:[]}";
        }
        return json;
    }
}
