/*
 * Downloads a URL into a given file by delegating to the AbstractDownloader base run. Before that,
 * it checks that external storage is mounted, creates the parent folder and makes the file name
 * valid. Thumbnails already on disk are not fetched again.
 */
package com.torletro.spark.download;

import android.os.Environment;
import android.util.Log;

import com.torletro.spark.download.DownloadTypes.DownloadType;
import com.torletro.spark.download.DownloadTask.DownloadMode;
import com.torletro.util.FileNames;

import java.io.File;

public class FileDownloader extends AbstractDownloader 
{
	private static final String TAG = FileDownloader.class.getSimpleName();
	
	private File targetFile;

	public FileDownloader(String url, boolean gzip, int orientation, File destination, DownloadType type, DownloadMode mode) 
	{
		super(mode);

		// The gzip flag is passed as the resumable setting and orientation becomes the priority;
		// url serves as both source and key.
		setResumable(gzip);
		priority = orientation;
		this.url = url;
		this.key = url;
		this.type = type;
		targetFile = destination;
	}
	
	@Override
	public void run() 
	{
		Thread.currentThread().setName("FileDownloader: "+url);
		final String workDirStatus = Environment.getExternalStorageState();
		
		// Without mounted external storage the task returns at once, without calling finishWith.
		if (!workDirStatus.equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		try {
			File dir = targetFile.getParentFile();
			dir.mkdirs();
		} catch(Exception e) {
			Log.e(TAG, "Folder created failed", e);
			return;
		}

		try {
			String fname = targetFile.getName();
			// Only the file name is made valid; the parent path is used unchanged.
			fname = FileNames.toValidFileName(fname);
			File downloadFile = new File(targetFile.getParent(), fname);
			
			super.setTargetPath(downloadFile.getPath());
			
			// A thumbnail already on disk ends the task through finishWith instead of being
			// downloaded again; other modes go on to the base run.
			if (getMode() == DownloadMode.THUMBNAIL && downloadFile.exists()) {
				finishWith("Thumbnail hit.");
				return;
			}
			
			super.run();
			
		} catch(Exception e) {
			Log.e(TAG, "Download file failed", e);
		}
	}
}
