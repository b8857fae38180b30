/*
 * Shows a list of media items as rows with a thumbnail, title, duration and a "new" marker, and
 * keeps the items in its own list instead of the ArrayAdapter's internal storage. setItems
 * replaces that list from a SparseArray and asks the view to redraw, and getItems builds a new
 * SparseArray from it. getView inflates a row only when no recycled view is passed in, and caches
 * the row's child views in a ViewHolder stored as the view's tag. On every bind it decodes the
 * thumbnail file, reformats the duration text and sets the marker from a preference. The context
 * given to the constructor must be an Activity, because getView casts it to inflate rows.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public final class VideoListAdapter2 extends ArrayAdapter<MediaItem> {

    /**
     * getCount, getItem and getView read only this list, so the ArrayAdapter storage, which the
     * constructor leaves empty, plays no part; setItems swaps in a whole new list rather than
     * editing this one.
     */
    public List<MediaItem> items = new ArrayList<>();
    private Context context = null;

    public VideoListAdapter2(Context aContext) {
        super(aContext, 0);
        // Kept for inflation in getView, which casts it to Activity; a non-Activity context fails
        // with ClassCastException when the first row is inflated.
        context = aContext;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final MediaItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Takes values in the SparseArray's ascending key order and drops the keys, so gaps close up:
     * keys 2, 5 and 9 become positions 0, 1 and 2.
     */
    public final void setItems(SparseArray<MediaItem> videoItems) {
        List<MediaItem> videoItems2 = new ArrayList<>(videoItems.size());
        for (int i = 0; i < videoItems.size(); i++)
            videoItems2.add(videoItems.valueAt(i));
        items = videoItems2;
        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup Parent) {

        // A null entry hands back convertView unchanged, which is null when no recycled row was
        // passed in.
        MediaItem item = items.get(position);
        if (item == null) {
            return convertView;
        }
        ViewHolder holder = null;
        // Only a fresh row pays for inflation and findViewById; a recycled row brings its holder
        // back through getTag below.
        if (null == convertView) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.video_listview_row_reorder, null);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.videoListViewThumb);
            holder.thumbDefault = (ImageView) convertView.findViewById(R.id.videoListViewThumbDefault);
            holder.duration = (TextView) convertView.findViewById(R.id.videoListViewFileDuration);
            holder.title = (TextView) convertView.findViewById(R.id.videoListViewFileTitle);
            holder.grabber = (RelativeLayout) convertView.findViewById(R.id.linearLayoutGrabber_video);
            holder.newTag = (RelativeLayout) convertView.findViewById(R.id.videoListViewNew);
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        // The file is decoded on each bind; when it cannot be decoded, decodeFile returns null and
        // setImageBitmap(null) clears any image left by the row's previous item.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmpImage;
        bmpImage = BitmapFactory.decodeFile(item.thumbPath, options);
        holder.thumb.setImageBitmap(bmpImage);
        holder.thumb.setVisibility(View.VISIBLE);
        holder.duration.setVisibility(View.VISIBLE);
        holder.title.setVisibility(View.VISIBLE);
        holder.title.setText(item.title);
        // duration is "h:mm:ss"; hide the hours when zero and show nothing for a zero duration
        String str_time[] = item.duration.split(":");
        // The duration needs at least three colon-separated numeric parts, or the indexing or
        // parsing throws.
        int hours = Integer.parseInt(str_time[0]);
        int minutes = Integer.parseInt(str_time[1]);
        int seconds = Integer.parseInt(str_time[2]);
        String timeFormat = "";
        if (hours == 0 && minutes == 0 && seconds == 0)
            timeFormat = "";
        else {
            // Minutes lose a leading zero through Integer.toString, but seconds keep their text:
            // "0:03:07" gives "3:07", "1:03:07" stays "1:03:07", and "0:00:00" gives an empty
            // string.
            if (hours == 0) {
                timeFormat = Integer.toString(minutes)+":"+str_time[2];
            } else {
                timeFormat = Integer.toString(hours)+":"+str_time[1]+":"+str_time[2];
            }
        }
        holder.duration.setText(timeFormat);
        holder.grabber.setVisibility(View.VISIBLE);

        // The preference is read only when a loaded item's marker is not yet visible, and the
        // marker is hidden only for items that are not loaded, so no call is made when it is
        // already in the right state.
        if (item.isLoaded == true && holder.newTag.getVisibility() != View.VISIBLE) {
            AppPreferences settings = AppPreferences.getInstance(App.getAppContext());
            boolean isNewShow = settings.getIsShowNewTag();
            if (isNewShow == true)
                holder.newTag.setVisibility(View.VISIBLE);
        } else if (item.isLoaded == false && holder.newTag.getVisibility() != View.GONE) {
            holder.newTag.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Keys run 0 to size-1 in list order, and the same MediaItem references go in, so
     * setItems(getItems()) gives the same order.
     */
    public final SparseArray<MediaItem> getItems() {
        // copy the elements
        List<MediaItem> itemList = this.items;
        SparseArray<MediaItem> items = new SparseArray<MediaItem>(itemList.size());
        for (int i = 0; i < itemList.size(); i++) {
            items.put(i, itemList.get(i));
        }
        return items;
    }

    @Override
    public final long getItemId(int pos) {
        // The id is the position, so it follows the row's place in the list and not the item.
        return pos;
    }

    /**
     * Holds one row's child views so that rebinding a recycled row skips findViewById.
     */
    static final class ViewHolder {

        public ImageView thumb = null;
        public ImageView thumbDefault = null;
        public TextView title = null;
        public TextView duration = null;
        public RelativeLayout grabber;
        public RelativeLayout newTag = null;
    }

}
