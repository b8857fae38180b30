/*
 * Runs the app's main screen: an activity that loads a bundled HTML page and exposes native
 * objects to its scripts, so most user actions travel as JavaScript calls into those bridges and
 * come back through CallJSFunction. onCreate checks privacy consent first. It then turns a view
 * intent into a JSON launch string stored in pageParam, takes a Wi-Fi multicast lock, and starts
 * background services; onStop and onDestroy save and release what onCreate set up. A face list and
 * a photo list take turns in one fragment container, and the back key, pause and the
 * restoreFaceFragment flag decide which one shows. onActivityResult sends each request code to
 * whichever layout controller is current.
 */
package com.torletro.huf4android;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.upnp.util.DebugLog;
import com.torletro.browser.ContentBrowserView;
import com.torletro.browser.MusicPlaylistController;
import com.torletro.browser.NativeGridView;
import com.torletro.browser.VideoListView;
import com.torletro.cache.CacheManager;
import com.torletro.clgdpr.GdprManager;
import com.torletro.mediasource.MediaSource;
import com.torletro.dmr.avtransport.NativeUPnPWrapper;
import com.torletro.dms.server.NativeBridge;
import com.torletro.upnp.UPnPWrapper;
import com.torletro.upnp.network.UPnPNetworkInfo;
import com.torletro.face.FaceFragment;
import com.torletro.face.PhotoFragment;
import com.torletro.layout.AboutController;
import com.torletro.layout.HomeController;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.LayoutPage;
import com.torletro.layout.MusicPlayerLayout;
import com.torletro.layout.Page;
import com.torletro.layout.PhotoPlayerController;
import com.torletro.layout.SerialNumberDialog;
import com.torletro.mediacloud.dlna.CloudBrowsePlugin;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.network.NetworkManager;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.network.request.NoticeStatusResponse;
import com.torletro.network.request.StatusTask;
import com.torletro.player.AudioPlayer;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.browse2.MediaBrowser;
import com.torletro.spark.browse2.RelayService;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.upload.AutoUploader;
import com.torletro.util.FacebookNativeAdManager;
import com.torletro.util.FileNames;
import com.torletro.util.FlurryAnalytics;
import com.torletro.util.GoogleNativeAdManager;
import com.torletro.util.IapDialogHelper;
import com.torletro.widget.MediaKeyRelay;
import com.torletro.widget.MusicControlPanel;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.ContentFeatureBridge;
import com.torletro.wonton.DeviceEventMonitor;
import com.torletro.wonton.PreferenceUtil;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Activity built on HufHost that also receives the face list's item clicks and the photo page's
 * close, rename, cover and photo-change callbacks, forwarding them into the shared face fragment
 * container.
 */
