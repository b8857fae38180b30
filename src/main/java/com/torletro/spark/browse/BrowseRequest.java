/*
 * Mutable request that is passed down the dispatch tree. Nodes rewrite its path as they descend,
 * and the copy constructor takes over the path, paging and criteria fields.
 */
package com.torletro.spark.browse;

public final class BrowseRequest
{
    public String objectId;
    public String path;

    public long startIndex = 0;
    /**
     * A maxCount of zero or below means no page limit in DispatchNode.browse2.
     */
    public long maxCount = -1;
    public SearchCriteria criteria = null;

    public boolean enabled;

    public BrowseRequest()
    {
    }

    public BrowseRequest(BrowseRequest request)
    {
        objectId = request.objectId;
        path = request.path;

        startIndex = request.startIndex;
        maxCount = request.maxCount;
        criteria = request.criteria;
    }

    public final boolean hasCriteria()
    {
        return criteria != null && ! criteria.searchValue.equals("");
    }
}
