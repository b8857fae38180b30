/*
 * Drives PlaylistReorderActivity for a three-song music playlist by real touch events on the
 * DragSortListView. The songs are put in the static MusicPlaylistController.playlistItems, which
 * the activity reads and Save writes back. The test drags the first row's grabber below the last
 * row, presses Save, and expects the order "b c a", a finishing activity and RESULT_OK.
 */
package com.torletro.huf4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.browser.MusicPlaylistController;
import com.torletro.browser.SongInfo;
import com.torletro.dslv.DragSortListView;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Host;
import com.torletro.powerdvd.PMA140804_01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 18: the reorder screen: a row dragged by its grabber moves; Save hands the new order back. */
@RunWith(AppTestRunner.class)
public class PlaylistReorderTest {

    /**
     * Down time and event time are the same and the meta state is 0; the event is recycled once
     * dispatched, since it came from the pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingAMusicRowAndSavingReordersThePlaylist() throws Exception {
        Host.prepare();
        SparseArray<SongInfo> songs = new SparseArray<>();
        for (String title : new String[] {"a", "b", "c"}) {
            SongInfo song = new SongInfo("");
            song.title = title;
            song.itemId = "id_" + title;
            // Keys are 0, 1, 2 in insertion order, since each put uses the current size.
            songs.put(songs.size(), song);
        }
        MusicPlaylistController.playlistItems = songs;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistReorderActivity.class)
                .putExtra("playlistType", "musicPlaylist");
        Activity activity = Robolectric.buildActivity(PlaylistReorderActivity.class, intent).setup().get();
        assertNull(activity.getActionBar()); // it draws its own top bar
        DragSortListView list = activity.findViewById(R.id.music_listView);
        // The looper is idled so the list lays out its three rows before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getChildCount());

        // drag the first row by its grabber to below the last row
        View row = list.getChildAt(0);
        View grabber = row.findViewById(R.id.linearLayoutGrabber);
        // Starts at the grabber's centre and adds each ancestor's left and top up to the list,
        // giving list coordinates; for example, a 40-wide grabber at left 8 in a row at left 0
        // gives x = 28.
        float x = grabber.getWidth() / 2f;
        float y = grabber.getHeight() / 2f;
        for (View v = grabber; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // One pixel above the third row's bottom keeps the drop point inside that row.
        float end = list.getChildAt(2).getBottom() - 1;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, end);
        touch(list, MotionEvent.ACTION_UP, x, end);

        activity.findViewById(R.id.TopSaveButton).performClick();
        SparseArray<SongInfo> saved = MusicPlaylistController.playlistItems;
        assertEquals("b c a", saved.get(0).title + " " + saved.get(1).title + " " + saved.get(2).title);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