public class MainPage extends HufHost implements
		FaceFragment.FaceTagListener, PhotoFragment.PhotoFragmentCallback, com.base.Component {

	/**
	 * Held from onCreate until onDestroy, where it is released only if it is still held.
	 */
	private WifiManager.MulticastLock multicastLock = null;
	/**
	 * Exposed to the page as HUFPALSYSUTIL and also called directly by onActivityResult for
	 * request codes 100 and 102; it is cleared in onDestroy.
	 */
	private DisplayUtils sysUtilInterface = null;
	/**
	 * Kept as a field because onCreate also calls it outside the page, to turn a MediaStore object
	 * id into the launch JSON.
	 */
	private MediaBrowser localDeviceBrowseInterface = null;
	/**
	 * Starts at -1 and is set from the resource configuration in onCreate; onConfigurationChanged
	 * compares against it to tell a keyboard change from other changes.
	 */
	private int keyboardType = -1;
	private int updateIntervalMs = 2500;

	/**
	 * When true, the next toggleFaceView shows the face list and starts face detection, then
	 * clears the flag; it is set by saved state and by the back key while the face list is
	 * attached.
	 */
	boolean restoreFaceFragment = false;
	/**
	 * Records whether the face list was on screen so a recreated activity can offer it again
	 * through toggleFaceView.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		restoreFaceFragment = faceFragment != null && faceFragment.isVisible();
		state.putBoolean("RESTORE_FACE_FRAGMENT", restoreFaceFragment);
	}

	/**
	 * Reattaches the fragment the system restored under the "Face" tag and then hides it, so the
	 * container starts hidden while the flag stays true for toggleFaceView to bring it back.
	 */
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			restoreFaceFragment = savedInstanceState.getBoolean("RESTORE_FACE_FRAGMENT");
			if (restoreFaceFragment) {
				faceFragment = (FaceFragment) getFragmentManager().findFragmentByTag("Face");
				hideFaceFragment();
			}
		}
	}

	/**
	 * Layout that holds the web view, the face fragment container and the debug counters read by
	 * updateDebugStats.
	 */
	@Override
	protected final int getContentViewId() {
		return R.layout.activity_main;
	}

	/**
	 * Local asset page that the registered JavaScript interfaces below are bound to.
	 */
	@Override
	protected final String getWebPageUrl() {
		return "file:///android_asset/MainPage.html";
	}

	/**
	 * Each second argument is the global name the page's scripts use, so renaming one breaks the
	 * matching script calls. The audio player, local browser and display utilities are also kept
	 * in fields because native code here calls them directly.
	 */
	@Override
	protected final void registerExtraJavascriptInterface() {
		this.audioPlayer = new AudioPlayer(this);
		this.addJavascriptInterface(this.audioPlayer, "HUFPALAUDIOPLAYER");

		this.localDeviceBrowseInterface = new MediaBrowser(this);
		this.addJavascriptInterface(this.localDeviceBrowseInterface,	"HUFPALLOCALDEVICEBROWSE");

		this.sysUtilInterface = new DisplayUtils(this);
		this.addJavascriptInterface(this.sysUtilInterface, "HUFPALSYSUTIL");

		this.addJavascriptInterface(new UPnPWrapper(this),	"HufUPnPDMCPlugin");
		this.addJavascriptInterface(new NativeUPnPWrapper(this),	"HufUPnPDMRPlugin");
		this.addJavascriptInterface(new NativeBridge(this),	"HufUPnPDMSPlugin");
		this.addJavascriptInterface(new com.torletro.wonton.PipeManager(this), "HUFPIPEMANAGER");
		this.addJavascriptInterface(DeviceEventMonitor.getInstance(getApplicationContext(), this), "HUFBROADCASTMONITOR");
		this.addJavascriptInterface(new ContentFeatureBridge(this), "HUFPALDMRCONTROLLER");
		this.addJavascriptInterface(new PipeControllerBridge(),	"HUFPIPECONTROLLER");
		this.addJavascriptInterface(new VersionInfo(),	"HUFANDROIDPROFILE");

		this.addJavascriptInterface(new UPnPNetworkInfo(this.getApplicationContext()),	"HufUPnPNetworkPlugin");
		this.addJavascriptInterface(com.torletro.wonton.VideoPositionPreferences.getInstance(this), "HUFPREFERENCESVIDEO");
		this.addJavascriptInterface(com.torletro.wonton.UpnpPreferences.getInstance(this), "HUFPREFERENCESUPNP");
		this.addJavascriptInterface(new CloudBrowsePlugin(this), "HUFPALCLOUDDEVICEBROWSE");
		this.addJavascriptInterface(CacheManager.get(this), "HUFPALPRECACHEMANAGER");

		// One SurfaceView is shared by the photo player bridge and the layout manager, which is
		// why setup receives both after the bridge exists.
		SurfaceView surface = new SurfaceView(this);
		PhotoPlayerBridge plugin = new PhotoPlayerBridge(this, surface);
		this.addJavascriptInterface(plugin, "HUFPHOTOPLAYER");

		// onPause, onResume, onBackPressed and onConfigurationChanged use layoutManager without a
		// null check, so it must be created before they can run.
		this.layoutManager = new LayoutManager(this);
		this.addJavascriptInterface(this.layoutManager, "HUFLAYOUTMANAGER");
		this.layoutManager.setup(plugin, surface);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Consent counts as accepted only when the policy check reports no pending state. The
		// result is stored in preferences, which later steps read instead of this local value.
		boolean gdprAccepted = (GdprManager.checkPolicyState(this, "PowerMediaPlayer Mobile for Android") == GdprManager.PrivacyState.None);
		AppPreferences.getInstance(this.getApplicationContext()).setGDPRAccepted(gdprAccepted);
		if (gdprAccepted) {
            initModules();
        }

		// The resource string must hold a number, because parseInt throws on anything else. Only
		// the value 1 installs the media key relay.
		if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
			this.keyboardManager = new MediaKeyRelay(layoutManager);
		}

		// Stays empty unless the activity was opened by a view intent with a resolvable MIME type,
		// consent has been given and the intent carries data.
		String launchParams = "";
		Intent intent = getIntent();
		String type = intent.resolveType(this);
		if (isViewIntent() && type != null) {
			if (!AppPreferences.getInstance(this).isGDPRAccepted()) {
				launchParams = "";
			}
			else {
				Uri mediaUri = intent.getData();
				if (mediaUri == null) {
					launchParams = "";
				} else {
					// Resolve the media uri to a file path where possible
					String newFilePath = FileNames.getFilePath(this, mediaUri);
					Log.w(TAG2, "getLaunchParams: type:[" + type + "] mediaUri:[" + mediaUri + "] newFilePath:[" + newFilePath + "]");

					// The resolved path is parsed again. A bare path with no scheme falls to the
					// else branch, where buildLaunchParams uses the whole string.
					mediaUri = Uri.parse(newFilePath);
					if (mediaUri.getScheme() != null && mediaUri.getScheme().compareTo("file") == 0) {
						// For file URIs the MediaStore lookup is tried first. An empty id means
						// the file isn't indexed, so the JSON is built from the path alone.
						String objectId = queryObjectId(mediaUri, type);
						Log.w(TAG2, "getLaunchParams: objectId:[" + objectId + "]");
						if (objectId == null || objectId.equals("")) {
							// Build launchParams String by mediaUri
							launchParams = buildLaunchParams(mediaUri, type);
						} else {
							// Query by objectId to get launchParams String
							launchParams = this.localDeviceBrowseInterface.getMediaItem(objectId).toJson("BROWSE_OK");
						}
					} else {
						// Build launchParams String by mediaUri
						launchParams = buildLaunchParams(mediaUri, type);
					}
				}
			}
		}

		// Handed to the host as the page's start parameter; an empty string means a normal,
		// non-playback launch.
		this.pageParam = launchParams;

		// The multicast lock keeps Wi-Fi delivering multicast packets to the app while this
		// activity lives; a missing manager or lock is only logged.
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null) {
			this.multicastLock = wifiManager.createMulticastLock("mylock");
			if (this.multicastLock != null)
				this.multicastLock.acquire();
			else
				Log.w(TAG2, "Cannot get wifi multicast lock.");
		}
		else {
			Log.w(TAG2, "Cannot get WifiManager.");
		}

		// Baseline for onConfigurationChanged, which skips relayout when only this value changes.
		this.keyboardType = this.getResources().getConfiguration().keyboard;

		// Listen for audio becoming noisy (e.g. headset unplugged)
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		this.registerReceiver(this.getNoisyAudioReceiver(), filter);

		// Keeps the uploader start-up, the relay service start and the folder renames for the four
		// public directories off the main thread. The task's result is ignored.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				AutoUploader.getInstance(getApplicationContext());
				RelayService.getInstance().start();
				PathUtils.renameLegacyDriveFolder(Environment.DIRECTORY_MUSIC);
				PathUtils.renameLegacyDriveFolder(Environment.DIRECTORY_MOVIES);
				PathUtils.renameLegacyDriveFolder(Environment.DIRECTORY_PICTURES);
				PathUtils.renameLegacyDriveFolder(Environment.DIRECTORY_DOWNLOADS);
		        
				if (App.isDebuggable()) {
					com.torletro.upnp.util.DebugLog.enable();
					DebugLog.enable();
					DebugLog.enable();
				}
				return null;
			}
		}.execute();

		// Check Ultra Product ID.
		if (!ProductActivation.isProductActivated()) {
			// Not activated with Ultra Product ID.
			if (ProductActivation.consumeFirstLaunch()) {
				// Shown only when the product is not activated and consumeFirstLaunch returns
				// true. The first listener opens a follow-up dialog with a single OK button, the
				// second opens the serial number dialog, and each dismisses the original dialog.
				getHufPalCore().showWelcomeNativeDialogJAVA(
						getString(R.string.Welcome_to_PowerDVD_Mobile),
						getString(R.string.Contents_of_IfPurchaseDialog),
						"true",
						"false",
						getString(R.string.Yes_I_have_PowerDVD_Ultra),
						getString(R.string.I_don_t_have_PowerDVD),
						true,
						new DialogInterface.OnClickListener() { // If Purchase
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getHufPalCore().showWelcomeNativeDialogJAVA(
										getString(R.string.Welcome_to_PowerDVD_Mobile),
										getString(R.string.KeepUsing),
										"true",
										"false",
										getString(R.string.OK),
										null,
										true
										);
								dialog.dismiss();
							}
						},
						new DialogInterface.OnClickListener() { // If not Purchase
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SerialNumberDialog.showSerialDialog(MainPage.this,
										faceListener,
										App.getResourceString(R.string.Please_enter_your_serial_number),
										false);
								dialog.dismiss();
							}
						}
				);
			}
		}

		// Enabled here and disabled again in onDestroy.
		FileNames.setEnabled(this, true);
		// Music folder paths are loaded here and saved again in onStop; each time the manager
		// instance is released right after use.
		DownloadManager downloadManager = DownloadManager.getInstance();
		DownloadManager.loadMusicFolderPaths();
		downloadManager.release();
		AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
		// Analytics and ad loading run only after consent; a view-intent launch logs TRUE and
		// skips cross-promotion counting and ads.
		if (appPreferences.isGDPRAccepted()) {
			HashMap<String, String> argMap = new HashMap<String, String>();
			if (isViewIntent()) {
				argMap.put("isInstantPlayback", "TRUE");
			} else {
				argMap.put("isInstantPlayback", "FALSE");
			}
			FlurryAnalytics.logEvent("[Main]IsInstantPlayback", argMap);

			// start CrossPromoter
			if (!isViewIntent()) {
				appPreferences.setCanAddCrossPromoteCount(true);
			}

			// Init native ads
			if (!isViewIntent()) {
				// The preference string is matched against the enum names. Any other value loads
				// no ad.
				String adsType = appPreferences.getNativeAdsType();
				logE("AdsType = %s", adsType);
				if (adsType.contentEquals(AppPreferences.AdNetwork.Facebook.toString())) {
					String adId = appPreferences.getNativeAdId(AppPreferences.AdNetwork.Facebook, AppPreferences.AdPage.MainPage);
					FacebookNativeAdManager.getInstance().loadAd(this.getApplicationContext(), adId);
				} else if (adsType.contentEquals(AppPreferences.AdNetwork.Google.toString())) {
					String adId = appPreferences.getNativeAdId(AppPreferences.AdNetwork.Google, AppPreferences.AdPage.MainPage);
					GoogleNativeAdManager.getInstance().loadAd(this.getApplicationContext(), adId);
				}
			}
		}

		// A stored zero means it was never set. The current time is stored in seconds, one second
		// back; for example, 10,000 ms gives (10,000 − 1,000) / 1,000 = 9.
		long lastBrowseTime = AppPreferences.getInstance(this).getLastBrowseTime();
		if (lastBrowseTime == 0) {
			AppPreferences.getInstance(this).setLastBrowseTime((Calendar.getInstance().getTimeInMillis() - 1000) / 1000);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Once the back key has been passed to the page, the page is not set up again.
	 */
	@Override
	protected final void setupPage() {
		if (backPressed) {
			return;
		}
		super.setupPage();
	}

	/**
	 * Saves music folder paths on every stop, so they are kept even if onDestroy never runs.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DownloadManager downloadManager = DownloadManager.getInstance();
		downloadManager.saveMusicFolderPaths();
		downloadManager.release();
	}

	/**
	 * Undoes onCreate's setup; the fields are nulled last, after the services and receivers that
	 * use them are stopped.
	 */
	@Override
	protected void onDestroy() {
		Log.v(TAG2, "onDestroy");
		super.onDestroy();

		FileNames.setEnabled(this, false);
		if (multicastLock != null && multicastLock.isHeld()) {
			Log.d(TAG2, "Uninitialize MultiCast");
			multicastLock.release();
		}

		RelayService.getInstance().stop();
		// Release MusicControlPanel
		MusicControlPanel controlPanel = MusicControlPanel.getInstance(this);
		if (controlPanel != null) {
			controlPanel.release();
		}

		unregisterReceiver(this.getNoisyAudioReceiver());
		layoutManager = null;
		multicastLock = null;
		sysUtilInterface = null;
		localDeviceBrowseInterface = null;
	}

	private static String buildLaunchParams(Uri uri, String type) {
		String mediaResource;
		String upnpClass = "";

		if (uri.getScheme() != null && uri.getScheme().equals("file")) {
			//Use path format example: "/mnt/sdcard/external_sd/bhoooooop/audio.mp3"
			//FYI:      File Proto : "file:///mnt/sdcard/external_sd/bhoooooop/audio.mp3"
			//instead.
			mediaResource = uri.getPath();
		} else {
			mediaResource = uri.toString();
		}
		boolean isImage = type.contains("image");
		boolean isVideo = type.contains("video");
		boolean isAudio = type.contains("audio");
		if (isImage) {
			upnpClass = "object.item.imageItem";
		} else if (isVideo) {
			upnpClass = "object.item.videoItem";
		} else if (isAudio) {
			upnpClass = "object.item.audioItem";
		}

		return
			"{\r\n" +
			"\t\t\"mediaResource\" : " + JSONObject.quote(mediaResource) + ",\r\n" +
			"\t\t\"singlePlayback\" : true,\r\n" +
			"\t\t\"upnpClass\" : " + JSONObject.quote(upnpClass) + "\r\n" +
			"}\r\n";
	}

	/**
	 * Both the gallery review action and the standard VIEW action count as opening a single media
	 * item.
	 */
	private boolean isViewIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		return "com.cooliris.media.action.REVIEW".equals(action)
				|| "android.intent.action.VIEW".equals(action);
	}

	/**
	 * Returns an empty string on every failure: an uncanonicalizable path, an unknown type, a
	 * refused or null query, or no matching row. From onCreate it is reached only with file URIs;
	 * other URIs are queried directly as content URIs without a selection.
	 */
	private String queryObjectId(Uri mediaUri, String type) {
		// Input    Example: virtualUri: file:///mnt/sdcard/DCIM/Camera/20141120_155310.jpg, type:image/jpeg
		// Example: virtualUri: content://media/external/images/media/212755, type:image/jpeg
		// Output  Example: id_medialibrary_image_localmedia_927193395_212755
		Log.e(TAG2, "getObjectId: " + mediaUri + " " + type);

		// Check the media type
		boolean isImage = type.contains("image");
		boolean isVideo = type.contains("video");
		boolean isAudio = type.contains("audio");

		// Create a cursor to find the media
		boolean needCheckUri = mediaUri.getScheme().equals("file");
		Cursor cursor = null;
		if (needCheckUri) {

			String data = mediaUri.getPath();
			File file = new File(data);
			try {
				data = file.getCanonicalPath();
			} catch (IOException e1) {
				e1.printStackTrace();
				return "";
			}
			String[] selectArgs = { data };
			String selection = "_data like ?";

			Uri queryUri = null;
			if (isImage) {
				queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (isVideo) {
				queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if (isAudio) {
				queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				Log.e(TAG2, "set queryUri: Type recognizing fail! Switch to normal launch...");
				return "";
			}

			// Get some data in the database
			String[] projection = isAudio
					? new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }
					: new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
			// Query the content
			try {
				cursor = this.getContentResolver().query(queryUri, projection, selection, selectArgs, null);
			} catch (SecurityException ex) {
				String err = ex.getMessage();
				if (err == null) {
					err = "";
				}

				Log.e(TAG2, "getObjectId: " + mediaUri + " " + type + ", query content failed: " + err);
			}

		} else {

			// Get some data in the database
			String[] projection = isAudio
					? new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }
					: new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

			// Query the content
			try {
				cursor = this.getContentResolver().query(mediaUri, projection, null, null, null);
			} catch (SecurityException ex) {
				String err = ex.getMessage();
				if (err == null) {
					err = "";
				}

				Log.e(TAG2, "getObjectId: " + mediaUri + " " + type + ", query content failed: " + err);
			}

		}

		if (cursor == null) {
			return "";
		}

		// Check count
		if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		}

		// Get the index to key information
		int idIndex, bucketIdIndex = 0;
		if (isAudio) {
			idIndex = cursor.getColumnIndexOrThrow("_id");
		} else {
			idIndex = cursor.getColumnIndexOrThrow("_id");
			bucketIdIndex = cursor.getColumnIndexOrThrow("bucket_id");
		}

		// Use the first one, if there are multiples
		cursor.moveToFirst();

		// Generate the String format ObjectID
		String mediaIdPrefix = "";
		if (isImage) {
			mediaIdPrefix = "id_medialibrary_image_localmedia";
		} else if (isVideo) {
			mediaIdPrefix = "id_medialibrary_video_localmedia";
		} else if (isAudio) {
			mediaIdPrefix = "id_medialibrary_music_localmedia_one";
		} else {
			Log.e(TAG2, "set mediaIdPrefix: Type recognizing fail! Switch to normal launch...");
			return "";
		}

		String objectId;
		// Audio ids have no bucket part; for example, row id 42 gives
		// id_medialibrary_music_localmedia_one_42.
		if (isAudio) {
			objectId =  mediaIdPrefix + "_" +
						String.valueOf(cursor.getLong(idIndex));
		} else {
			objectId =  mediaIdPrefix + "_" +
						cursor.getString(bucketIdIndex) + "_" +
						String.valueOf(cursor.getLong(idIndex));
		}

		// Cleanup
		cursor.close();
		return objectId;
	}

	/**
	 * Checks layers from innermost to outermost: the photo preview, then photo select mode, then
	 * closing the photo page back to the face list; then face select mode. After that, the layout
	 * manager gets a chance, and only if it declines is the back key forwarded to the page as
	 * _onBack with backPressed set.
	 */
	@Override
	public void onBackPressed() {
		Log.w(TAG2, "onBackPressed()");
		if (photoFragment != null) {
			if (photoFragment.previewShown) {
				photoFragment.hidePreview();
				return;
			}
			if (photoFragment.selectMode) {
				photoFragment.setSelectMode(false);
			} else {
				onCloseRequested();
			}
			return;
		}
		if (faceFragment != null) {
			if (faceFragment.selectMode) {
				faceFragment.setSelectMode(false);
				return;
			}
			// Leaving while the face list is attached marks it for restoring and stops detection;
			// it then still falls through to the layout manager.
			if (photoFragment == null && getFragmentManager().findFragmentByTag("Face") != null) {
				restoreFaceFragment = true;
				App.stopFaceDetectService();
				faceFragment.unregisterObserver();
			}
		}
        if (layoutManager.handleBackPressed()) {
            return;
        }
        backPressed = true;
        this.CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onBack" });
	}

	/**
	 * Face detection always stops on pause. The face list is hidden unless the photo browser page
	 * is current, and the page is told playback stopped before layoutManager and super pause.
	 */
	@Override
	public void onPause() {
		App.stopFaceDetectService();
		Page controller = layoutManager.getCurrentController();
		if (controller != null && !layoutManager.getCurrentControllerName().equals(LayoutPage.PhotoBrowser.label))
			hideFaceFragment();
		CallJSFunction("huf.pal.onPlayerStopCallback", null);
		layoutManager.onPause();
		super.onPause();
	}

	/**
	 * The casts assume getController returns a HomeController for Home and an AboutController for
	 * About; the debug panel is refreshed on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkGdprConsent();
		layoutManager.onResume();
		// Update buttons badge
		((HomeController)layoutManager.getController(LayoutPage.Home)).updateNewBadge();
		((AboutController)layoutManager.getController(LayoutPage.About)).updateNewBadge();
		updateDebugVisibility();
	}

	/**
	 * After consent, asks the server for notice status and updates the notice badges from the
	 * reply.
	 */
	@Override
	protected final void onGdprAccepted() {
		super.onGdprAccepted();
		// Web Service
		Log.i(TAG2, "[requestStatus]");
        final NetworkManager networkManager = App.getFaceDetector();
        networkManager.enqueue(new StatusTask(this, networkManager, new StatusTask.StatusCallback() {
            @Override
            public void onResult(NoticeStatusResponse data) {
                NoticeStatusResponse response = (NoticeStatusResponse) data;
                Log.i(TAG2, "RetrieveBeautyTipStatusResponse complete");
                NetworkObserver networkObserver = networkManager.dispatcher;
                boolean change = false;
                // A missing noticeStatus leaves the time at -1.
                long updateTime = -1L;
                if (response.noticeStatus != null) {
                    updateTime = response.noticeStatus.lastModified;
                }
                NetworkObserver.BadgeType badgeType = NetworkObserver.BadgeType.Notice;
                // badgeTimes must already hold a Notice entry. A newer or different-but-larger
                // time is stored and counts as a change; an older one is only logged. For example,
                // stored 100 and reply 200 stores 200, while a reply of 50 changes nothing.
                long oldTime = networkObserver.badgeTimes.get(badgeType).longValue();
                if (oldTime != updateTime) {
                    if (oldTime <= updateTime) {
                        networkObserver.badgeTimes.put(badgeType, updateTime);
                        PreferenceUtil.setLong(NetworkObserver.getBadgeKey(badgeType), Long.valueOf(updateTime), App.getInstance());
                        change = true;
                    } else {
                        Log.e("NewBadgeState", "oldValue > newValue");
                    }
                }
                // The notice item is flagged only when the badge time is later than the time the
                // notice view was last seen. The More item follows it, and the listener is
                // notified on every stored change even if no flag changed.
                if (change) {
                    boolean hasNewNotice = networkObserver.itemFlags.get(NetworkObserver.ItemType.NoticeItem).booleanValue();
                    if (!hasNewNotice) {
                        long viewTime = networkObserver.viewTimes.get(NetworkObserver.ViewType.NoticeView).longValue();
                        hasNewNotice = networkObserver.badgeTimes.get(NetworkObserver.BadgeType.Notice).longValue() > viewTime;
                        if (hasNewNotice) {
                            networkObserver.itemFlags.put(NetworkObserver.ItemType.NoticeItem, Boolean.TRUE);
                            PreferenceUtil.setBoolean(NetworkObserver.getItemKey(NetworkObserver.ItemType.NoticeItem), Boolean.TRUE, App.getInstance());
                        }
                    }
                    if (!networkObserver.itemFlags.get(NetworkObserver.ItemType.MoreItem).booleanValue() && hasNewNotice) {
                        networkObserver.itemFlags.put(NetworkObserver.ItemType.MoreItem, Boolean.TRUE);
                        PreferenceUtil.setBoolean(NetworkObserver.getItemKey(NetworkObserver.ItemType.MoreItem), Boolean.valueOf(hasNewNotice), App.getInstance());
                    }
                    networkObserver.listener.onBadgeChanged();
                }
            }

            @Override
            public void onCancel(Void data) {
                Log.i(TAG2, "RetrieveBeautyTipStatusResponse cancel");
            }

            @Override
            public void onError(com.torletro.network.request.ErrorResult data) {
                Log.i(TAG2, "RetrieveBeautyTipStatusResponse error");
            }
        }));
	}

	/**
	 * Menu key presses go to the page as _onMenu; returning false means no native options menu is
	 * shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onMenu" });
		return false;
	}

	@Override
	protected final void onVolumeChanged() {
		this.CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onVolumeChange" });
		this.CallJSFunction("huf.pal.onVolumeChangeCallback", null);
	}

	/**
	 * Pauses playback only if the player exists and is currently running.
	 */
	@Override
	protected final void onHeadsetChanged() {
		if(this.audioPlayer == null) {
			return;
		}
		if(this.audioPlayer.isRunning()) {
			this.audioPlayer.pause();
		}		
	}

	/**
	 * After an upgrade purchase, the cart button is removed from the layout if present.
	 */
	@Override
    public void handleIAPUpgradeAction() {
		View iapButton = findViewById(R.id.imageButtonShoppingCart);
		if (iapButton != null) {
			iapButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Each case leaves through break view; the sign-in case uses a plain break, which reaches the
	 * trailing break view with the same effect. Unknown codes, missing controllers and a finishing
	 * activity return early without handling the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG2, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		view: {
			switch (requestCode) {
			// Purchase results go to the current content browser's IAP host, or to Home's when no
			// content browser is current; any other page drops the result.
			case 10001: {
				ContentBrowserView contentBrowser = layoutManager.getCurrentContentBrowserController();
				IapDialogHelper iapHost;
				if(contentBrowser == null) {
					if(!(layoutManager.getCurrentController() instanceof HomeController)) {
						return;
					}
					iapHost = ((HomeController)layoutManager.getCurrentController()).getIAPHost();
				} else {
					iapHost = contentBrowser.getIAPHost();
				}
				if(iapHost == null || isFinishing()) {
					return;
				}
				if(iapHost.handleActivityResult(requestCode, resultCode, data)) {
					Log.d(TAG2, "onActivityResult handled by IABUtil.");
				}
				break view;
			}
			case 101: {
				this.CallJSFunction("HUFPALNATIVECALLBACK", new String[] { "_onVideoPlayerFinish" });
				break view;
			}
			case 100: {
				this.sysUtilInterface.invokeOnCameraFinishCallback();
				break view;
			}
			// Passes the whole result along so the Wi-Fi settings flow can read the result code
			// and data itself.
			case 102: {
				this.sysUtilInterface.onWifiSettingsResult(requestCode, resultCode, data);
				break view;
			}
			// Codes 106, 107 and 108 pass the result code to the music playlist, video list and
			// grid reorder handlers; each first requires the matching view to exist in the current
			// content browser.
			case 106: {
				ContentBrowserView contentBrowser = layoutManager.getCurrentContentBrowserController();
				if(contentBrowser == null) {
					return;
				}
				if(contentBrowser.getPlayListView() == null || isFinishing()) {
					return;
				}
				MusicPlaylistController.saveReorder(resultCode);
				Log.d(TAG2, "onActivityResult handled by PlaylistView.");
				break view;
			}
			case 107: {
				ContentBrowserView contentBrowser = layoutManager.getCurrentContentBrowserController();
				if(contentBrowser == null) {
					return;
				}
				if(contentBrowser.getListViewVideo() == null || isFinishing()) {
					return;
				}
				VideoListView.reorderPlaylistItems(resultCode);
				Log.d(TAG2, "onActivityResult handled by PlaylistView.");
				break view;
			}
			case 108: {
				ContentBrowserView contentBrowser = layoutManager.getCurrentContentBrowserController();
				if(contentBrowser == null) {
					return;
				}
				if(contentBrowser.getNativeGridView() == null || isFinishing()) {
					return;
				}
				NativeGridView.reorderPlaylist(resultCode);
				Log.d(TAG2, "onActivityResult handled by PlaylistView.");
				break view;
			}
			// Runs the pending listener only while the photo player, music player or home page is
			// current.
			case 109: {
				Page controller = layoutManager.getCurrentController();
				if(controller instanceof PhotoPlayerController
						|| controller instanceof MusicPlayerLayout
						|| controller instanceof HomeController) {
					if (onActivityResultListener != null) {
						onActivityResultListener.run();
					}
				}
				break view;
			}
			case 110: {
				Page controller = layoutManager.getCurrentController();
				if(controller instanceof MusicPlayerLayout) {
					((MusicPlayerLayout)controller).activateCast();
				}
				break view;
			}

			// The layout manager runs post-sign-in steps only after a successful sign-in result.
			case 5203001:
			{
				if (resultCode == RESULT_OK) {
					layoutManager.doPostSignInProcess();
				}
				break;
			}
			default: {
				return;
			}
			}
			break view;
		}
	}

	/**
	 * Passed to the serial number dialog from the first-launch prompt; activation triggers nothing
	 * further here.
	 */
	SerialNumberDialog.SerialCallback faceListener = new SerialNumberDialog.SerialCallback() {
		@Override
        public final void onActivated() {
        }
	};

	/**
	 * A change that differs only by keyboard updates the stored type and skips relayout. Any other
	 * change reloads the Home view map, reactivates Home's background, and reactivates the current
	 * page's background too when it is not Home.
	 */
	@Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig)
    {
        Log.w(TAG2, "onConfigurationChanged " + newConfig.toString());
        logE("old = %s", new Object[] { this.getResources().getConfiguration() });
        super.onConfigurationChanged(newConfig);
        if (newConfig.keyboard != this.keyboardType)
        {
            // Configuration changed without rotating. Like, "Show physical keyboard" setting changed.
            Log.w(TAG2, "onConfigurationChanged skip.. keyboard is changed.");
            this.keyboardType = newConfig.keyboard;
            return;
        }

        logE("new = %s", new Object[] { newConfig });

        boolean atHome = layoutManager.isAtHome();
        logE("atHome = %s", atHome);
        String currentName = layoutManager.getCurrentControllerName();
        LayoutPage currentPage = LayoutPage.fromLabel(currentName);
        logE("cctrlName = %s, %s", currentPage, currentName);
        layoutManager.reloadViewMap(LayoutPage.Home);
        layoutManager.activateLoadBg(LayoutPage.Home);
        if(currentPage != LayoutPage.Home)
        {
            layoutManager.activateLoadBg(currentPage);
        }
    }

	/**
	 * Reschedules itself through updateDebugStats every second. updateDebugVisibility removes any
	 * pending post first, so only one chain runs at a time, and hiding the panel ends the chain.
	 */
	private Runnable debugUpdater = new Runnable() {
		@Override
		public void run() {
			updateDebugStats();
		};
	};
	/**
	 * Reads the shared counters into the debug panel; all these views must exist in the content
	 * layout, or findViewById returns null and the setText calls fail.
	 */
	private void updateDebugStats() {
		TextView tvScanned = ((TextView)findViewById(R.id.scanned_photos));
		tvScanned.setText("Scanned photos: " + scannedCount.get());
		TextView tvQueued = ((TextView)findViewById(R.id.queued_photos));
		tvQueued.setText("Queued photos: " + queuedCount.get());
		TextView tvQueuedDetail = ((TextView)findViewById(R.id.queued_photos_detail));
		tvQueuedDetail.setText("DCIM: " + queuedDcimCount.get() + "  Other: " + queuedOtherCount.get());
		TextView tvConpleted = ((TextView)findViewById(R.id.completed_photos));
		tvConpleted.setText("Completed photos: " + completedCount.get());
		View indicator = findViewById(R.id.faceDone);
		indicator.setSelected(App.isFaceDetectServiceRunning());
		mHandler.postDelayed(debugUpdater, 1000L);
	}
	/**
	 * Static atomic counters, so any thread can update them and the UI thread can read them here
	 * without locking.
	 */
	public static AtomicInteger scannedCount = new AtomicInteger(0);
	public static AtomicInteger queuedCount = new AtomicInteger(0);
	public static AtomicInteger completedCount = new AtomicInteger(0);
	public static AtomicInteger queuedDcimCount = new AtomicInteger(0);
	public static AtomicInteger queuedOtherCount = new AtomicInteger(0);

	/**
	 * Called from onResume and showFaceFragment; the panel shows only when the debug-view
	 * preference is on.
	 */
	private void updateDebugVisibility() {
		mHandler.removeCallbacks(debugUpdater);
		if (AppPreferences.getInstance(this).isShowDebugView()) {
			findViewById(R.id.face_log).setVisibility(View.VISIBLE);
			updateDebugStats();
		} else {
			findViewById(R.id.face_log).setVisibility(View.GONE);
		}
	}

	/**
	 * photoFragment is non-null only while a person's photo page occupies the face container;
	 * onBackPressed tests it before faceFragment.
	 */
	FaceFragment faceFragment;
	PhotoFragment photoFragment;

	/**
	 * Installs the face list in the shared container under the "Face" tag, replacing the photo
	 * page if it is there, unless the held instance is already visible.
	 */
	public final void showFaceFragment() {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.fragment_face_content);
		if (faceFragment == null) {
			faceFragment = FaceFragment.newInstance();
		}
		faceFragment = FaceFragment.newInstance();
		if (container != null && !faceFragment.isVisible()) {
			container.setVisibility(View.VISIBLE);
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_face_content, faceFragment, "Face")
					.commit();
		}
		updateDebugVisibility();
	}

	/**
	 * Hides the container and removes whatever is tagged "Face", but keeps the faceFragment field
	 * so later callbacks still reach it; detection is stopped as well.
	 */
	public final void hideFaceFragment() {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.fragment_face_content);
		if (container != null) {
			container.setVisibility(View.GONE);
		}
		Fragment old = getFragmentManager().findFragmentByTag("Face");
		if (old != null) {
			getFragmentManager()
					.beginTransaction()
					.remove(old)
					.commit();
		}
		App.stopFaceDetectService();
	}

	/**
	 * A DLNA server source always clears the restore flag, so the face list never shows for it.
	 * Otherwise the flag is used once: true shows the list if absent and starts detection, false
	 * hides it. The observer is registered whenever a face instance is held, even after hiding.
	 */
	public final void toggleFaceView() {
		if(layoutManager != null) {
			Page controller = layoutManager.getCurrentController();
			if(controller instanceof ContentBrowserView) {
				ContentBrowserView contentBrowser = (ContentBrowserView)controller;
				if(contentBrowser.getMediaSource() == MediaSource.DLNA_DMS) {
					restoreFaceFragment = false;
				}
			}
		}
		if (restoreFaceFragment) {
			restoreFaceFragment = false;
			if (getFragmentManager().findFragmentByTag("Face") == null) {
				showFaceFragment();
			}
			App.startFaceDetectService();
		} else {
			hideFaceFragment();
		}
		if (faceFragment != null) {
			faceFragment.updateBackground();
			faceFragment.registerObserver();
		}
	}

	/**
	 * The photo page replaces the face list in the same container under the "Photo" tag; a
	 * non-null photoFragment then changes how the back key behaves.
	 */
	@Override
	public final void onFaceItemClick(long id, String name, int coverCount) {
		photoFragment = PhotoFragment.newInstance(id, name, coverCount);
		getFragmentManager().beginTransaction()
				.replace(R.id.fragment_face_content, photoFragment, "Photo")
				.commit();
	}

	/**
	 * Clearing photoFragment before showing faces returns the back key to its face-list handling.
	 */
	@Override
    public final void onCloseRequested() {
		photoFragment = null;
		showFaceFragment();
	}

	/**
	 * coverCount is used as the position in the faces list; the list is re-sorted after renaming
	 * before the adapter is notified.
	 */
	@Override
    public final void onNameChanged(String name, int coverCount) {
		if (faceFragment != null) {
			faceFragment.faces.get(coverCount).name = name;
			faceFragment.sortFaces(faceFragment.faces, false);
			faceFragment.adapter.notifyItemChanged(coverCount);
		}
	}

	@Override
    public final void onCoverChanged(String filePath, int coverCount) {
		if (faceFragment != null) {
			faceFragment.faces.get(coverCount).imagePath = filePath;
			faceFragment.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloads the face list by running a new load task, since an AsyncTask instance can only be
	 * executed once.
	 */
	@Override
    public final void onPhotosChanged() {
		if (faceFragment != null) {
			faceFragment.createLoadTask().execute();
		}
	}

	/**
	 * Log tag used for this activity's log messages.
	 */
	static final String TAG2 = "MainPage";
}
