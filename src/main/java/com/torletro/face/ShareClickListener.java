/*
 * Shares the photo on the current preview page with ACTION_SEND, using a media store content URI
 * instead of a file path. It stops the slideshow and maps the pager page to a list index, as the
 * other preview handlers do. It then looks the file up in the media store by its absolute path and
 * inserts a row when none exists but the file does.
 */
package com.torletro.face;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

final class ShareClickListener implements View.OnClickListener {
    final PhotoFragment fragment;

    ShareClickListener(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.setAutoPlay(false);
        int idx = fragment.viewPager.getCurrentItem();
        int photoIndex;
        // Wrap-around mapping: with 3 photos, page 0 gives photo 2, page 4 gives photo 0, and page
        // 2 gives photo 1.
        if (idx == 0) {
            photoIndex = fragment.photos.size() - 1;
        } else if (idx == fragment.photos.size() + 1) {
            photoIndex = 0;
        } else {
            photoIndex = idx - 1;
        }

        // check actual photo
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        File photoFile = new File(fragment.photos.get(photoIndex).filePath);
        Uri photoUri = null;
        // Without a resolver, while the fragment has no activity, photoUri stays null and the
        // intent carries no stream.
        if (fragment.getResolver() != null) {
            String filePath = photoFile.getAbsolutePath();
            Cursor cursor = fragment.getResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.Media._ID
                    },
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath}, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();

                // The row id is appended to the images collection URI; id 42 gives that URI
                // followed by /42.
                Uri uri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
                photoUri = uri;
            } else {
                // Not in the media store yet: insert it if the file exists

                if (photoFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    // insert returns the new row's URI, which becomes the shared stream.
                    photoUri = fragment.getResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values
                    );
                }
            }
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        // Grants the receiving app read access to the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("image/*");

        fragment.startActivity(sendIntent);
    }
}
