/*
 * Holds a media object's descriptive properties in a string-keyed map, plus a list of resource
 * entries, and writes them as a JSON object. The getters cast stored values to String, so a
 * property stored with another type throws ClassCastException when it is read. Serialisation
 * writes only the known properties that are set, in a fixed order, and adds the resource list
 * under res only when the list is non-empty.
 */
package com.torletro.spark.browse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ItemMetadata extends JsonWritable
{
    /**
     * Keys that toJson does not read are stored but never written out.
     */
    private HashMap<String, Object> properties = new HashMap<String, Object>();
    private ArrayList<ResourceEntry> resources = new ArrayList<ResourceEntry>();

    public final String getTitle()
    {
        return (String)getProperty("title");
    }

    public final String getArtist()
    {
        return (String)getProperty("artist");
    }

    public final String getAlbumArtUri()
    {
        return (String)getProperty("albumArtURI");
    }

    private String getMediaAbsFilePath()
    {
        return (String)getProperty("mediaAbsFilePath");
    }

    private String getGenre()
    {
        return (String)getProperty("genre");
    }

    public final String getAlbum()
    {
        return (String)getProperty("album");
    }

    public final String getAlbumId()
    {
        return (String)getProperty("albumId");
    }

    private String getUpnpClass()
    {
        return (String)getProperty("upnpclass");
    }

    private String getSongTrackId()
    {
        return (String)getProperty("songTrackID");
    }

    public final String getFilePath()
    {
        return (String)getProperty("filePath");
    }

    public final ResourceEntry getFirstResource()
    {
        // Throws IndexOutOfBoundsException when no resource has been added.
        return resources.get(0);
    }

    public final void addResource(ResourceEntry res)
    {
        resources.add(res);
    }

    private Object getProperty(String id)
    {
        return properties.get(id);
    }

    public final void setProperty(String id, Object value)
    {
        properties.put(id, value);
    }

    /**
     * Nested bag of string values for one resource, such as the orientation "90" that
     * ContainerEntry sets.
     */
    public final static class ResourceEntry extends JsonWritable
    {
        private HashMap<String, String> values = new HashMap<String, String>();
        private HashMap<String, String> extras = new HashMap<String, String>();

        public final String getValue(String name)
        {
            return values.get(name);
        }

        public final void setValue(String name, String value)
        {
            values.put(name, value);
        }

        @Override
        public final StringBuilder toJson(StringBuilder sb) throws Exception
        {
            // Each stored name and value pair becomes a string field, in HashMap order.
            Iterator<?> it = values.entrySet().iterator();

            while (it.hasNext())
            {
                @SuppressWarnings("rawtypes")
                Map.Entry pairs = (Map.Entry)it.next();
                addField((String)pairs.getKey(), (String)pairs.getValue());
            }

            return super.toJson(sb);
        }
    }

    @Override
    public final StringBuilder toJson(StringBuilder sb) throws Exception
    {
        // A null property is skipped rather than written as an empty string, which is what
        // addField would otherwise do with null.
        if (getTitle() != null)
            addField("title", getTitle());

        if (getAlbum() != null)
            addField("album", getAlbum());

        if (getAlbumId() != null)
            addField("albumId", getAlbumId());

        if (getArtist() != null)
            addField("artist", getArtist());

        if (getAlbumArtUri() != null)
            addField("albumArtURI", getAlbumArtUri());

        if (getGenre() != null)
            addField("genre", getGenre());

        if (getUpnpClass() != null)
            addField("upnpclass", getUpnpClass());

        // JsonField accepts the list as an ArrayList, and each ResourceEntry in it is written as a
        // nested object.
        if (resources.size() != 0)
            addField("res", resources);

        if (getMediaAbsFilePath() != null)
            addField("mediaAbsFilePath", getMediaAbsFilePath());

        if (getSongTrackId() != null)
            addField("songTrackID", getSongTrackId());

        if (getFilePath() != null)
            addField("filePath", getFilePath());

        return super.toJson(sb);
    }
}
