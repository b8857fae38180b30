/*
 * Finishes a thumbnail download by looking up the orientation of the referenced item and rotating
 * the downloaded file to match before handing it to the original callback.
 */
package com.torletro.cache;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.util.BitmapUtil;
import com.torletro.util.FileNames;

final class OrientationCallback extends Callback<MediaItem, CloudException> {

	final CloudDownloadListener downloadListener;
	final CloudManager cloudManager;
	
	OrientationCallback(CloudDownloadListener downloadListener, CloudManager cloudManager) {
		this.downloadListener = downloadListener;
		this.cloudManager = cloudManager;
	}

	@Override
	public void onComplete(MediaItem rawItem) {
		cloudManager.release();
		MediaItem data = (MediaItem) rawItem;
		int orientation = data.metadata.getInt("orientation");
		int angle = FileNames.toRotationAngle(orientation);
		// Only a positive angle causes a rotation, by the negative of that angle; zero leaves the
		// file untouched.
		if (angle > 0)
			BitmapUtil.rotateImageFile(downloadListener.file, 0 - angle);
		downloadListener.callback.complete(downloadListener.file);
	}
	
	@Override
	public void onError(CloudException reason) {
		cloudManager.release();
		// A failed lookup still completes with the unrotated file, so the thumbnail request does
		// not fail here.
		downloadListener.callback.complete(downloadListener.file);
	}
}
