/*
 * Shared base for browse entries. The id and parent id live in a string attribute map with
 * optional metadata beside it, and toJson queues both as nested objects before the base writer
 * emits them. Subclasses add their own fields first, such as a type tag, so those fields appear
 * before the attributes and metadata.
 */
package com.torletro.spark.browse;

public class ObjectEntry extends JsonWritable
{
    protected StringAttributes attributes = new StringAttributes();
    public ItemMetadata metadata = null;
    private Object lock2 = new Object();

    /**
     * Example: ("a_1", "a") stores both as string attributes, which prefixIds can later rewrite.
     */
    protected ObjectEntry(String id, String parentId)
    {
        attributes.putAttribute("id", id);
        attributes.putAttribute("parentId", parentId);
    }

    public final String getId()
    {
        return attributes.getAttribute("id");
    }

    public final void setId(final String id)
    {
        attributes.putAttribute("id", id);
    }

    public final String getParentId()
    {
        return attributes.getAttribute("parentId");
    }

    public final void setParentId(final String parentId)
    {
        attributes.putAttribute("parentId", parentId);
    }

    protected final void setMetadata(ItemMetadata metadata)
    {
        synchronized(lock2)
        {
            this.metadata = metadata;
        }
    }

    @Override
    public StringBuilder toJson(StringBuilder sb) throws Exception
    {
        if (attributes != null)
            addField("attributes", attributes);

        if (metadata != null)
            addField("metadata", metadata);

        return super.toJson(sb);
    }
}
