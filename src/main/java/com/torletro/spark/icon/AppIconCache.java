package com.torletro.spark.icon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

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
        // The cast assumes the icon is a BitmapDrawable; other drawable types throw here, outside
        // the try block.
        Bitmap localBitmap = ((BitmapDrawable) paramResolveInfo.loadIcon(pm)).getBitmap();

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
            if ((localBitmap != null) && (!localBitmap.isRecycled())) {
                // The bitmap is recycled after writing, so the drawable it came from must not be
                // drawn again.
                localBitmap.recycle();
            }
        }

        return localFile.getAbsolutePath();
    }
}
