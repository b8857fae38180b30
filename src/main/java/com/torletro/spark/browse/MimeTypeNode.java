/*
 * Dispatch node with an empty id and title, created lazily as a singleton; getInstance is
 * synchronized, so concurrent first calls share one instance.
 */
package com.torletro.spark.browse;

public final class MimeTypeNode extends DispatchNode
{
    private final static String[] mimeTypes =
    {
        "mime_type"
    };

    private static MimeTypeNode instance;

    private MimeTypeNode()
    {
        super("", "");
    }

    public synchronized static MimeTypeNode getInstance()
    {
        if (instance == null)
        {
            instance = new MimeTypeNode();
        }

        return instance;
    }
}
