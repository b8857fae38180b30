/*
 * Reopens the search input when the result title is tapped, by moving the controller's search
 * state back to Search.
 */
package com.torletro.widget;

import android.view.View;

public final class TopBarResultTitleClickListener implements View.OnClickListener {
	final TopBarController controller;
	

	public TopBarResultTitleClickListener(TopBarController h) {
		this.controller = h;
	}
	
	@Override
	public void onClick(View v) {
        controller.setSearchState(TopBarController.SearchState.Search);
    }
}
