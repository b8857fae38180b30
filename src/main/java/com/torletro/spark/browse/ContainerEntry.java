/*
 * Entry for a folder-like node. Its constructors store the id and parent in the attributes and
 * build metadata with a title and the container class. The richer constructor also records
 * artwork, artist, file path and an orientation resource. Child and folder counts go into the
 * attributes map, and toJson tags the output with type container before the shared ObjectEntry
 * fields.
 */
package com.torletro.spark.browse;

public final class ContainerEntry extends ObjectEntry
{
    private String childCountKey = "childCount";
    private String folderCountKey = "folderCount";

    public ContainerEntry(String id, String parentId, String title)
    {
        super(id, parentId);

        ItemMetadata im = new ItemMetadata();
        im.setProperty("title", title);
        im.setProperty("upnpclass", "object.container");

        setMetadata(im);
    }

    public ContainerEntry(final String id, final String parentId, final String title, final String albumArtURI, final String artist, final String mediaAbsFilePath, int nOrientation)
    {
        super(id, parentId);

        ItemMetadata im = new ItemMetadata();
        im.setProperty("title", title);
        im.setProperty("upnpclass", "object.container");

        im.setProperty("albumArtURI", albumArtURI);
        im.setProperty("artist", artist);
        im.setProperty("mediaAbsFilePath", mediaAbsFilePath);

        ItemMetadata.ResourceEntry res = new ItemMetadata.ResourceEntry();
        // The orientation is stored as a decimal string, so 90 becomes "90", because resource
        // values are strings.
        res.setValue("orientation", String.valueOf(nOrientation));

        im.addResource(res);

        setMetadata(im);
    }

    public final void setChildCount(int count)
    {
        attributes.putAttribute(childCountKey, String.valueOf(count));
    }

    public final void setFolderCount(int count)
    {
        attributes.putAttribute(folderCountKey, String.valueOf(count));
    }

    @Override
    public final StringBuilder toJson(StringBuilder sb) throws Exception
    {
        addField("type", "container");

        return super.toJson(sb);
    }
}
