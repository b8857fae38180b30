/*
 * Offers search suggestions by matching the typed text against the titles, artists and albums
 * lists. The Filter builds a fresh list of SearchCriteria on Android's filter worker thread.
 * publishResults swaps that list into results under resultsLock, and getView and getItemText read
 * results under the same lock. Each row shows the matched text and, for artist or album matches, a
 * type icon.
 */
package com.torletro.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse.SearchCriteria;

import java.util.ArrayList;

final class SearchResultAdapter extends ArrayAdapter {
	Context context;
	/**
	 * Chooses which lists the filter searches; only Music adds artists and albums.
	 */
	SearchType searchType = SearchType.Video;

	/**
	 * Guards copying the source lists during filtering; resultsLock separately guards swapping and
	 * reading results.
	 */
	final Object filterLock = new Object();
	private final Object resultsLock = new Object();
	ArrayList<String> titles = new ArrayList<>();
	ArrayList<String> artists = new ArrayList<>();
	ArrayList<String> albums = new ArrayList<>();
	ArrayList<SearchCriteria> results = new ArrayList<SearchCriteria>();
	/**
	 * Becomes true once any artist or album row is drawn and stays true until clear, so later
	 * title rows stop hiding their icon slot.
	 */
	boolean showTypeIcons = false;

	@Override
	public Object getItem(int position) {
		// Returns the matched text rather than the SearchCriteria, or null past the end of
		// results.
		return getItemText(position);
	}

	/**
	 * True for any non-null object other than the empty string.
	 */
	static boolean isNotEmpty(Object object) {
		if (object == null)
			return false;
		return !"".equals(object);
	}

	public SearchResultAdapter(Context context, SearchType type) {
		super(context, R.layout.view_search_result);
		this.context = context;
		searchType = type;
	}

	@Override
	public void clear() {
		showTypeIcons = false;
		titles.clear();
		artists.clear();
		albums.clear();
		results.clear();
	}

	public interface TouchCallback {
		void onTouched();
	}

	public TouchCallback touchCallback;

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (touchCallback != null)
				touchCallback.onTouched();
			// Returning false leaves the event unconsumed, so the list still handles taps and
			// scrolls.
			return false;
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resultView = convertView;
		// Only newly inflated rows build a holder; recycled rows reuse the one stored in their
		// tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resultView = inflater.inflate(R.layout.view_search_result, parent, false);

			ImageView searchTypeImg = (ImageView) resultView.findViewById(R.id.searchTypeImg);
			TextView searchValue = (TextView) resultView.findViewById(R.id.searchValue);
			ResultViewHolder viewHolder = new ResultViewHolder();
			viewHolder.icon = searchTypeImg;
			viewHolder.label = searchValue;

			resultView.setTag(viewHolder);
		}

		SearchCriteria.SearchType searchType = SearchCriteria.SearchType.Title;
		String item;
		synchronized (resultsLock) {
			// Results may have been swapped for a shorter list since the count was read; null is
			// returned then.
			if (position >= results.size())
				return null;
			item = results.get(position).searchValue;
			searchType = results.get(position).searchType;
		}

		ResultViewHolder viewHolder = (ResultViewHolder) resultView.getTag();
		if (item != null && !item.equals("") && searchType != null) {
			if (viewHolder.icon != null) {
				viewHolder.icon.setTag(searchType);
				// Artist rows get the artist icon; any other non-title type gets the album icon.
				if (searchType != SearchCriteria.SearchType.Title) {
					showTypeIcons = true;

					int iconResId;
					if (searchType == SearchCriteria.SearchType.Artist) {
						iconResId = R.drawable.tab_artist_btn;
					}
					else {
						iconResId = R.drawable.tab_album_btn;
					}

					viewHolder.icon.setImageResource(iconResId);
					viewHolder.icon.setVisibility(View.VISIBLE);
				}
				else {
					// Title rows clear the image; once any icon has shown, visibility is left as
					// is, so a recycled artist row keeps its slot visible but blank.
					viewHolder.icon.setImageResource(0);
					if (!showTypeIcons) {
						viewHolder.icon.setVisibility(View.GONE);
					}
				}
			}

			if (viewHolder.label != null) {
				viewHolder.label.setText(item);
			}
		}
		resultView.setTag(viewHolder);
		resultView.setOnTouchListener(touchListener);
		return resultView;

	}

	@Override
	public int getCount() {
		if (results != null) {
			return results.size();
		}
		else {
			return 0;
		}
	}

	private String getItemText(int position) {
		synchronized (resultsLock) {
			if (results == null || results.size() <= position)
				return null;

			return results.get(position).searchValue;
		}
	}

	final class ResultViewHolder {
		public ImageView icon = null;
		public TextView label = null;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	Filter filter = new Filter() {
		public FilterResults filterResults = new FilterResults();

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// A fresh result object on each pass keeps this pass from appending to the previous
			// pass's values.
			filterResults = new FilterResults();

			// For Music the matches for one text form a single list: artist matches first, then
			// album matches, then title matches.
			switch (searchType) {
				case Music:
					if (artists != null)
						filterList(artists, constraint, filterResults, SearchCriteria.SearchType.Artist);
					if (albums != null)
						filterList(albums, constraint, filterResults, SearchCriteria.SearchType.Album);
					break;

				default:
					break;
			}

			if (titles != null)
				filterList(titles, constraint, filterResults, SearchCriteria.SearchType.Title);

			return filterResults;
		}

		private void filterList(final ArrayList<String> inputList, CharSequence prefix, FilterResults res, SearchCriteria.SearchType type) {
			// Empty text yields an empty list, replacing whatever an earlier call in the same pass
			// stored.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<SearchCriteria> list;
				synchronized (filterLock) {
					list = new ArrayList<SearchCriteria>();
				}
				res.values = list;
				res.count = list.size();
			}
			else {
				// The text is lowercased and split on runs of whitespace; for example "Blue  Sky"
				// gives ["blue","sky"], which matches "Sky Blue Live" but not "Blue Moon".
				String[] searchTerms = prefix.toString().toLowerCase().split("\\s+");
				ArrayList<String> normalized;
				synchronized (filterLock) {
					// The loop iterates a snapshot copied under filterLock rather than the shared
					// list.
					normalized = new ArrayList<String>(inputList);
				}

				final int count = normalized.size();
				final ArrayList<SearchCriteria> newList = new ArrayList<SearchCriteria>();

				for (int i = 0; i < count; i++) {
					final String value = normalized.get(i);
					final String valueText = value.toLowerCase();

					// Compares against search terms, match all
					if (containsAllTerms(valueText, searchTerms)) {
						newList.add(new SearchCriteria(type, value));
					}
				}

				// The first call to produce matches sets the list; later calls append to it and
				// add to the count.
				if (res.values == null) {
					res.values = newList;
					res.count = newList.size();
				}
				else {
					try {
						((ArrayList<SearchCriteria>) res.values).addAll(newList);
						res.count += newList.size();
					}
					catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (resultsLock) {
				SearchResultAdapter.this.results = (ArrayList<SearchCriteria>) results.values;
			}

			// Zero matches invalidates the data set instead of reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			}
			else {
				notifyDataSetInvalidated();
			}
		}

		private boolean containsAllTerms(String value, String[] searchTerms) {
			for (String term : searchTerms) {
				if (!value.contains(term)) {
					return false;
				}
			}
			return true;
		}
	};

}
