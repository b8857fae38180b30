/*
 * Parses one notice from a JSON object into final fields and keeps the source object in json.
 * Every key is required: a missing key or a value that cannot be converted makes the constructor
 * throw JSONException.
 */
package com.torletro.spark.cache;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeItem {
    public final long nid;
    public final String shortDesc;
    public final String desc;
    public final String noticeDate;
    private final String thumbnail;
    public final String actionName;
    public final String actionUrl;
    final JSONObject json;

    public NoticeItem(JSONObject jo) throws JSONException {
        json = jo;
        nid = jo.getLong("nid");
        shortDesc = jo.getString("shortdesc");
        desc = jo.getString("desc");
        noticeDate = jo.getString("noticedate");
        thumbnail = jo.getString("thumbnail");
        actionName = jo.getString("actionname");
        actionUrl = jo.getString("actionurl");
    }
}
