package com.torletro.mediacloud.util;

import android.content.Context;
import android.os.Environment;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.util.FileNames;

import java.io.File;
import java.io.IOException;

public final class PathUtils
{
	/* Path location constants
	 */
	private final static String RootFolder = "/PDVD/";
	private final static String PlaylistFolder = ".playlist/";
	private final static String UploadFolder = "mobile_upload/";
	private final static String ThumbnailFolder = ".thumb/";
	private static final String CloudFolderName = "TorleTro Cloud";
	private final static String CloudPrevFolderName = "TorleTro Drive";

	/**
	 * Normalizes a directory path. The directory path will be guaranteed to
	 * start with a slash and end with a slash.
	 */
	public static String normalizeDirPath(final String path)
	{
		if (path == null)
			return "";

		String normalizedDir = path;

		// A null path becomes "", and an empty path becomes "/" after this step.
		if (normalizedDir.indexOf("/") != 0)
			normalizedDir = "/" + normalizedDir;	// starts with a slash

		// A slash is appended only when one is missing, so an input that already ends in a slash
		// is left unchanged.
		if (isFilePath(normalizedDir))
			normalizedDir = normalizedDir + "/";	// ends with a slash

		return normalizedDir;
	}

	/**
	 * Given a media type, returns the upload folder under that type.
	 */
	public static String getUploadPath(final MediaType type)
	{
		return collapseSlashes(getTypeDirectory(type)
			+ UploadFolder);
	}

	/**
	 * Given a media type, returns the upload thumbnail folder under that type.
	 */
	public static String getThumbUploadPath(final MediaType type)
	{
		return collapseSlashes(RootFolder
			+ ThumbnailFolder
			+ type.value + "/"
			+ UploadFolder);
	}

	/**
	 * Given a media type, returns the folder path of that type. For example, if
	 * the media type is "Photo," returns "/PDVD/Photo/"; if the type is
	 * "Playlist," return "/PDVD/.playlist/".
	 */
	public static String getTypeDirectory(final MediaType type)
	{
		if (type == MediaType.Undefined)
		{
			throw new IllegalArgumentException("MediaType is undefined. " +
				"Please make sure that it should be one of Music, Video, Photo," +
				"Playlist.");
		}
		else if (type == MediaType.Playlist)
		{
			return getPlaylistDirectory();
		}
		return collapseSlashes(RootFolder + type.value + "/");
	}

	/**
	 * Returns the folder path of the place where all playlists are stored.
	 */
	public static String getPlaylistDirectory()
	{
		return collapseSlashes(RootFolder + PlaylistFolder);
	}

	/**
	 * Given a path, converts it to the corresponding thumbnail path. If the path
	 * that is passed in is /PDVD/Photo/sample.jpg, then this function will
	 * return /PDVD/.thumb/Photo/sample.jpg.jpg.
	 *
	 * <p>If the file path does not appear to be underneath the /PDVD/ hierarchy,
	 * this function returns <code>null</code>.
	 *
	 * @param path the file path
	 */
	public static String toThumbnailPath(final String path)
	{
		if (path == null || path.indexOf(RootFolder) != 0)
			return null;

		// The remainder keeps the type folder, so "/PDVD/Photo/x.jpg" maps to
		// "/PDVD/.thumb/Photo/x.jpg.jpg". The ".jpg" suffix is always added.
		final String postfix = path.substring(RootFolder.length());
		final String thumbpath = collapseSlashes(RootFolder
			+ ThumbnailFolder)
			+ postfix
			+ ".jpg";	// append ".jpg"
		return thumbpath;
	}

	/**
	 * Returns the last file directory name of the path. 
	 * If the path is "/PDVD/Photo/300/Test_1/Test_2/sample.png",
	 * then this function will return "Test_2".
	 *
	 * @param path the file path
	 */
	public static String getLastFolderName(final String path)
	{
		int lastIndexOfFileSign = path.lastIndexOf("/");
		int endIndex = lastIndexOfFileSign;

		// The path must contain at least two slashes before the file name. For
		// "/PDVD/Photo/Test_2/a.png" the end is the last slash, and the start is the position just
		// after the slash before it, which gives "Test_2".
		int startIndex = path.substring(0,endIndex-1).lastIndexOf("/", lastIndexOfFileSign) + 1;
		String lastFolderName = path.substring(startIndex, endIndex);
		return lastFolderName;
	}

	/**
	 * Returns the parent folder path of a local file. If the path
	 * that is passed in is /PDVD/Photo/sample.jpg, then this
	 * function will return /PDVD/Photo/. The result always
	 * ends with a trailing slash.
	 *
	 * @param path the file path. If the path ends with a slash, it is
	 *             not treated as a file path and is returned normalized.
	 *             A path without a trailing slash, such as
	 *             <code>"/PDVD/Photo/NewFolder"</code>, is treated as a
	 *             file path, so this method returns <code>"/PDVD/Photo/"</code>.
	 */
	public static String getParentDirectory(final String path)
	{
		// A directory path is only normalized and never walks up a level, so "/PDVD/Photo/" stays
		// "/PDVD/Photo/".
		if (isFilePath(path))
			return normalizeDirPath(path.substring(0, path.lastIndexOf("/")));
		else
			return normalizeDirPath(path);
	}

