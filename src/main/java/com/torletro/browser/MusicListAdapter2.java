/*
 * Turns SongInfo items into music list rows, each keyed by the item's own position field, and
 * tracks which rows are checked, which one is playing and which carry a new-content tag. addItem
 * files each item in itemsById and restores its checked state from the host. getView looks the
 * item up again by adapter position and either refreshes or fully refills a recycled row through
 * its RowHolder. Row, long-press and checkbox clicks report that item position to the item-click
 * listener. The fast-scroll section index is built outside and handed over through
 * setSectionIndex.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FileNames;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.NewContentTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list adapter for showing songs with title, artist, album and duration, with a section index for fast scrolling.
 */
class MusicListAdapter2 extends ArrayAdapter<SongInfo> implements SectionIndexer {

	final static String logTag = "j";

    final ListView listView; // It is used in getView()

	BrowserView.DataListener callback;
	BrowserView.ItemClickListener listener;
    boolean selectionMode = false;
    
	private int playingPosition = -1; // -1 means no row is playing.
    
    /**
     * Keyed by SongInfo.position rather than list index; getView uses the adapter position as the
     * key, so a row finds its item only when the item's position equals its place in the list.
     */
    SparseArray<SongInfo> itemsById = new SparseArray<SongInfo>();

    /**
     * Holds item positions as boxed Integers; indexOf compares by equals, so membership tests are
     * linear scans.
     */
    ArrayList<Integer> checkedIds = new ArrayList<Integer>();
    
    private final MediaSource artLoader;
	
    private ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();

    private final int decodeSize;

	View headerView;
	View footerView;

	HufHost host;

	MusicListAdapter2(
			final HufHost host,
			final ListView listView,
			final MediaSource artLoader) {
		// getView is overridden and inflates its own row layout, so the layout given to the
		// superclass is not what rows show.
		super(host, R.layout.music_listview_row_details);
		this.host = host;
		this.listView = listView;
		decodeSize = this.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
		this.artLoader = artLoader;
	}

	/**
	 * sectionPositions maps a section name to the list position where it starts;
	 * sectionNameByPosition maps a position back to its name. setSectionIndex replaces both
	 * wholesale.
	 */
	HashMap<String, Integer> sectionPositions = new LinkedHashMap<String, Integer>();
	HashMap<Integer, String> sectionNameByPosition = new LinkedHashMap<Integer, String>();
	String sectionNames[];
	ArrayList<String> sectionList = null;

	public final void setSectionIndex(
			HashMap<String, Integer> sectionPositions,
			HashMap<Integer, String> sectionNameByPosition,
			ArrayList<String> sectionList
	) {
		this.sectionPositions = sectionPositions;
		this.sectionNameByPosition = sectionNameByPosition;
		this.sectionList = sectionList;

		// The names are copied into a fresh array, so later changes to sectionList reach
		// getSections only after another call here; sectionList must not be null.
		int size = sectionList.size();
		sectionNames = new String[size];

		sectionList.toArray(sectionNames);
	}


