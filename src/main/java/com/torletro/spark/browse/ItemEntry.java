/*
 * Leaf entry that wraps metadata supplied by the caller, can record a child count in its
 * attributes, and tags its JSON with type item before the shared ObjectEntry fields.
 */
package com.torletro.spark.browse;

public final class ItemEntry extends ObjectEntry
{
    private String childCountKey = "childCount";

    public ItemEntry(String id, String parentId, ItemMetadata metadata)
    {
        super(id, parentId);
        setMetadata(metadata);
    }

    @Override
    public final StringBuilder toJson(StringBuilder sb) throws Exception
    {
        addField("type", "item");

        return super.toJson(sb);
    }

    public final void setChildCount(int count)
    {
        attributes.putAttribute(childCountKey, String.valueOf(count));
    }
}
