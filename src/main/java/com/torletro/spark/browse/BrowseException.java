/*
 * Checked exception for browse failures; its nested subclass reports a request path that matched
 * no child handler.
 */
package com.torletro.spark.browse;

public class BrowseException extends Exception
{
    public BrowseException(String message)
    {
        super(message);
    }

    public final static class NoSuchObjectException extends BrowseException
    {
        public NoSuchObjectException(String message)
        {
            super(message);
        }
    };

}
