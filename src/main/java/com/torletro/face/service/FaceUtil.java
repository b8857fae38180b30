/*
 * Static helpers around face detection: they turn face rows into lists, rects and cluster ids,
 * turn photos upright, crop around a face, and write JPEG files under the app's private files
 * directory. save is the only writer; saveFace and saveCropped choose the file and return its path
 * whether or not the write worked. faceDir creates its folder on every call, so callers never have
 * to.
 */
package com.torletro.face.service;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.FaceSample;
import com.torletro.faceme.FaceAttribute;
import com.torletro.huf4android.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the face scan and the face pages: avatar files, rect and list conversions.
 * Avatars are "face-<id>.jpg" in the app's "face" folder.
 */
public final class FaceUtil {
    private static final String TAG = "FaceUtil";

    public static boolean fileExists(String path) {
        // Null-safe: a null path counts as missing.
        return path != null && new File(path).exists();
    }

    static List<FaceDetectService.FaceItem> toFaceInfos(List<DetectedFace> faces) {
        List<FaceDetectService.FaceItem> items = new ArrayList<>(faces.size());
        for (DetectedFace face : faces) {
            // Each item is built from the face's box list, the vector kept in column ve.
            items.add(new FaceDetectService.FaceItem(face.box));
        }
        return items;
    }

    static List<Integer> extractClusterIds(List<DetectedFace> faces) {
        List<Integer> ids = new ArrayList<>(faces.size());
        for (DetectedFace face : faces) {
            // Ids are narrowed to int, so only ids within int range keep their value.
            ids.add((int) face.clusterId);
        }
        return ids;
    }

    public static List<String> extractPaths(List<FaceSample> faces) {
        List<String> paths = new ArrayList<>(faces.size());
        for (FaceSample face : faces) {
            paths.add(face.path);
        }
        return paths;
    }

    public static List<Float> toFloatList(float[] values) {
        List<Float> list = new ArrayList<>();
        // A null array gives an empty list, not null.
        if (values != null) {
            for (float value : values) {
                list.add(value);
            }
        }
        return list;
    }

    /** The rect l,t,r,b stored in a face row; an empty rect when it holds fewer values. */
    public static Rect toRect(List<Float> values) {
        if (values == null || values.size() < 4) {
            return new Rect();
        }
        // Each value is rounded: 10.4, 20.5, 110.6 and 80.0 give (10, 21, 111, 80), and values
        // past the fourth are ignored.
        return new Rect(Math.round(values.get(0)), Math.round(values.get(1)),
                Math.round(values.get(2)), Math.round(values.get(3)));
    }

    /**
     * Used for log output; fields go through %s, so null fields print as "null".
     */
    static String describe(FaceAttribute f) {
        if (f == null) {
            return "null";
        }
        return String.format(Locale.US, "box = %s, confidence = %s, age = %s, gender = %s, emotion = %s, name = %s",
                f.boundingBox, f.confidence, f.age, f.gender, f.emotion, f.name);
    }

    /** Turns the bitmap upright as the photo's EXIF orientation says. */
    public static Bitmap fixOrientation(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An unreadable file leaves the bitmap as it is.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // ORIENTATION_NORMAL and unknown values need no change, and the source comes back
            // untouched.
            default:
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only when a new bitmap was made, so from here on the caller must
        // use the returned one.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * A square around the face, half as large again as the face's longer side, kept inside the
     * bitmap. Always a new bitmap, so the source may be recycled.
     */
    public static Bitmap cropAroundFace(Bitmap bitmap, int left, int top, int right, int bottom) {
        if (bitmap == null) {
            return null;
        }
        // half is three quarters of the longer side, so the square's side is 1.5 times that side:
        // a face at (200, 300, 300, 380) gives half 75, centre (250, 340) and crop (175, 265, 325,
        // 415).
        int half = Math.max(right - left, bottom - top) * 3 / 4;
        int cx = (left + right) / 2;
        int cy = (top + bottom) / 2;
        Rect crop = new Rect(cx - half, cy - half, cx + half, cy + half);
        // intersect clips the square to the bitmap; with no overlap, the whole bitmap is used
        // instead.
        if (!crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || crop.isEmpty()) {
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        // createBitmap may hand back the source itself when the crop covers all of it, so a copy
        // keeps the promise of a new bitmap.
        if (cropped == bitmap) {
            cropped = bitmap.copy(bitmap.getConfig(), false);
        }
        return cropped;
    }

    public static File getFaceFile(long id) {
        return new File(faceDir(), "face-" + id + ".jpg");
    }

    /** Writes the avatar of face id and gives its path. */
    public static String saveFace(Bitmap bitmap, long id) {
        File file = getFaceFile(id);
        save(bitmap, file);
        return file.getAbsolutePath();
    }

    /** Debug copy of one face crop, named after its cluster, face and photo. */
    static String saveCropped(Bitmap bitmap, long clusterId, long faceId, String photoName) {
        File dir = new File(faceDir(), "crops");
        dir.mkdirs();
        // Cluster 3 and face 12 give "c3-face-12-" followed by photoName and ".jpg".
        File file = new File(dir, "c" + clusterId + "-face-" + faceId + "-" + photoName + ".jpg");
        save(bitmap, file);
        return file.getAbsolutePath();
    }

    private static File faceDir() {
        File dir = new File(App.getAppContext().getFilesDir(), "face");
        dir.mkdirs();
        return dir;
    }

    private static void save(Bitmap bitmap, File file) {
        // Nothing is written for a null bitmap, yet callers still return the path.
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Written as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // Write failures are only logged and never thrown.
            Log.w(TAG, "save " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