	@Override
	public int getPositionForSection(int sectionIndex) {
		// Returns 0 when no index has been set, when sectionIndex is out of range, or when the
		// name has no position. Example: names {"A","B"} with positions A=0 and B=12 give 12 for
		// index 1, while index 5 is caught and gives 0.
		try {
			if (sectionNames == null) {
				return 0;
			}
			if (sectionPositions.get(sectionNames[sectionIndex]) == null) {
				return 0;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(logTag, "getPositionForSection ArrayIndexOutOfBoundsException");
			e.printStackTrace();
			return 0;
		}
		return sectionPositions.get(sectionNames[sectionIndex]);

	}

	@Override
	public int getSectionForPosition(int position) {
		// Only positions present as keys resolve to a section; any other position falls back to
		// section 0, as does a name missing from sectionList.
		if (sectionNameByPosition.get(position) == null) {
			return 0;
		}
		int index = sectionList.indexOf(sectionNameByPosition.get(position));
		return (index < 0) ? 0 : index;
	}

	@Override
	public Object[] getSections() {
		// Stays null until setSectionIndex has run.
		return sectionNames;
	}

    /**
     * Detaches the header and footer, hides the list and recycles the cached bitmaps.
     */
    final void releaseResources() {
		this.listView.removeHeaderView(headerView);
		this.listView.removeFooterView(footerView);
		this.listView.setVisibility(View.INVISIBLE);
		// Bitmaps are recycled before the map is cleared, because a recycled bitmap can no longer
		// be drawn and must not stay reachable from the cache.
		for (final Bitmap b : bitmapCache.values()) {
            b.recycle();
        }
        bitmapCache.clear();
    }

    /**
     * Adds the item unless one with the same position is already present.
     */
    final void addItem(final SongInfo item) {
        // A second item with a position already present is dropped, even if it points to another
        // file.
        if (itemsById.indexOfKey(item.position) < 0) {
        	// The loaded flag records whether the tracker reports new content for this item;
        	// getView uses it to show or hide the new tag.
        	item.loaded = NewContentTracker.getInstance(host).hasNewContentForKey(item.itemId, item.position);	
        	itemsById.put(item.position, item);
        	super.add(item);
        	// Checked state is restored from the host's list of checked file paths, so a selection
        	// survives clearing and reloading the items.
        	if (host.getIndexOfCheckedFilePath(item.filePath) != -1) {
        		if (checkedIds.indexOf(item.position) == -1) {
        			checkedIds.add(item.position);
        		}
        	}
        } 		
    }

    /***
     * Set the playing position to redraw the playing indicator.
     * @param position
     */
    final void setPlayingPosition(final int position) {
    	int prePosition = playingPosition;
	    // Rows are found by the "playing_" tags that getView sets; rows off screen are not found,
	    // but getView sets their indicator from playingPosition when they are drawn. With -1 the
	    // tag matches no row.
	    View prePlayingRow = listView.findViewWithTag("playing_" + prePosition);
		if (prePlayingRow != null) {
			prePlayingRow.setVisibility(View.INVISIBLE);
		}
		playingPosition = position;
    	View newPlayingRow = listView.findViewWithTag("playing_" + playingPosition);
		if (newPlayingRow != null) {
			newPlayingRow.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Logs each data change.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(logTag, "notifyDataSetChanged");
    }
    
    /**
     * Check if the specified item is current in checked state. The specified index is position.
     */
    final boolean isChecked(final int index) {
    	return checkedIds.indexOf(index) != -1;
    }
    
    /**
     * Resets the playing position, the selection mode and all items.
     */
    final void clearItems() {
    	// playingPosition goes back to -1, the value no row ever matches.
    	playingPosition = -1;
        selectionMode = false;
        checkedIds.clear();
        itemsById.clear();
        super.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Reuses the row when it already shows the same item; otherwise fills it anew.
     */
    @Override
    public View getView(
            final int position,
            final View convert,
            final ViewGroup parent) {
    	SongInfo album = itemsById.get(position);
        View retView = convert;
        // Listeners and the holder are set up only when a row is first inflated; recycled rows
        // keep them.
        if (retView == null) {
            LayoutInflater inflator = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retView = inflator.inflate(R.layout.music_listview_row_allsong_details, null);
            retView.setOnClickListener(rowClickListener);
            retView.setOnLongClickListener(rowLongClickListener); 
            retView.findViewById(R.id.musicListViewCheckBox).setOnClickListener(checkboxClickListener);
            RowHolder holder = new RowHolder();
            holder.playingIndicator = (View)retView.findViewById(R.id.musicListViewPlaying);
            holder.albumView = (TextView)retView.findViewById(R.id.musicListViewAlbum);
            holder.artistView = (TextView)retView.findViewById(R.id.musicListViewArtist);
            holder.durationView = (TextView)retView.findViewById(R.id.musicListViewDuration);
            holder.titleView = (TextView)retView.findViewById(R.id.musicListViewTitle);
            holder.checkBox = (CheckBox)retView.findViewById(R.id.musicListViewCheckBox);
            holder.newTag = (RelativeLayout) retView.findViewById(R.id.musicListViewNew);
            retView.setTag(holder);
        }
        
        RowHolder holder = (RowHolder)retView.getTag();
        /*
         * Album and artist visibility comes from a resource value.
         */

        int visibility = FileNames.toVisibility(host.getResources().getInteger(R.integer.MusicListView_rowDetailVisibility));
        holder.albumView.setVisibility(visibility);
        holder.artistView.setVisibility(visibility);
        // The shortcut is keyed on both position and file path, so a recycled row that held
        // another song at the same position after a reload is still refilled; only the checkbox
        // visibility and checked state are refreshed, because selection mode and checked items
        // can change without the item changing.
        if (holder.rowId == album.position && album.filePath.equals(holder.filePath)) {
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
            holder.checkBox.setChecked(isChecked(album.position));
            return retView; // View remains unchanged
        }
        holder.rowId = album.position;
        holder.filePath = album.filePath;
        // These tags are what setPlayingPosition and checkboxClickListener read back.
        holder.playingIndicator.setTag("playing_" + album.position);
        holder.checkBox.setTag("chkbox_" + album.position);
        retView.setTag(holder);
        
        holder.albumView.setText(album.album);
        holder.artistView.setText(album.artist);
        holder.titleView.setText(album.title);
        
        // The duration is split into three colon-separated parts: hours, minutes, seconds.
        // "0:03:25" becomes "3:25", "1:02:05" stays "1:02:05", and "0:00:00" becomes an empty
        // string, so a zero length shows nothing.
        String[] separateDuration = album.duration.split(":");
        int hour = Integer.parseInt(separateDuration[0]);
        int min = Integer.parseInt(separateDuration[1]); 
        String duration = "";
        if (hour == 0) {
        	duration = Integer.toString(min) + ":" + separateDuration[2];	
        } else {
        	duration = Integer.toString(hour) + ":" + separateDuration[1] + ":" + separateDuration[2];
        }
        if (hour == 0 && min == 0 && (Integer.parseInt(separateDuration[2]) == 0)) {
        	duration = "";
        }
        holder.durationView.setText(duration);
     	
        holder.playingIndicator.setVisibility(album.position == playingPosition ? View.VISIBLE : View.INVISIBLE);
	    if (selectionMode) {
	    	holder.checkBox.setVisibility(View.VISIBLE);
	    	holder.checkBox.setChecked(isChecked(album.position));
	    } else {
	    	holder.checkBox.setVisibility(View.INVISIBLE);
	    }

	    // Fast scroll is turned off when there is one item, or when the visible span plus two
	    // equals the item count. Example: 10 items with rows 0 to 8 visible gives 8 - 0 + 2 = 10,
	    // so it is turned off; with rows 0 to 5 visible it is turned on. The enabled flag is set
	    // only when the always-visible flag differs, which avoids repeated calls.
	    if ((itemsById.size() > 1 && listView.getFirstVisiblePosition() >= 0 && listView.getLastVisiblePosition() >= 0 && listView.getLastVisiblePosition() - listView.getFirstVisiblePosition() + 2 == itemsById.size()) ||
	    		itemsById.size() == 1) {
	    	if (listView.isFastScrollAlwaysVisible() == true) {
                listView.setFastScrollAlwaysVisible(false);
	    		listView.setFastScrollEnabled(false);
            }
		} else {
            if (listView.isFastScrollAlwaysVisible() == false) {
                listView.setFastScrollAlwaysVisible(true);
                listView.setFastScrollEnabled(true);
            }
        }

	    // The tag needs the loaded flag and the show-new-tag preference; the visibility checks
	    // skip calls that would change nothing.
	    if(album.loaded && holder.newTag.getVisibility() != View.VISIBLE && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag()){
            holder.newTag.setVisibility(View.VISIBLE);
        } else if (!album.loaded && holder.newTag.getVisibility() != View.GONE) {
            holder.newTag.setVisibility(View.GONE);
        }

        return retView;
    }
    
    /**
     * Caches a row's views together with the identity (position and file path) of the item last
     * bound, which getView compares to decide whether to refill.
     */
    static final class RowHolder {

        /**
         * -1 marks a holder that has not been bound yet.
         */
        int rowId = -1;
        
        String filePath;
        
        View playingIndicator;

        TextView durationView;
        
        TextView titleView;
        
        TextView albumView;
        
        TextView artistView;

        CheckBox checkBox;
        
        RelativeLayout newTag = null;

    }

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        public final void onClick(
                final View row) {
            if (listener == null) return;
            RowHolder holder = (RowHolder)row.getTag();
            if (holder == null) {
                Log.w(logTag, "Row clicked, but w/o holder to know rowId");
                return;
            }
            Log.v(logTag, "onClick: " + holder.rowId);
            // The listener receives the item position held in the holder, not the row's index on
            // screen.
            listener.onClick(holder.rowId);
        }
    };

    private View.OnClickListener checkboxClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener == null) return;
            String rowId = (String) v.getTag();
            if (TextUtils.isEmpty(rowId)) {
                Log.w(logTag, "Checkbox clicke, but rowId is unknown");
                return;
            }
            // Tag has the form "chkbox_<rowId>".
            listener.onClick(Integer.parseInt(rowId.substring(7)));
		}
    };
    
    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
    	public final boolean onLongClick(View row) {
    		if (listener == null) return false;
            RowHolder holder = (RowHolder)row.getTag();
            if (holder == null) {
                Log.w(logTag, "Row clicked, but w/o holder to know rowId");
                return false;
            }
            Log.v(logTag, "onLongClick: " + holder.rowId);
            listener.onLongClick(holder.rowId);
            // Returning true consumes the long press so it is not also handled as a click; the
            // early returns give false and leave default handling in place.
            return true;
    	}
    };

}
