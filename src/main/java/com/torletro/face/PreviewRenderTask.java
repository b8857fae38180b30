/*
 * Draws detected face boxes and their confidence values onto a downsampled copy of a photo for the
 * preview pager. doInBackground reads the photo's size and picks a power-of-two sample size, then
 * decodes a mutable bitmap and fixes its orientation. It then draws one box and label for each
 * face stored for the path. onPostExecute hands the result to the image view, or a placeholder
 * drawable when decoding failed.
 */
package com.torletro.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.Display;

import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.service.FaceDetectService;
import com.torletro.face.service.FaceUtil;
import com.torletro.powerdvd.PMA140804_01.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.List;

final class PreviewRenderTask extends AsyncTask {
    final PhotoFragment fragment;
    final SubsamplingScaleImageView imageView;
    final String path;
    private Paint selectedBoxPaint;
    private Paint fillPaint;
    private Paint textPaint;
    private Paint normalBoxPaint;
    /**
     * Stroke width in bitmap pixels for this album's faces; other faces use 2.
     */
    private float borderWidth = 5;
    PreviewRenderTask(PhotoFragment fragment, SubsamplingScaleImageView view, String path) {
        selectedBoxPaint = new Paint();
        fillPaint = new Paint();
        textPaint = new Paint();
        normalBoxPaint = new Paint();
        this.fragment = fragment;
        this.imageView = view;
        this.path = path;
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        Bitmap transparent = BitmapFactory
                .decodeResource(fragment.getResources(), R.drawable.player_def_photo);
        final Bitmap result = (Bitmap) bitmap;
        if (result == null) {
            imageView.setImage(ImageSource.bitmap(transparent));
        }
        else {
            imageView.setImage(ImageSource.bitmap(result));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        Point size_options = new Point();
        display.getSize(size_options);
        // Integer ratio of photo to screen in each direction; a 4000 x 3000 photo on a 1080 x 1920
        // screen gives max(3000 / 1920, 4000 / 1080) = max(1, 3) = 3.
        int max = Math.max(options.outHeight / size_options.y, options.outWidth / size_options.x);
        int power = 1; // =inSampleSize
        // Largest power of two not above max: 3 gives 2, 8 gives 8, and 0 or 1 gives 1, so the
        // photo is never upscaled and stays at least screen-sized along the larger ratio.
        while (power * 2 <= max) {
            power *= 2;
        }
        options.inSampleSize = power;
        options.inJustDecodeBounds = false;
        // Requests a mutable decode, since a Canvas can only draw on a mutable bitmap.
        options.inMutable = true;

        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            // Fail to decode bitmap, roll back
            return null;
        }
        // Correct orientation
        bitmap = FaceUtil.fixOrientation(bitmap, path);

        selectedBoxPaint.setColor(Color.parseColor("#00A2FF"));
        selectedBoxPaint.setStyle(Paint.Style.STROKE);
        selectedBoxPaint.setStrokeWidth(borderWidth);

        fillPaint.setColor(Color.GREEN);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(20);
        textPaint.setColor(Color.parseColor("#00FF00"));

        normalBoxPaint.setColor(Color.WHITE);
        normalBoxPaint.setStyle(Paint.Style.STROKE);
        normalBoxPaint.setStrokeWidth(2);

        List<DetectedFace> faces = DatabaseHolder
                .getInstance()
                .faceDao()
                .getByPath(path);
        Canvas canvas = new Canvas(bitmap);
        Rect scaledLandmark;
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (DetectedFace face : faces) {
            // Pixel-wise scaling
            Rect faceRect = FaceUtil.toRect(face.landmarks);
            // scaleRect maps the landmarks to full-image pixels, which are then divided by the
            // sample size; a left of 1200 with sample size 2 becomes 600.
            int scale = options.inSampleSize;
            scaledLandmark = FaceDetectService
                    .scaleRect(faceRect, path);
            scaledLandmark.left = Math.round((scaledLandmark.left * 1f) / scale);
            scaledLandmark.top = Math.round((scaledLandmark.top * 1f) / scale);
            scaledLandmark.right = Math.round((scaledLandmark.right * 1f) / scale);
            scaledLandmark.bottom = Math.round((scaledLandmark.bottom * 1f) / scale);
            // Faces in this album's cluster get the thick blue box, and all others the thin white
            // one.
            Paint boxPaint = fragment.albumId == face.clusterId ? selectedBoxPaint : normalBoxPaint;
            canvas.drawRect(scaledLandmark, boxPaint);
            PointF pf = new PointF(scaledLandmark.left, scaledLandmark.top);
            // The label starts at the box's top-left; a negative x moves to 0, or further left
            // only when the box is wider than the bitmap.
            if (pf.x < 0) {
                pf.x = Math.min(0, bitmap.getWidth() - scaledLandmark.width());
            }

            // Without room for the label above the box, it moves to the box bottom, capped at
            // bitmap height minus box height; top 30, height 100, bitmap height 800 gives min(130,
            // 700) = 130.
            if (pf.y < scaledLandmark.height()) {
                pf.y = Math.min(scaledLandmark.bottom, bitmap.getHeight() - scaledLandmark.height());
            }
            // Lifts the label by 10 pixels; the value is drawn at y, and "conf=" one text size
            // (20) above it.
            pf.offset(0, -10);

            String scoreDisplayString = "" + face.confidence;
            canvas.drawText("conf=", pf.x, pf.y - textPaint.getTextSize(), textPaint);
            canvas.drawText(scoreDisplayString, pf.x, pf.y, textPaint);

        }

        return bitmap;
    }
}
