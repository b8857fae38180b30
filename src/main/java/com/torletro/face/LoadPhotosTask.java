/*
 * Loads the album's photos in the background, then wires up the photo screen on the UI thread.
 * doInBackground finds the tag linked to the album cluster and reads its face summaries. It sorts
 * them newest first by file time, keeps one item per photo path and stores the list in
 * fragment.photos. onPostExecute then creates the grid adapter, the wrap-around preview pager, the
 * preview and delete button listeners, the delete popup, the optional face-rect toggle and the
 * grid's scroll listener. The pager adapter reads photos, so it is built only after the list has
 * loaded.
 */
package com.torletro.face;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;

import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.FaceSample;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.service.FaceUtil;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LoadPhotosTask extends AsyncTask {
    final PhotoFragment fragment;
    final RecyclerView recyclerView;
    LoadPhotosTask(PhotoFragment fragment, RecyclerView view) {
        this.fragment = fragment;
        this.recyclerView = view;
    }

    @Override
    protected void onPostExecute(Object isNeedUpdate) {
        super.onPostExecute((Boolean) isNeedUpdate);
        // The grid adapter is created only here, so fragment.adapter is null until loading
        // finishes; setSelectMode checks for that.
        fragment.adapter = fragment.new PhotoGridAdapter();
        recyclerView.setAdapter(fragment.adapter);

        // Bind subscale view
        View res = fragment.rootView;
        fragment.previewLayout = (RelativeLayout) res.findViewById(R.id.layout_preview);
        fragment.viewPager = (ViewPager) res.findViewById(R.id.layout_preview_view_pager);
        fragment.pagerAdapter = fragment.new PreviewPagerAdapter();
        fragment.viewPager.setAdapter(fragment.pagerAdapter);
        // Register the page listener
        ViewPager pager = fragment.viewPager;
        PagerListener pagerListener = new PagerListener(fragment.viewPager);
        pager.addOnPageChangeListener(pagerListener);
        // Any touch on the pager stops the slideshow; the listener returns false, so the swipe
        // still reaches the pager.
        fragment.viewPager.setOnTouchListener(new PreviewTouchListener(fragment));

        ((Button) res.findViewById(R.id.btn_back)).setOnClickListener(new BackClickListener(fragment));
        ((ImageButton) res.findViewById(R.id.btn_share)).setOnClickListener(new ShareClickListener(fragment));
        ((ImageButton) res.findViewById(R.id.btn_next)).setOnClickListener(new NextClickListener(fragment));
        ((ImageButton) res.findViewById(R.id.btn_previous)).setOnClickListener(new PreviousClickListener(fragment));
        // Inflating the popup needs an activity, so when the fragment is detached the delete popup
        // is not created.
        if (fragment.getActivity() != null) {
            View delete = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.popup_photo_delete,
                    (ViewGroup) fragment.rootView, false);
            delete.findViewById(R.id.btn_delete_item).setOnClickListener(new DeleteConfirmListener(fragment));
            delete.findViewById(R.id.btn_delete_cancel).setOnClickListener(new DeleteCancelListener(fragment));

            // The popup is focusable, has a transparent background and accepts outside touches, so
            // a tap outside it dismisses it.
            fragment.deletePopup = new PopupWindow(delete, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            fragment.deletePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            fragment.deletePopup.setOutsideTouchable(true);
        }

        res.findViewById(R.id.btn_delete).setOnClickListener(new DeleteMenuClickListener(fragment));

        fragment.playButton = (ImageButton) res.findViewById(R.id.btn_play_or_pause);
        fragment.playButton.setOnClickListener(new PlayPauseClickListener(fragment));

        // Face rect toggle is shown only when enabled in preferences
        fragment.faceRectButton = res.findViewById(R.id.btn_face_rect);
        // Without an activity the toggle stays hidden; otherwise the flag comes from the private
        // preferences file FaceDetectService, key FaceRect, which defaults to false.
        boolean isShowRectButton = fragment.getActivity() == null
                ? false : fragment.getActivity().getSharedPreferences("FaceDetectService", Context.MODE_PRIVATE)
                .getBoolean("FaceRect", false);
        if (isShowRectButton) {
            fragment.faceRectButton.setVisibility(View.VISIBLE);
            // The toggle starts selected, so the first pages draw face boxes; when the toggle
            // stays hidden it is not selected, and pages show the plain photo.
            fragment.faceRectButton.setSelected(true);
            fragment.faceRectButton.setOnClickListener(new FaceRectToggleListener(fragment));
        }
        // The scroll listener keeps this task to reach the fragment's jump-to-top button and its
        // animator.
        recyclerView.addOnScrollListener(new PhotoScrollListener(this));
    }

    @Override
    protected Object doInBackground(Object[] params) {
        IdPair cluster2tag = DatabaseHolder.getInstance().tagMapDao().getByCid(fragment.albumId);
        if (cluster2tag == null) {
            // The list is written directly from the worker thread; no adapter reads it until
            // onPostExecute creates one.
            fragment.photos = new ArrayList<>();
        }
        else {
            List<FaceSample> faces = DatabaseHolder.getInstance().faceDao().
                    getSummariesByTagId(cluster2tag.secondId);

            // Collect paths and their last modified dates
            List<String> paths = FaceUtil.extractPaths(faces);
            final Map<String, Long> dates = new HashMap<>();
            for (String path : paths) {
                // Each path appears once per face and keeps its first reading; a missing file
                // reads as 0 and sorts last.
                long date = new File(path).lastModified();
                if (!dates.containsKey(path)) {
                    dates.put(path, date);
                }
            }
            // Sort in-place, latest modified first
            Collections.sort(faces, new FaceDateComparator(fragment, dates));
            // Translate FaceSample to photos.

            List<PhotoFragment.PhotoItem> items = new ArrayList<>();
            Set<String> visiblePaths = new HashSet<>();
            for (FaceSample face : faces) {
                String path = face.path;
                // Prevent duplicate items
                if (!visiblePaths.contains(path)) {
                    PhotoFragment.PhotoItem item = fragment.new PhotoItem(face.faceId, path);
                    item.faceRect = FaceUtil.toRect(face.feature);
                    items.add(item);
                    visiblePaths.add(path);
                }
            }
            Log.d("PhotoFragment", "Get photos: " + items.size());
            fragment.photos = items;


        }
        // The true result is handed to onPostExecute, which casts it to Boolean.
        return true;
    }
}
