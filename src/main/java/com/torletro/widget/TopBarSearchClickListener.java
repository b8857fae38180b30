/*
 * Opens the top bar's search input when the search button is tapped, loading the field's
 * suggestion list the first time. If the field has no adapter and the current browser is a video
 * or music page, a background thread fetches a keyword listing from the host's local-device browse
 * interface. The main thread then builds a SearchResultAdapter from each entry's title (and, for
 * music, its artist and album) and attaches it. The search state switches to Search at once,
 * without waiting for the fetch.
 */
package com.torletro.widget;

import android.util.Log;
import android.view.View;

import com.torletro.browser.ContentBrowserView;
import com.torletro.layout.MusicBrowserController;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.ObjectEntry;
import com.torletro.spark.browse2.MediaBrowser;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TopBarSearchClickListener implements View.OnClickListener {
	final TopBarController controller;
	final View rootView;

	public TopBarSearchClickListener(TopBarController h, View rootView) {
		this.controller = h;
		this.rootView = rootView;
	}

	@Override
	public void onClick(View v) {
		CLAutoCompleteTextView searchTextView = (CLAutoCompleteTextView)rootView.findViewById(R.id.TopEditSearch);

		// A null adapter means suggestions have not been loaded for this session;
		// setSearchState(Dismiss) sets it back to null, so each new search session loads them
		// again.
		if(searchTextView.getAdapter() == null) {
			Log.d(TopBarController.TAG, "setSearchHintList init");
			final TopBarController topBar = controller;
			// Inside this block controller is the content browser, hiding the field of the same
			// name; topBar is the TopBarController.
			final ContentBrowserView controller = TopBarController.getBrowserController(topBar.getLayoutManager());

			if(controller != null) {
				if((controller instanceof VideoBrowserPage || controller instanceof MusicBrowserController)) {
					String id;
					final SearchType type;

					if(controller instanceof VideoBrowserPage) {
						id = "id_medialibrary_video_searchkeyword";
						type = SearchType.Video;
					} else {
						id =  "id_medialibrary_music_searchkeyword";
						type = SearchType.Music;
					}

					final String key = id;
					// A new single-thread executor is made on each load, so the media lookup runs
					// off the main thread.
					Executor exe = Executors.newSingleThreadExecutor();
					exe.execute(new Runnable() {
						@Override
						public void run() {
							final MediaBrowser mediaBrowser =
	                                (MediaBrowser) topBar.host.getJavaScriptInterface("HUFPALLOCALDEVICEBROWSE");
							BrowseResult result = mediaBrowser.getMediaItem(key);

							// Update UI on main thread
							topBar.host.runOnUiThread(new Runnable() {
								public void run() {

									// Create search result list
									SearchResultAdapter adapter = new SearchResultAdapter(topBar.host, type);
									adapter.touchCallback = new SearchResultAdapter.TouchCallback() {
										@Override
										public void onTouched() {
											topBar.hideKeyboard(controller.getRootView().findViewById(R.id.TopEditSearch));
										}
									};

									adapter.clear();

									// Update history hint list
									for(int index = 0; index < result.entries.size(); index++) {
										ObjectEntry objectEntry = result.getEntry(index);
										synchronized (adapter.filterLock) {
											String data = null;
											if (objectEntry.metadata != null) {
												data = objectEntry.metadata.getTitle();
											}
											// A value is added only if it is non-empty, not
											// already listed and not the literal "<unknown>", so
											// each suggestion appears once.
											if (SearchResultAdapter.isNotEmpty(data) && !adapter.titles.contains(data)) {
												if (!data.equals("<unknown>")) {
													adapter.titles.add(data);
												}
											}

											// Music suggestions also offer each entry's artist and
											// album, using the same checks.
											if (adapter.searchType == SearchType.Music) {
												if (SearchResultAdapter.isNotEmpty(objectEntry.metadata)) {
													data = objectEntry.metadata.getArtist();
													if (SearchResultAdapter.isNotEmpty(data) && !adapter.artists.contains(data)) {
														if (!data.equals("<unknown>")) {
															adapter.artists.add(data);
														}
													}
													data = objectEntry.metadata.getAlbum();
													if (SearchResultAdapter.isNotEmpty(data) && !adapter.albums.contains(data)) {
														if (!data.equals("<unknown>")) {
															adapter.albums.add(data);
														}
													}
												}
											}
										}
									}

									CLAutoCompleteTextView searchTextView = (CLAutoCompleteTextView)controller.getRootView().findViewById(R.id.TopEditSearch);
									searchTextView.setAdapter(adapter);
								}
							});
						}
					});
				}
			}
		}
		// Runs on every tap, right away, so the search bar shows before any suggestions arrive.
		controller.setSearchState(TopBarController.SearchState.Search);
	}
}
