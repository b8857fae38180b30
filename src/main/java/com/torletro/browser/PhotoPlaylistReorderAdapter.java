/*
 * Binds a list of MediaItem photos to reorderable grid cells. Each getView call decodes the item's
 * thumbnail file, rotates it when the item has a rotation, and shows it with the caption, a drag
 * grabber and a new tag. Cells are inflated once, and their views are cached in a PhotoViewHolder
 * stored as the view's tag. Callers change the public items list directly, and getItem returns
 * null, so items are read from that list.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.data.MediaItem;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.BitmapUtil;
import com.torletro.wonton.AppPreferences;

import java.util.ArrayList;

public final class PhotoPlaylistReorderAdapter extends BaseAdapter {
    private Context                context;//the hosting activity
    /**
     * Holds the last decoded thumbnail and is overwritten on every getView call; it keeps the
     * unrotated bitmap even when a rotated copy is displayed.
     */
    public Bitmap              currentBitmap;

    public ArrayList<MediaItem> items = new ArrayList<MediaItem>();//the MediaItem list

    final class PhotoViewHolder {
        public ImageView thumbnailView = null;

        public TextView descriptionView = null;

        RelativeLayout grabberLayout;

        public RelativeLayout newTagLayout = null;
    }

    public PhotoPlaylistReorderAdapter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MediaItem item = null;
        Log.d("PhotoPlaylistReorderAdapter", "getView()  enter position:" + String.valueOf(position));
        // item stays null when position is past the end of items.
        if (this.items.size() > position) {
            item = this.items.get(position);
        }

        PhotoViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.gridview_item_row_reorder, null);
            convertView.setDrawingCacheEnabled(false);

            holder = new PhotoViewHolder();
            // Cast to ImageViewEx, so the layout must use that class for R.id.thumbnail.
            holder.thumbnailView = (ImageViewEx) convertView.findViewById(R.id.thumbnail);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            holder.grabberLayout = (RelativeLayout) convertView.findViewById(R.id.linearLayoutGrabber_photo);
            holder.newTagLayout = (RelativeLayout) convertView.findViewById(R.id.photoGridViewNew);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 uses 4 bytes per pixel, and the file is decoded again on every bind because no
        // bitmap is cached per item.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        currentBitmap = BitmapFactory.decodeFile(item.thumbnailPath, options);
        // A nonzero rotation shows a rotated copy from BitmapUtil.rotateBitmap; zero shows the
        // decoded bitmap as is.
        if (item.rotation != 0) {
            final Bitmap bitmapRotation = BitmapUtil.rotateBitmap(currentBitmap, item.rotation);
            holder.thumbnailView.setImageBitmap(bitmapRotation);
        } else
            holder.thumbnailView.setImageBitmap(currentBitmap);

        holder.thumbnailView.setVisibility(View.VISIBLE);

        holder.descriptionView.setText(item.caption);
        holder.descriptionView.setVisibility(View.VISIBLE);

        holder.grabberLayout.setVisibility(View.VISIBLE);

        //mark the new tag, photo gridview
        if (item.hidden && (holder.newTagLayout.getVisibility() != View.VISIBLE) && AppPreferences.getInstance(App.getAppContext()).getIsShowNewTag()) {
            holder.newTagLayout.setVisibility(View.VISIBLE);
        } else if ( !item.hidden && (holder.newTagLayout.getVisibility() != View.GONE) ) {
            holder.newTagLayout.setVisibility(View.GONE);
        }

        return convertView;
    }
}