	/**
	 * Returns the last part of the file path (the filename). If you pass in
	 * the path /PDVD/Photo/My Profile.jpg, this function will return
	 * My Profile.jpg.
	 *
	 * <p>If the path that is passed in does not appear to be a file name,
	 * this function returns <code>null</code>. For example, passing in
	 * <code>/PDVD/Photo/My Profile/</code> returns <code>null</code>.
	 *
	 * @param path the file path
	 */
	public static String getFileName(final String path)
	{
		if (!isFilePath(path))
			return null;
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * Compacts successive slashes in an path.
	 *
	 * @example
	 * collapseSlashes("/mnt//sdcard//") -> "/mnt/sdcard/"
	 */
	public static String collapseSlashes(final String path)
	{
		if (path == null)
			return null;

		String compactedPath = path;

		// A single replaceAll pass can leave doubled slashes behind when runs are long, so the
		// loop repeats until none remain; "///" becomes "//" and then "/".
		while (compactedPath.indexOf("//") >= 0)
			compactedPath = compactedPath.replaceAll("//", "/");

		return compactedPath;
	}

	public static boolean isFilePath(String path)
	{
		if (path == null)
			return false;

		final int index = path.lastIndexOf("/");
		// A path counts as a file path when its last character is not a slash. A path with no
		// slash at all gives index -1 and also counts.
		return (index != (path.length() - 1));
	}

	public static void renameLegacyDriveFolder(String folder)
	{
		File publicDir = Environment.getExternalStoragePublicDirectory(folder);
		String drivePath = publicDir.getPath() + "/" + CloudPrevFolderName;
		String cloudPath = publicDir.getPath() + "/" + CloudFolderName;

		File drive = new File(drivePath);
		File cloud = new File(cloudPath);
		if (drive.exists() && drive.isDirectory())
		{
			// The return value of renameTo is ignored. If the rename fails, for example because
			// the target already exists, the legacy folder stays in place.
			drive.renameTo(cloud);
		}
	}


	/*
	 * interfaces for per-folder structure iteration
	 */

	/**
	 * Resolves the local file of a media item. The file is placed at
	 *
	 *     <PUBLIC MEDIA DIR>/TorleTro Cloud/<ENCODED PARENT PATH>/<PARENT FOLDER NAME>/<ITEM NAME>
	 *
	 * where the public media directory is chosen by the media type of the item.
	 *
	 * The resulting file should ONLY be used in local operations..! Do NOT send this file name
	 * to the server..!
	 * 
	 * @param item              The item to be resolved local path
	 * @param dir               The remote directory of the item, or <code>null</code> to
	 *                          derive it from the item's own path
	 */
	public static File resolveLocalFile(final MediaItem item, final MediaItem dir)
	{
		final String rootDir;
		switch (item.getMediaType())
		{
			case Music:
				rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
				break;
			case Video:
				rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
				break;
			case Photo:
				rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
				break;
			default:
				rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
				break;
		}

		/* retrieve the absolute directory of item  */
		String itemDir = "";
		if(dir != null)
			itemDir = dir.getString("path");
		else
			itemDir = PathUtils.getParentDirectory(item.getString("path"));
		String lastFolderName = "";
		if (dir != null)
			lastFolderName = dir.getTitle();
		else
			lastFolderName = PathUtils.getLastFolderName(itemDir);

		/* encode item path */
		final String encodePath = FileNames.toFileName(itemDir);
		final File cloudDir = new File(rootDir + "/" + CloudFolderName);
		// Names that contain a slash or are "." or ".." are rejected first. The canonical
		// containment check that follows covers anything the encoded parent path might still
		// resolve to.
		final File localFile = new File(rootDir + "/" + CloudFolderName + "/" + encodePath + "/" + requireSegment(lastFolderName) + "/" + requireSegment(item.getName()));
		// The File object is returned only when its canonical path lies strictly under the cloud
		// folder; otherwise IllegalArgumentException is thrown.
		requireInside(cloudDir, localFile);
		return localFile;
	}
	
	public static File getFileInFolder(final MediaItem item, final String folderPath) {
		// folderPath must already end with a separator because the name is appended directly to
		// it.
		return new File(folderPath + requireSegment(item.getName()));
	}

	private static String requireSegment(final String name) {
		// A null name passes this check unchanged.
		if (name != null && (name.indexOf('/') >= 0 || name.equals(".") || name.equals("..")))
			throw new IllegalArgumentException("Invalid path segment: " + name);
		return name;
	}

	private static void requireInside(final File base, final File file) {
		try {
			// The separator is appended so that a sibling such as "TorleTro Cloud2" does not
			// match by prefix. The base folder itself also fails the check.
			final String basePath = base.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath))
				return;
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot resolve path: " + file.getPath(), e);
		}
		throw new IllegalArgumentException("Path is outside " + base.getPath() + ": " + file.getPath());
	}

	/**
	 * Returns whether the path lies under the thumbnail folder.
	 */
	public static boolean isThumbPath(String filePath) {
		return filePath != null && filePath.indexOf("/PDVD/.thumb") == 0;
	}

	public static String buildUniqueName(final Context context, final File file) {
		final String deviceId = FileNames.getDeviceId(context);
		return FileNames.toFileName(file.getPath(), "*", deviceId)
			  + "." + FileNames.toValidFileName(file.getName());
	}
}
