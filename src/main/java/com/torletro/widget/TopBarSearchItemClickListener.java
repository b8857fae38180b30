/*
 * Runs a search when a suggestion is picked from the top bar's search list. The picked row gives
 * its search type through the tag on its type icon and its text through its value view. A pick of
 * any type other than Title shows that text as the result title, logs an analytics event naming
 * the current page and type, hands the criteria to the current page if it is a content controller,
 * and moves the bar to Result. A Title pick only brings the keyboard back.
 */
package com.torletro.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.util.FlurryAnalytics;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TopBarSearchItemClickListener implements AdapterView.OnItemClickListener {
    final TopBarController controller;

    public TopBarSearchItemClickListener(TopBarController h) {
        this.controller = h;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any exception in these steps is caught and the pick is ignored.
        try {
            // The choice is read from the row's views, not from the adapter item: the icon's tag
            // holds the search type.
            SearchCriteria.SearchType searchType = (SearchCriteria.SearchType)view.findViewById(R.id.searchTypeImg).getTag();
            String searchTxt = ((TextView)view.findViewById(R.id.searchValue)).getText().toString();

            CLAutoCompleteTextView searchTextView = (CLAutoCompleteTextView)controller.topBarView.findViewById(R.id.TopEditSearch);
            searchTextView.performCompletion();

            if (searchType != SearchCriteria.SearchType.Title) {
                TextView title = (TextView) controller.topBarView.findViewById(R.id.TopSearchResultTitle);
                title.setText(searchTxt);
                SearchCriteria criteria = new SearchCriteria(searchType, searchTxt);

                String controllerName = controller.getLayoutManager().getCurrentControllerName();
                SearchCriteria.SearchType criteriaSearchType = criteria.searchType;
                if(controllerName != null && criteriaSearchType != null) {
                    Map<String, String> dict = new HashMap<>();
                    // A page named P and a search type T give the target "P_T".
                    dict.put("Target", controllerName + "_" + criteriaSearchType.name());
                    FlurryAnalytics.logEvent("[TopBar]Search", dict);
                }

                // Normalize search text and remove extra space for title
                if(criteria.searchType == SearchCriteria.SearchType.Title) {
                    String normalizedValue = Normalizer.normalize(criteria.searchValue.toLowerCase(Locale.ENGLISH),
                            Normalizer.Form.NFKC);
                    normalizedValue = normalizedValue.trim();
                    criteria.searchValue = normalizedValue;
                }

                com.torletro.layout.Page controllerPage = controller.getLayoutManager().getCurrentController();
                if(controllerPage != null && controllerPage instanceof LayoutManager.ContentController) {

                    android.util.Log.d(TopBarController.TAG, "Do search, KeyWord=" + criteria.searchValue);
                    LayoutManager.ContentController browserController = (LayoutManager.ContentController)controllerPage;
                    // The search runs only when the current page is a content controller.
                    browserController.doSearch(criteria);
                }

                // Runs even when no page searched, so the bar still shows the result title.
                controller.setSearchState(TopBarController.SearchState.Result);
            }
            else {
                // A Title pick starts no search here; the keyboard comes back so the user can
                // press Enter, which TopBarSearchKeyListener turns into a title search.
                controller.showKeyboard(controller.topBarView.findViewById(R.id.TopEditSearch));
            }
        } catch (Exception e) {

        }
    }
}
