/*
 * Makes one selected face the album cover in the background. It loads the face's bitmap and saves
 * it through FaceUtil.saveFace. It then writes the returned name, with a fixed score, to every
 * cluster linked to the album through the tag map. The loading layer is shown while this runs, and
 * at the end the host receives the new cover name and the album position.
 */
package com.torletro.face;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.service.FaceDetectService;
import com.torletro.face.service.FaceUtil;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.List;

final class SetCoverTask extends AsyncTask {
    final PhotoFragment fragment;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private String faceName;
    final long faceId;
    SetCoverTask(PhotoFragment fragment, long faceId) {
        this.fragment = fragment;
        this.faceId = faceId;
    }

    @Override
    protected void onPostExecute(Object isNeedUpdate) {
        super.onPostExecute((Boolean) isNeedUpdate);
        if (fragment.callback != null) {
            fragment.callback.onCoverChanged(faceName, fragment.position);
        }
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
        // Set selected face as cluster's cover
        DetectedFace newCover = DatabaseHolder.getInstance().faceDao().getById(faceId);
        Bitmap avatar = FaceDetectService.loadFaceBitmap(newCover);
        // The name returned by saveFace becomes the type of each linked cluster and is also passed
        // to the host.
        faceName = FaceUtil.saveFace(avatar, faceId);


        // Update type and score
        List<IdPair> tagIds = DatabaseHolder.getInstance().tagMapDao().getRelatedByCid(fragment.albumId);
        for (IdPair pair : tagIds) {
            // The same score constant is written for every cluster linked to the album.
            DatabaseHolder.getInstance().clusterDao().updateTypeAndScore(pair.firstId, faceName, 2.1474836E9F);
        }
        return true;
    }
}
