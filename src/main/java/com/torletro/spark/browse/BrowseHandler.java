/*
 * Contract for every node in the browse tree. One method builds the container entry that stands
 * for the node under a given parent, and another releases its children. The object operations each
 * take a request whose path selects the target, fill a shared result, and fail with the
 * no-such-object exception.
 */
package com.torletro.spark.browse;

import org.json.JSONArray;

public interface BrowseHandler
{
    public ContainerEntry createContainer(String parentId);
    public void clear();

    public void browse2(BrowseRequest request, BrowseResult result) throws BrowseException.NoSuchObjectException;
    public void searchObjects(BrowseRequest request, String containerId, BrowseResult result) throws BrowseException.NoSuchObjectException;
    public void createObjects(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException.NoSuchObjectException;
    public void searchChildren(BrowseRequest request, String containerId, BrowseResult result) throws BrowseException.NoSuchObjectException;
    public void updateObjects(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException.NoSuchObjectException;
    public void deleteObjects(BrowseRequest request, JSONArray items, BrowseResult result) throws BrowseException.NoSuchObjectException;
}
