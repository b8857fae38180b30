/*
 * Turns the release of Enter in the top bar's search field into a title search. The typed text
 * becomes the result title, and an analytics event names the current page. The text is then
 * lower-cased with English rules, NFKC-normalized and trimmed before the current content page
 * searches with it, and the bar moves to Result. Keys other than Enter are passed on to the field.
 */
package com.torletro.widget;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.util.FlurryAnalytics;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TopBarSearchKeyListener implements View.OnKeyListener {
	final TopBarController controller;
	
	public TopBarSearchKeyListener(TopBarController h) {
		this.controller = h;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The press of Enter is taken without searching; its release searches once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)v;
			String searchTxt = autoCompleteTextView.getText().toString();
			
			TextView title = (TextView) controller.topBarView.findViewById(R.id.TopSearchResultTitle);
			// The result title shows the raw typed text, set before normalization.
			title.setText(searchTxt);
			SearchCriteria criteria = new SearchCriteria(SearchCriteria.SearchType.Title,
                    searchTxt);

            String controllerName = controller.getLayoutManager().getCurrentControllerName();
            SearchCriteria.SearchType searchType = criteria.searchType;
            if(controllerName != null && searchType != null) {
                Map<String, String> dict = new HashMap<>();
                dict.put("Target", controllerName + "_" + searchType.name());
                FlurryAnalytics.logEvent("[TopBar]Search", dict);
            }

            // Normalize search text and remove extra space for title
            if(criteria.searchType == SearchCriteria.SearchType.Title) {
                // For example, "  Ｔｅｓｔ " becomes "  ｔｅｓｔ " in lower case, "  test " after NFKC
                // folds the full-width letters, and "test" after trimming.
                String normalizedValue = Normalizer.normalize(criteria.searchValue.toLowerCase(Locale.ENGLISH),
                        Normalizer.Form.NFKC);
                normalizedValue = normalizedValue.trim();
                criteria.searchValue = normalizedValue;
            }

            com.torletro.layout.Page controllerPage = controller.getLayoutManager().getCurrentController();
            // The search runs only when the current page is a content controller.
            if(controllerPage != null && controllerPage instanceof LayoutManager.ContentController) {

                android.util.Log.d(TopBarController.TAG, "Do search, KeyWord=" + criteria.searchValue);
                LayoutManager.ContentController browserController = (LayoutManager.ContentController)controllerPage;
                browserController.doSearch(criteria);
            }

            // Runs even when no page searched, so the bar still shows the result title.
            controller.setSearchState(TopBarController.SearchState.Result);
            
            // Returning true consumes Enter, so the field does not handle it as well.
            return true;
		}
		
		return false;
	}
}
