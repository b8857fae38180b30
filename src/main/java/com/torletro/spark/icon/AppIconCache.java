/*
 * Turns an activity's launcher icon into a PNG file in the app's private files directory and
 * returns that file's absolute path, reusing a file already written under the same name. The icon
 * is loaded through the package manager. A bitmap drawable's bitmap is written as is; any other
 * drawable is first drawn into a new bitmap of its intrinsic size.
 */
package com.torletro.spark.icon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torletro.util.FileNames;
import com.torletro.util.ReflectiveLog;
import com.icons.IconProvider;

import java.io.File;
import java.io.FileOutputStream;

public class AppIconCache implements IconProvider {
    public static String TAG = "a";
    public Context context;
    public PackageManager pm;

    public AppIconCache(Context context) {
        this.context = context;
        this.pm = this.context.getPackageManager();
    }

    public final String getIconFilePath(ResolveInfo info, String name) {
        // Replace characters that are not allowed in file names
        String fileName = name.replaceAll("\\\\|/|\\?|:|\\*|\"|>|<|\\||'", "_") + ".png";
        File file = this.context.getFileStreamPath(fileName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        // Icons that are not bitmaps (adaptive icons) are drawn into one.
        Drawable icon = info.loadIcon(pm);
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            // Math.max keeps both sides at least 1, because a drawable with no intrinsic size
            // reports -1 and createBitmap rejects sizes below 1.
            bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
        }

        FileOutputStream out = null;
        try {
            // A recycled bitmap cannot be compressed, so nothing is written and the path of a file
            // that does not exist is returned.
            if (bitmap.isRecycled()) {
                return file.getAbsolutePath();
            }
            out = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex) {
            // On a failed write the path is still returned, and the file may not exist.
            ReflectiveLog.logWithLevel("d", TAG, "Cannot get icon =" + name);
        }
        finally {
            FileNames.closeQuietly(out);
            if (!(icon instanceof BitmapDrawable) && (bitmap != null) && (!bitmap.isRecycled())) {
                // Only a bitmap drawn here is recycled after writing; a bitmap drawable's own
                // bitmap may be shared and is left alone.
                bitmap.recycle();
            }
        }

        return file.getAbsolutePath();
    }
}
