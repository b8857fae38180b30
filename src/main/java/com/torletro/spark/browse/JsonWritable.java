/*
 * Base for objects that write themselves as JSON by first queuing named fields and then emitting
 * them. Subclasses override toJson to add their fields through addField, then call this toJson,
 * which writes the queued fields in insertion order as one object. It recurses into nested writers
 * and lists. Field values are limited to strings, integers, nested writers and lists, and null
 * becomes an empty string.
 */
package com.torletro.spark.browse;

import com.torletro.util.FileNames;

import java.util.ArrayList;

public abstract class JsonWritable
{
    protected ArrayList<JsonField> items;
    protected Object lock = new Object();

    protected final void addField(String name, Object value) throws Exception
    {
        synchronized(lock)
        {
            if (items == null)
                items = new ArrayList<JsonField>();
        }

        items.add(new JsonField(name, value));
    }

    public final static class JsonField
    {
        String name;
        Object value;

        public JsonField(String name, Object value) throws Exception
        {
            if (value == null)
                value = "";
            else if (value instanceof JsonWritable || value instanceof String || value instanceof Integer || value instanceof ArrayList)
                ;// do nothing
            else
            {
                // Any other type, such as a Long or a Boolean, is rejected with a generic
                // Exception when the field is added.
                throw new Exception("Invalid Argument");
            }

            this.name = name;
            this.value = value;
        }
    }

    public StringBuilder toJson(StringBuilder sb) throws Exception
    {
        sb.append("{");

        int i = 0;
        // Requires at least one earlier addField call, because items stays null until then.
        final int size = items.size();

        for (JsonField item: items)
        {
            if (item.value instanceof JsonWritable)
            {
                sb.append("\"");
                sb.append(item.name);
                sb.append("\":");
                ((JsonWritable)item.value).toJson(sb);
            }
            else if (item.value instanceof  String)
            {
                sb.append("\"");
                sb.append(item.name);
                sb.append("\":");
                // Names are appended as they are; only values pass through FileNames.appendQuoted.
                FileNames.appendQuoted((String)item.value, sb);
            }
            else if (item.value instanceof Integer)
            {
                sb.append("\"");
                sb.append(item.name);
                sb.append("\":");
                sb.append((Integer)item.value);
            }
            else if (item.value instanceof ArrayList)
            {
                sb.append("\"");
                sb.append(item.name);
                sb.append("\":[");
                ArrayList<?> list = ((ArrayList<?>)item.value);

                // k counts the elements written, so commas fall only between them: three writers
                // give a,b,c with no trailing comma. Elements that are not JsonWritable are not
                // written.
                int k = 0;
                for (Object obj: list)
                {
                    if (obj instanceof JsonWritable)
                    {
                        ((JsonWritable)obj).toJson(sb);

                        k++;
                        if (k < list.size())
                            sb.append(",");
                    }
                }
                sb.append("]");
            }

            // Separator between fields, left out after the last one.
            if ((++i) < size)
                sb.append(",");
        }

        sb.append("}");
        return sb;
    }
}
