/*
 * Binds a list of SongInfo entries to the rows of a reorderable music list. getCount, getItem and
 * getView all read the public items list instead of the ArrayAdapter's own storage, so callers
 * fill and reorder items directly and then notify the adapter. Each row is inflated once, and its
 * child views are cached in a MusicViewHolder kept as the row's tag. A recycled row only has its
 * texts, grabber and new-tag visibility set again.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public final class MusicListReorderAdapter extends ArrayAdapter<SongInfo> {

    /**
     * Cached child views of one row, stored as the row view's tag so a recycled row skips the
     * findViewById lookups.
     */
    static final class MusicViewHolder {

        TextView albumView;

        TextView artistView;

        TextView titleView;

        TextView trackView;

        LinearLayout grabberLayout;

        RelativeLayout newTagLayout;

        /**
         * Copied from the bound song's own position field, not from the adapter index; -1 until
         * the holder is first bound.
         */
        int position = -1;
    }

    private Context        context;

    public List<SongInfo> items = new ArrayList<SongInfo>();    //list of songs

    public MusicListReorderAdapter(Context ctx) {
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // ArrayAdapter's resource.
        super(ctx, 0);
        context = ctx;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SongInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongInfo song = items.get(position);
        // A null entry hands back the incoming convertView unchanged, which is null when no row is
        // being recycled.
        if (song == null) {
            return convertView;
        }

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.music_listview_row_reorder, null);

            MusicViewHolder _holder = new MusicViewHolder();
            _holder.albumView = (TextView) convertView.findViewById(R.id.musicListViewAlbum);
            _holder.artistView = (TextView) convertView.findViewById(R.id.musicListViewArtist);
            _holder.trackView = (TextView) convertView.findViewById(R.id.musicListViewTrack);
            _holder.titleView = (TextView) convertView.findViewById(R.id.musicListViewTitle);
            _holder.grabberLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutGrabber);
            _holder.newTagLayout = (RelativeLayout) convertView.findViewById(R.id.musicListViewNew);

            convertView.setTag(_holder);
        }

        MusicViewHolder holder = (MusicViewHolder) convertView.getTag();
        holder.position = song.position;
        holder.albumView.setText(song.album);
        holder.artistView.setText(song.artist);
        holder.titleView.setText(song.title);
        // The shown track number is the display position plus one, so the first row reads "1."
        // whatever song.position holds.
        holder.trackView.setText(Integer.toString(position + 1) + ".");
        holder.grabberLayout.setVisibility(View.VISIBLE);

        //mark the new tag
        if (song.loaded && (holder.newTagLayout.getVisibility() != View.VISIBLE) && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
            holder.newTagLayout.setVisibility(View.VISIBLE);
        } else if ( !song.loaded && (holder.newTagLayout.getVisibility() != View.INVISIBLE) ) {
            holder.newTagLayout.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
