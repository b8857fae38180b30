/*
 * Glide target that crops a loaded bitmap down to the face region and shows it in a grid cell.
 * FaceDetectService.scaleRect scales the stored face rect, the result is clipped to the bitmap
 * bounds, and Bitmap.createBitmap then cuts the face out.
 */
package com.torletro.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.face.service.FaceDetectService;

final class ThumbnailTarget extends SimpleTarget {
    final Rect faceRect;
    final String path;
    final PhotoFragment.PhotoGridAdapter.PhotoViewHolder holder;
    final PhotoFragment.PhotoGridAdapter adapter;

    ThumbnailTarget(PhotoFragment.PhotoGridAdapter adapter, Rect faceRect, String path, PhotoFragment.PhotoGridAdapter.PhotoViewHolder holder) {
        this.adapter = adapter;
        this.faceRect = faceRect;
        this.path = path;
        this.holder = holder;
    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        Bitmap bitmap = (Bitmap) resource;
        Rect scaledLandmark = FaceDetectService.scaleRect(faceRect, path);
        // intersect trims the rect to the bitmap so createBitmap gets in-range coordinates; a
        // right edge of 1100 on a 1000-wide bitmap becomes 1000.
        scaledLandmark.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap faceBitmap = Bitmap.createBitmap(bitmap, scaledLandmark.left, scaledLandmark.top,
                scaledLandmark.width(), scaledLandmark.height());
        // The crop goes straight into the holder's image view.
        holder.faceImage.setImageBitmap(faceBitmap);
    }
}
