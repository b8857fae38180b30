/*
 * Keeps a copy of an asset folder tree in a local directory, recopying it only when its signature
 * changes. The version is the first line of the folder's signature.txt. When the asset version
 * differs from the one on disk, the old local folder is deleted and the whole asset tree is copied
 * again. Any IOException goes to the caller.
 */
package com.torletro.faceme;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

final class Utils {
    // Copy models from assets to local files only if version number is difference
    static void replaceFolderIfNeeded(AssetManager assets, String name, File dst) throws IOException {
        if(versionChanged(assets, name, dst)) {
            Log.i(FREngine.TAG, "Copying "+name+" to "+dst);
            // Deleting first means files dropped from the new asset set do not linger; the delete
            // result is ignored.
            removeFiles(new File(dst, name));

            // One buffer is shared by every file in the recursive copy.
            byte[] buffer = new byte[16 * 1024]; // 16K
            copyFromAsset(assets, name, dst, buffer);
        }
    }

    // Return true if versions of models are not the same.
    private static boolean versionChanged(AssetManager assets, String name, File dst) throws IOException {
        final String pathVersion = name + File.separator + "signature.txt";
        final String srcVersion = readLine(assets.open(pathVersion)); // Version in assets
        File destFile = new File(dst, pathVersion);
        // With no local signature, dstVersion is null, so any non-null asset version counts as
        // changed and triggers a copy.
        final String dstVersion = (destFile.isFile()) ? readLine(new FileInputStream(destFile)) : null;
        // An empty asset signature gives srcVersion null, so no copy happens.
        boolean needUpgrade = (srcVersion != null && !TextUtils.equals(srcVersion, dstVersion));
        return needUpgrade;
    }

    private static String readLine(InputStream is) throws IOException {
        String line = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            line = reader.readLine();
        } catch (FileNotFoundException e) {
            // file not found, just ignore
        }
        return line;
    }

    private static boolean removeFiles(File root) {
        boolean succeed = true;
        if(root != null && root.exists() && root.isDirectory()) {
            File[] files = root.listFiles();
            if(files != null && files.length > 0) {
                for(File file : files) {
                    // The &= keeps any child failure while still visiting every child.
                    succeed &= removeFiles(file);
                }
            }
        }

        // Children are deleted before their folder; the result is true only if every delete
        // succeeded.
        return succeed && root != null && root.delete();
    }

    private static void copyFromAsset(AssetManager assets, String targetName, File dst, byte[] buffer) throws IOException {
        // An entry with no listed children is copied as a file; a folder is recreated under dst
        // and its children copied with asset-relative paths.
        String[] files = assets.list(targetName);
        if (files.length == 0) {
            Utils.copyAssetFile(assets, targetName, dst, buffer);
        } else {
            (new File(dst, targetName)).mkdirs();
            for (String filename: files) {
                copyFromAsset(assets, targetName + File.separator + filename, dst, buffer);
            }
        }
    }

    private static void copyAssetFile(AssetManager assets, String filePath, File dst, byte[] buffer) throws IOException {
        try (InputStream is = assets.open(filePath)) {
            try (OutputStream os = new FileOutputStream(new File(dst, filePath))) {
                int offset = 0;
                // read returns the byte count written each pass, until -1 at end of stream.
                while((offset = is.read(buffer)) != -1) {
                    os.write(buffer, 0, offset);
                }
                os.flush();
            }
        }
    }
}
