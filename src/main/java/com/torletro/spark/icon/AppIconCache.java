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

/**
 * Turns an app's launcher icon into a PNG file in private app storage and returns its path, so
 * callers get a file path rather than a drawable.
 */
public class AppIconCache implements IconProvider {
    public static String TAG = "a";
    public Context context;
    public PackageManager pm;

    public AppIconCache(Context paramContext) {
        this.context = paramContext;
        this.pm = this.context.getPackageManager();
    }

    /**
     * The name is cached on disk: once the file exists it is reused and the icon is never
     * reloaded, even if the app's icon changes.
     */
    public final String getIconFilePath(ResolveInfo paramResolveInfo, String paramString) {
        // Replace characters that are not allowed in file names
        String str = paramString.replaceAll("\\\\|/|\\?|:|\\*|\"|>|<|\\||'", "_") + ".png";
        File localFile = this.context.getFileStreamPath(str);
        if (localFile.exists()) {
            return localFile.getAbsolutePath();
        }
        // Icons that are not bitmaps (adaptive icons) are drawn into one.
        Drawable icon = paramResolveInfo.loadIcon(pm);
        Bitmap localBitmap;
        if (icon instanceof BitmapDrawable) {
            localBitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            localBitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, localBitmap.getWidth(), localBitmap.getHeight());
            icon.draw(new Canvas(localBitmap));
        }

        FileOutputStream localFileOutputStream = null;
        try {
            if (localBitmap.isRecycled()) {
                // The path is returned even though no file was written, so callers may receive a
                // path that does not exist.
                return localFile.getAbsolutePath();
            }
            localFileOutputStream = this.context.openFileOutput(str, 0);
            localBitmap.compress(Bitmap.CompressFormat.PNG, 100, localFileOutputStream);
        } catch (Exception ex) {
            // On failure the method still falls through and returns the path; the file may be
            // missing or partly written.
            ReflectiveLog.logWithLevel("d", TAG, "Cannot get icon =" + paramString);
        }
        finally {
            FileNames.closeQuietly(localFileOutputStream);
            if (!(icon instanceof BitmapDrawable) && (localBitmap != null) && (!localBitmap.isRecycled())) {
                // Only a bitmap drawn here is recycled after writing; a bitmap drawable's own
                // bitmap may be shared and is left alone.
                localBitmap.recycle();
            }
        }

        return localFile.getAbsolutePath();
    }
}
