/*
 * Lets the user drag items to reorder one of three shared static playlists (music, video or
 * photo), chosen by the playlistType intent extra. onCreate inflates the matching layout, applies
 * the saved background and fills the adapter from the static list. Music is copied out of a
 * SparseArray, video is handed to setItems, and photo shares the static list itself. The shared
 * onDrop listener moves items inside the adapter. Save writes the new order back to the static
 * field and returns RESULT_OK, while Back nulls all three static lists and returns
 * RESULT_CANCELED. Every method branches on the same playlistType string, compared
 * case-insensitively.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.browser.MediaItem;
import com.torletro.browser.MusicListReorderAdapter;
import com.torletro.browser.MusicPlaylistController;
import com.torletro.browser.NativeGridView;
import com.torletro.browser.PhotoPlaylistReorderAdapter;
import com.torletro.browser.SongInfo;
import com.torletro.browser.VideoListAdapter2;
import com.torletro.browser.VideoListView;
import com.torletro.dslv.DragSortListView;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class PlaylistReorderActivity extends HufHost implements View.OnClickListener {

    /**
     * Only the adapter that matches playlistType is used; the other two stay null.
     */
    private MusicListReorderAdapter musicAdapter = null;
    private VideoListAdapter2 videoAdapter = null;
    private PhotoPlaylistReorderAdapter photoAdapter = null;
    private String playlistType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // playlistType is read before super.onCreate, so it is already set if the base class's
        // creation calls getContentViewId, which compares it.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	playlistType = extras.getString("playlistType");
        }
        super.onCreate(savedInstanceState);

        LayoutInflater mInflater = getLayoutInflater();
        // If playlistType matches none of the three types, v stays null and the background step
        // below is skipped.
        View v = null;
        if( playlistType.equalsIgnoreCase("musicPlaylist") ){
            v = mInflater.inflate(R.layout.music_listview_reorder, null);
            musicAdapter = new MusicListReorderAdapter(this);
        }
        else if( playlistType.equalsIgnoreCase("videoPlaylist") ){
            v = mInflater.inflate(R.layout.video_listview_reorder, null);
            videoAdapter = new VideoListAdapter2(this);
        }
        else if( playlistType.equalsIgnoreCase("photoPlaylist") ){
            v = mInflater.inflate(R.layout.gridview_item_reorder, null);
            photoAdapter = new PhotoPlaylistReorderAdapter(this);
        }
        
        AppPreferences sp = AppPreferences.getInstance(App.getAppContext());
        int curr_id = -1;
        if(sp != null){
        	curr_id = sp.getBackgroundID();
        }
        // The root view and the top bar are re-skinned only when a custom background is set (id >
        // 0). The top bar then gets the top_bg drawable.
        if(curr_id > 0 && v != null){
            v.setBackgroundResource(curr_id);
            View hv = (View) v.findViewById(R.id.PlaylistReorderTopUI);
            if(hv != null)
                hv.setBackgroundResource(R.drawable.top_bg);
        }

        setContentView(v);

        // The adapters are built again here, replacing those created above. They are bound after
        // setContentView, once findViewById can reach the list.
        if( playlistType.equalsIgnoreCase("musicPlaylist") ){
            musicAdapter = new MusicListReorderAdapter(this);
            DragSortListView lv = (DragSortListView) getActivity().findViewById(R.id.music_listView);
            if (lv != null) {
                lv.setAdapter(musicAdapter);
                lv.setDropListener(onDrop);
            }
            musicAdapter.items.clear(); //clear items in adapter
            musicAdapter.notifyDataSetChanged();
            // valueAt walks the SparseArray in ascending key order, so the copy follows the stored
            // playlist positions. For example, keys 0, 1, 2 give their items in that order.
            SparseArray playlist = MusicPlaylistController.playlistItems;
            List items = new ArrayList<>(playlist.size());
            for (int i = 0; i < playlist.size(); i++) {
                items.add(playlist.valueAt(i));
            }
            // The adapter gets a new ArrayList, so drops edit this copy and leave
            // MusicPlaylistController.playlistItems untouched until Save.
            musicAdapter.items = items;
            musicAdapter.notifyDataSetChanged();
        }
        else if( playlistType.equalsIgnoreCase("videoPlaylist") ){
            videoAdapter = new VideoListAdapter2(this);
            DragSortListView lv = (DragSortListView) getActivity().findViewById(R.id.video_listView);
            if (lv != null) {
                lv.setAdapter(videoAdapter);
                lv.setDropListener(onDrop);
            }
            videoAdapter.items.clear(); //clear items in adapter
            videoAdapter.notifyDataSetChanged();
            videoAdapter.setItems(VideoListView.playlistItems);
        }
        else if( playlistType.equalsIgnoreCase("photoPlaylist") ){
            photoAdapter = new PhotoPlaylistReorderAdapter(this);
            DragSortListView lv = (DragSortListView) getActivity().findViewById(R.id.photo_listView);
            if (lv != null) {
                lv.setAdapter(photoAdapter);
                lv.setDropListener(onDrop);
            }
            photoAdapter.items.clear(); //clear items in adapter
            photoAdapter.notifyDataSetChanged();
            // The adapter shares the static photo list rather than a copy, so drops reorder
            // NativeGridView.selectedItems directly even before Save.
            photoAdapter.items = NativeGridView.selectedItems;
            photoAdapter.notifyDataSetChanged();
        }

        Button saveButton = (Button) getActivity().findViewById(R.id.TopSaveButton);
        if(saveButton!=null) {
            saveButton.setOnClickListener(this);
        }
        Button backButton = (Button) getActivity().findViewById(R.id.TopBackButton);
        if(backButton!=null) {
            backButton.setOnClickListener(this);
        }

    }


    @Override
    public void onDestroy() {
        // Only the photo adapter holds a bitmap. It is recycled once and set to null, and then a
        // garbage collection is requested.
        if( playlistType.equalsIgnoreCase("photoPlaylist") ){
        	if (photoAdapter.currentBitmap != null && !photoAdapter.currentBitmap.isRecycled()) {
        		photoAdapter.currentBitmap.recycle();
        		photoAdapter.currentBitmap = null;
        	}
        	System.gc();
        }
        super.onDestroy();
    }

    @Override
    protected final int getContentViewId() {

        // Any value other than the music and video types falls through to the photo layout.
        if(playlistType.equalsIgnoreCase("musicPlaylist") ){
            return R.layout.music_listview_reorder;
        }
        else if( playlistType.equalsIgnoreCase("videoPlaylist") ){
            return R.layout.video_listview_reorder;
        }
        else {
            return R.layout.gridview_item_reorder;
        }

    }



    @Override
    protected final void onVolumeChanged() {}

    @Override
    protected final void onHeadsetChanged() {}

    @Override
    protected final String getWebPageUrl() {
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);

        // Back sets all three static lists to null, not just the one being edited, so the caller
        // finds every playlist null after a cancel.
        MusicPlaylistController.playlistItems = null;
        VideoListView.playlistItems = null;
        NativeGridView.selectedItems = null;

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.TopSaveButton:
                if(playlistType.equalsIgnoreCase("musicPlaylist") ){
                    MusicPlaylistController.playlistItems = null;
                    List items = musicAdapter.items;
                    // The playlist is rebuilt with keys 0..n-1 in the adapter's current order. For
                    // example, adapter [C, A, B] becomes {0:C, 1:A, 2:B}.
                    SparseArray playlist = new SparseArray<>(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        playlist.put(i, items.get(i));
                    }
                    MusicPlaylistController.playlistItems = playlist;
                }
                else if( playlistType.equalsIgnoreCase("videoPlaylist") ){
                    VideoListView.playlistItems = null;
                    // Whatever list getItems returns becomes the new video playlist.
                    VideoListView.playlistItems = videoAdapter.getItems();
                }
                else if( playlistType.equalsIgnoreCase("photoPlaylist") ){
                    NativeGridView.selectedItems = null;
                    // The photo adapter already shares NativeGridView.selectedItems, so this puts
                    // back the same list the drops reordered.
                    NativeGridView.selectedItems = photoAdapter.items;
                }
                // RESULT_OK tells the caller that the static list now holds the new order.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case R.id.TopBackButton:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public final void drop(int fromPosition, int toPosition) {
            // Dropping an item on its own position changes nothing, so no redraw happens.
            if (fromPosition != toPosition) {
            
                if( playlistType.equalsIgnoreCase("musicPlaylist") ){
                	// Items move by remove-then-insert, so toPosition is counted on the list after
                	// removal. Moving from 0 to 2 in [A, B, C, D] removes A, giving [B, C, D],
                	// then inserts it at 2, giving [B, C, A, D].
                	SongInfo song = musicAdapter.items.get(fromPosition);
                	musicAdapter.items.remove(fromPosition);
                	musicAdapter.items.add(toPosition, song);
                	musicAdapter.notifyDataSetChanged();
                }
                else if( playlistType.equalsIgnoreCase("videoPlaylist") ){
                	MediaItem video = videoAdapter.items.get(fromPosition);
                	videoAdapter.items.remove(fromPosition);
                	videoAdapter.items.add(toPosition, video);
                	videoAdapter.notifyDataSetChanged();
                }
                else if( playlistType.equalsIgnoreCase("photoPlaylist") ){
                	com.torletro.data.MediaItem photo = photoAdapter.items.get(fromPosition);
                	photoAdapter.items.remove(fromPosition);
                	photoAdapter.items.add(toPosition, photo);
                	photoAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
