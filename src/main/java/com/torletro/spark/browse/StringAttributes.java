/*
 * Flat string map written as a JSON object; toJson turns each entry into a string field, in
 * HashMap order, before the base writer emits them.
 */
package com.torletro.spark.browse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class StringAttributes extends JsonWritable
{
    private HashMap<String, String> attributes = new HashMap<String, String>();

    public final String getAttribute(String name)
    {
        return attributes.get(name);
    }

    public final void putAttribute(String name, String value)
    {
        // Putting a name that already exists replaces its value, which is how ObjectEntry.setId
        // rewrites ids.
        attributes.put(name, value);
    }

    @Override
    public final StringBuilder toJson(StringBuilder sb) throws Exception
    {
        Iterator<?> it = attributes.entrySet().iterator();

        while (it.hasNext())
        {
            @SuppressWarnings("rawtypes")
            Map.Entry pairs = (Map.Entry)it.next();
            addField((String)pairs.getKey(), (String)pairs.getValue());
        }

        return super.toJson(sb);
    }
}
