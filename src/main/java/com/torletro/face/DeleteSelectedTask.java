/*
 * Splits each selected face out of the current album into a new cluster and tag of its own, then
 * reloads the album's photo list. onPreExecute shows the loading layer. doInBackground changes the
 * database and builds the new list into the photos field. onPostExecute then swaps that list into
 * the fragment, refreshes the grid, rebuilds the pager, notifies the host and hides the loading
 * layer. The list is assigned to the fragment only in onPostExecute, so the grid reads it on the
 * UI thread.
 */
package com.torletro.face;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.dao.ClusterDao;
import com.torletro.face.database.dao.FaceDao;
import com.torletro.face.database.dao.TagMapDao;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.FaceSample;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.database.model.Person;
import com.torletro.face.service.FaceDetectService;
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

final class DeleteSelectedTask extends AsyncTask {
    final PhotoFragment fragment;
    // The reloaded list, handed to the grid on the UI thread so a layout never sees it change.
    List<PhotoFragment.PhotoItem> photos;
    DeleteSelectedTask(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Object isNeedUpdate) {
        super.onPostExecute((Boolean) isNeedUpdate);
        fragment.photos = photos;
        fragment.adapter.notifyDataSetChanged();
        // Reload preview pages
        fragment.pagerAdapter = fragment.new PreviewPagerAdapter();
        fragment.viewPager.setAdapter(fragment.pagerAdapter);

        if (fragment.callback != null) {
            fragment.callback.onPhotosChanged();
        }
        // findViewById may return null when the layout has no loading layer, so the layer is only
        // hidden when it was found.
        View loading = fragment.rootView.findViewById(R.id.layerLoading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPreExecute() {
        // Show loading screen
        View loading = fragment.rootView.findViewById(R.id.layerLoading);
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Delete selected faces from current album
        FaceDao faceDao = DatabaseHolder.getInstance().faceDao();
        ClusterDao clusterDao = DatabaseHolder.getInstance().clusterDao();
        TagMapDao tagMapDao = DatabaseHolder.getInstance().tagMapDao();
        // Iterates the fragment's selection set directly, so the set must not change while this
        // loop runs; it is cleared once the loop ends.
        for (long faceId : fragment.selectedIds) {
            // Load face
            DetectedFace face = faceDao.getById(faceId);
            FaceDetectService.removeAvatarIfOwned(faceId);
            // 1. Move this face to new cluster
            Person originCluster = clusterDao.getById(face.clusterId);
            // New cluster ids come from the current minimum: a minimum of 1 gives -1, and any
            // other minimum gives one less, so a minimum of -3 gives -4.
            long minId = clusterDao.getMinId();
            long newId = minId == 1L ? -1L : minId - 1L;
            String thumbnailPath = FaceDetectService.saveFaceThumbnail(face, face.faceId);
            // Area of the scaled landmark rect
            Rect cleanedLandmark = FaceDetectService.scaleRect(FaceUtil.toRect(face.landmarks), face.photoPath);
            // The new cluster's score is the area of the scaled landmark rect, for example 40 x 50
            // = 2000; abs keeps the area non-negative for an inverted rect.
            Person cluster = new Person("", thumbnailPath, Math.abs(cleanedLandmark.width() * cleanedLandmark.height()));
            cluster.personId = newId;
            cluster.photoCount = 1;
            clusterDao.insert(cluster);

            // 2. Move this face to new tag
            long newTagId = -1L;
            // Tag ids follow the same rule as cluster ids: -1 when the minimum is 1, otherwise one
            // below the minimum.
            long minTid = tagMapDao.getMinTid();
            if (minTid != 1L) {
                newTagId = minTid - 1L;
            }
            // Links the new cluster id to the new tag id, so the split face forms its own album.
            tagMapDao.insert(new IdPair(newId, newTagId));

            // 3. Update face cluster id
            face.clusterId = newId;
            faceDao.update(face);

            // 4. Update photo count for clusters
            originCluster.refreshPhotoCount();
            // The origin cluster has lost this face, so its photo count is recomputed before it is
            // saved.
            clusterDao.update(originCluster);

            // 5. Remove face from face index
            FaceDetectService.removeFromFaceIndex(face);
        }
        fragment.selectedIds.clear();

        // The reload matches LoadPhotosTask: it finds the tag linked to the album's cluster, and
        // with no such tag the album shows no photos.
        IdPair cluster2tag = DatabaseHolder.getInstance().tagMapDao().getByCid(fragment.albumId);
        if (cluster2tag == null) {
            photos = new ArrayList<>();
        }
        else {
            List<FaceSample> faces = DatabaseHolder.getInstance().faceDao().
                    getSummariesByTagId(cluster2tag.secondId);

            // Collect paths and their last modified dates
            List<String> paths = FaceUtil.extractPaths(faces);
            final Map<String, Long> dates = new HashMap<>();
            // A path repeats once for each face on that photo, and only its first reading is kept;
            // File.lastModified gives 0 for a missing file, so that file sorts last.
            for (String path : paths) {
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
            // The first face for each path in the sorted order supplies that photo's face id and
            // face rect; later faces on the same path are dropped.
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
            photos = items;
        }
        return null;
    }
}
