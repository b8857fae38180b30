/*
 * Search filter made of a type (title, artist or album) and a value, built directly or parsed from
 * JSON text with searchType and searchValue keys. Parsing is lenient: blank, "undefined" or
 * malformed input keeps the defaults of Title and an empty value. An unknown or missing type falls
 * back to Title, and a missing value becomes null. Equality compares only the value, so two
 * criteria that differ only in type are equal.
 */
package com.torletro.spark.browse;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchCriteria
{
    public enum SearchType {Title, Artist, Album};

    public SearchType searchType = SearchType.Title;
    public String searchValue = "";

    public SearchCriteria(SearchType searchType, String searchValue)
    {
        this.searchType = searchType;
        this.searchValue = searchValue;
    }

    public SearchCriteria(String searchCriteria)
    {
        if(searchCriteria == null || searchCriteria.equals("") || searchCriteria.equals("undefined"))
            return;

        JSONObject json;
        try
        {
            json = new JSONObject(searchCriteria);

            // Example: {"searchType":"Artist","searchValue":"x"} gives Artist and "x".
            // {"searchType":"artist"} gives Title and null, because valueOf is case-sensitive.
            this.searchType = parseSearchType(json, "searchType");
            this.searchValue = parseSearchValue(json, "searchValue");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    private static SearchType parseSearchType(JSONObject json, String key)
    {
        SearchType searchType;
        try
        {
            // An unknown type name makes valueOf throw IllegalArgumentException, which falls
            // back to Title here.
            searchType = SearchType.valueOf(json.getString(key));
        }
        catch (JSONException | IllegalArgumentException e)
        {
            searchType = SearchType.Title;
        }

        return searchType;
    }

    private static String parseSearchValue(JSONObject json, String key)
    {
        String searchValue;
        try
        {
            searchValue = json.getString(key);
        }
        catch (JSONException e)
        {
            searchValue = null;
        }

        return searchValue;
    }

    @Override
    public final boolean equals (Object obj)
    {
        // A null value matches only another null value.
        return obj instanceof SearchCriteria && (searchValue == null
                ? ((SearchCriteria)obj).searchValue == null
                : searchValue.equals(((SearchCriteria)obj).searchValue));
    }
}
