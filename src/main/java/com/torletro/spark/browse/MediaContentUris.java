/*
 * Android MediaStore content URIs for external audio, video and image media. The array holds them
 * at indexes 1 to 3 and leaves index 0 null.
 */
package com.torletro.spark.browse;

import android.net.Uri;
import android.provider.MediaStore;

public interface MediaContentUris
{
    public static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri[] uris = { null, audioUri, videoUri, imageUri };
}
