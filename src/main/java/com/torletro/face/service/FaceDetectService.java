/*
 * Runs in the background to find image files on the device that are not yet recorded as scanned,
 * detect faces in each one and file every confident face under a person cluster in the database.
 * onCreate sets up one static face engine per process, registering a license from a raw resource
 * and reading the engine's distance thresholds. onHandleIntent merges preferences with intent
 * extras and can remove records of deleted photos or wipe the tables. It then queries the media
 * store, queues new paths, loads every clustered face into a static in-memory index and calls
 * detectFace on each path in order. detectFace decodes a downsampled bitmap, extracts features,
 * picks a cluster by comparing against the index, and writes face, person and tag-map rows while
 * keeping the index in step. A shared stop flag is checked between steps, and static helpers clean
 * up rows and reassign avatars when photos or faces go away.
 */
package com.torletro.face.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.face.analysis.clustering.Clusterer;
import com.torletro.face.stats.Evaluator;
import com.torletro.face.stats.LogSink;
import com.torletro.face.stats.Statistics;
import com.torletro.face.stats.Summary;
import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.dao.ClusterDao;
import com.torletro.face.database.dao.FaceDao;
import com.torletro.face.database.dao.SceneDao;
import com.torletro.face.database.dao.TagMapDao;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.database.model.NamedId;
import com.torletro.face.database.model.Person;
import com.torletro.faceme.ExtractConfig;
import com.torletro.faceme.FREngine;
import com.torletro.faceme.FaceAttribute;
import com.torletro.faceme.FaceFeature;
import com.torletro.faceme.FaceMeFeatureInfo;
import com.torletro.faceme.FeatureVector;
import com.torletro.faceme.LicenseManager;
import com.torletro.huf4android.App;
import com.torletro.huf4android.MainPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.BitmapUtil;
import com.torletro.util.FileNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceDetectService extends LoggingIntentService {
	// region Log
	private static final String LOG_TAG = "FDS";
	private static void logInfo(String message) {
		Log.i(LOG_TAG, message);
	}
	private static void logFormat2(String pattern, Object... args) {
		final String message = String.format(pattern, args);
		logInfo(message);
	}
	private static void logWarnFormat(String pattern, Object... args) {
		final String message = String.format(pattern, args);
		logWarning(message);
	}
	private static void logWarning(String msg) {
		Log.w(LOG_TAG, msg);
	}
	/**
	 * Step timer whose messages are dropped unless verbose is true; timer below measures whole
	 * phases instead.
	 */
	private LogSink logger = new LogSink() {
		@Override public final void print(String msg) {
			if (!verbose) return;
			logInfo(msg);
		}
	};
	private LogSink timer = new LogSink();
	// endregion
	private static FREngine engine;
	/**
	 * Static cached pool used by saveFaceThumbnail to write thumbnails off the caller's thread; it
	 * outlives any single service instance.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Set by onDestroy and read by isStopped; both lock on this same object, so a stop request is
	 * seen at the next check.
	 */
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Filled by queueScan and consumed in insertion order by the detection loop, so DCIM photos
	 * queued first are detected first.
	 */
	private final List<String> pendingPaths = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * GIF items are routed here instead of pendingPaths, so they are never passed to detectFace.
	 */
	private final List<String> gifPaths = Collections.synchronizedList(new ArrayList<String>());
	private SharedPreferences prefs;
	private long recognizedCount;
	private long bitmapTime;
	private long recognizeTime;
	private boolean saveToDb = true;
	private boolean dropDb = false;
	private boolean cleanDb = true;
	private boolean scanFaces = true;
	private String folder = "";
	/**
	 * Passed to the engine as detect option 0 on every intent that carries extras.
	 */
	private int minFace = 20;
	/**
	 * Index into clusterFars; the default 6 selects the strictest entry.
	 */
	private int clusterFar = 6;
	/**
	 * Faces whose attribute confidence is below this are counted in lowConfCount and skipped.
	 */
	private float minConfidence = (float) 0.98;
	private int lowConfCount = 0;
	private boolean saveAvatar = false;
	/** Clustering distance thresholds by FAR level; entries 2..6 are replaced by the engine's values. */
	private double[] clusterFars = {0.0, 0.0, 1.249856799, 1.24788578375, 1.1600500449, 1.0730179587, 0.970371210882};
	/**
	 * Static because FaceItem.accepts reads it; it is only assigned when an intent is present, so
	 * a null intent keeps the previous value.
	 */
	private static double farThreshold;
	private boolean unusedFlag = false;
	private ScanStats stats = this.new ScanStats();

	@Override
	protected final String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * Built lazily on the first scan and kept across service instances; cleanPhoto keeps it
	 * current through removeFromFaceIndex.
	 */
	private static FaceIndex faceIndex = null;
	/**
	 * faces, features and categories are parallel lists, so entry i of each describes the same
	 * face; every add or remove must touch all three together, and faceById maps a face id to its
	 * cached object.
	 */
	final class FaceIndex {
		List<DetectedFace> faces = DatabaseHolder.getInstance().faceDao().getAllClustered();
		List<FaceItem> features = FaceUtil.toFaceInfos(faces);
		List<Integer> categories = FaceUtil.extractClusterIds(faces);
		HashMap<Long, DetectedFace> faceById = new HashMap<>();

		FaceIndex() {
			for (DetectedFace f : faces) {
				faceById.put(f.faceId, f);
			}
		}

		/**
		 * Looks up the cached instance by id because the caller's object may be a separate copy
		 * read from the DAO, and indexOf on the lists uses the cached one; an unknown id leaves
		 * the index unchanged.
		 */
		final void remove(DetectedFace toRemove) {
			final long id = toRemove.faceId;
			if (!faceById.containsKey(id)) return;
			final DetectedFace cached = faceById.get(id);
			faceById.remove(id);
			final int cacheIndex = faces.indexOf(cached);
			if (-1 == cacheIndex) {
				return;
			}
			if (cacheIndex >= 0) {
				faces.remove(cacheIndex);
				features.remove(cacheIndex);
				categories.remove(cacheIndex);
			}
		}
	}

	final class ScanStats {
		List<Long> bitmapTimes = new ArrayList<>();
		List<Long> detectTimes = new ArrayList<>();
		long faceTotal;
		List<Long> extractTimes = new ArrayList<>();
		List<Long> prepareTimes = new ArrayList<>();
		List<Long> clusterTimes = new ArrayList<>();
		List<Long> categoryTimes = new ArrayList<>();
		List<Long> thumbnailTimes = new ArrayList<>();
		List<Long> addCategoryTimes = new ArrayList<>();
		List<Long> addFaceTimes = new ArrayList<>();
		private List<Summary> summaries = new ArrayList<>();

		/**
		 * Summaries are computed only on the first call, when the list is empty, so later calls
		 * repeat the first figures even if more times were added. The nine lists are in the same
		 * order as the names below, and an empty list leaves a default Summary in its slot.
		 */
		public final String buildReport() {
			if (summaries.isEmpty()) {
				summaries.clear();
				List<Long>[] longs = new List[]{bitmapTimes, detectTimes, extractTimes, prepareTimes, clusterTimes, categoryTimes, thumbnailTimes, addCategoryTimes, addFaceTimes};
				for (List<Long> list : longs) {
					Summary summary = new Summary();
					summaries.add(summary);
					if (list.isEmpty()) {
						continue;
					}
					summary.data = list;
					// min & max
					{
						double min = list.get(0);
						for (double value : list) {
							if (value < min) {
								min = value;
							}
						}
						summary.min = min;
						summary.max = Statistics.max(list);
					}
					summary.indices = Statistics.modes(list);
					summary.mean = Statistics.mean(list);
					summary.variance = Statistics.variance(list);
					summary.std = Math.sqrt(Statistics.variance(list));
				}
			}
			// Row labels; position i must match the i-th list in the array above.
			String[] names = new String[]{"getBitmap", "detectFace", "extractFace", "prepareClusData", "clusterFindGroup", "getDBCat", "saveThumbnail", "addDBCat", "addDBFace"};
			StringBuilder sb = new StringBuilder(",min,max,mean,std,var,mode");
			for (int i = 0; i < 9; i++) {
				Summary summary = summaries.get(i);
				sb.append("\r\n")
						.append(names[i])
						.append(",").append(summary.min)
						.append(",").append(summary.max)
						.append(",").append(summary.mean)
						.append(",").append(summary.std)
						.append(",").append(summary.variance)
						.append(",").append(TextUtils.join("_", summary.modeValues()));
			}
			return sb.toString();
		}
	}

	/**
	 * Adapter that lets Clusterer compare faces: evaluate returns the engine's comparison value,
	 * and accepts holds when that value is at most farThreshold.
	 */
	static final class FaceItem implements Evaluator {
		private FeatureVector feature;

		@Override
		public final double evaluate(Object o) {
			return distanceTo((FaceItem) o);
		}

		@Override
		public final boolean accepts(Object o) {
			return distanceTo((FaceItem) o) <= farThreshold;
		}

		FaceItem() {
		}

		FaceItem(FeatureVector f) {
			feature = f;
		}

		/**
		 * Rebuilds an engine vector from a stored float list by copying element by element.
		 */
		FaceItem(List<Float> floats) {
			int n = floats.size();
			feature = new FeatureVector();
			feature.data = new float[n];
			for (int i = 0; i < n; i++) {
				feature.data[i] = floats.get(i);
			}
		}

		private double distanceTo(FaceItem other) {
			return engine.compareFaceFeature(feature, other.feature);
		}

		@Override
		public final String toString() {
			if (feature == null) {
				return "";
			}
			return Arrays.toString(feature.data);
		}
	}

	// region android
	public FaceDetectService() {
		super("FaceDetectService");
		logFormat("Creating %s", "FaceDetectService");
	}

	@Override
	public void onCreate() {
		// Queues and the stop flag are reset because a new instance starts with no pending work.
		super.onCreate();
		this.pendingPaths.clear();
		this.gifPaths.clear();
		stopped.set(false);
		prefs = getSharedPreferences("FaceDetectService", Context.MODE_PRIVATE);
		logger.begin();
		// Runs only while the static engine is null, so a later instance keeps the literal
		// defaults in its own clusterFars array.
		if (engine == null) {
			engine = new FREngine();
			engine.setupEnvironment(this);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			LicenseManager m = null;
			InputStream in = null;
			try {
				in = this.getResources().openRawResource(R.raw.license);
				// Reads the license resource in 512-byte chunks until read returns -1;
				// registration is attempted only if initialize accepts the bytes, and an
				// IOException is logged while engine setup continues.
				while (true) {
					int len = in.read(buffer);
					if (len == -1) break;
					bout.write(buffer, 0, len);
				}
				m = new LicenseManager(this);
				if (m.initialize(bout.toByteArray())) {
					int resultCode = m.registerLicense();
					logFormat("registerLicense result = %d", resultCode);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileNames.closeQuietly(in);
				FileNames.closeQuietly(bout);
				if (m != null) {
					m.release();
				}
			}

			// Threshold entries are overwritten only when the engine returns feature info.
			final boolean initEngine = engine.init(0, 0, 1);
			logFormat("initEngine ok = %s", initEngine);
			String distanceTable = Arrays.toString(clusterFars);
			logFormat("clusFars = %s", distanceTable);
			FaceMeFeatureInfo info = engine.getFeatureInfo();
			if (info != null) {
				clusterFars[2] = info.threshold_1e2;
				clusterFars[3] = info.threshold_1e3;
				clusterFars[4] = info.threshold_1e4;
				clusterFars[5] = info.threshold_1e5;
				clusterFars[6] = info.threshold_1e6;
			}
			distanceTable = Arrays.toString(clusterFars);
			logFormat("clusFars = %s", distanceTable);
		}
		logger.end("init CoreFace %s", engine);
	}

	/**
	 * Sets the flag and cancels a running media query under the same lock isStopped uses, so the
	 * worker thread stops at its next check.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		synchronized (stopped) {
			stopped.set(true);
			MediaQuery.cancel();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int foreground, int id) {
		logFormat("onStartCommand fg = %s, id = %s, it = %s", foreground, id, intent);
		return super.onStartCommand(intent, foreground, id);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Preferences give the base values, then any intent extras override them.
		minFace = prefs.getInt("MinFace", minFace);
		minConfidence = prefs.getFloat("MinConf", minConfidence);
		folder = prefs.getString("MainFolder", "");
		if (intent != null) {
			dropDb = intent.getBooleanExtra("FDS.Drop", dropDb);
			cleanDb = intent.getBooleanExtra("FDS.Clean", cleanDb);
			scanFaces = intent.getBooleanExtra("FDS.ScanFace", scanFaces);
			if (intent.hasExtra("FDS.ScanFaceFolder")) {
				folder = intent.getStringExtra("FDS.ScanFaceFolder");
			}
			saveAvatar = intent.getBooleanExtra("FDS.P.imgAvatar", saveAvatar);
			minFace = intent.getIntExtra("FDS.P.minFace", minFace);
			clusterFar = intent.getIntExtra("FDS.P.clusterFar", clusterFar);
			farThreshold = clusterFars[clusterFar];
			// Each option code is paired with the value at the same position in values.
			final int[] options = new int[]{0, 2, 3};
			final int[] values = new int[]{minFace, 2, 1};
			for (int i = 0; i < 3; i++) {
				engine.setDetectOption(options[i], values[i]);
			}
		}
		logFormat("Params : minFace = %s, far #%s = %s", minFace, clusterFar, farThreshold);
		logger.reset();
		timer.reset();
		timer.begin();
		timer.begin();
		// Collects scene entries whose files no longer exist and cleans each one. The Rect is used
		// as four counters: left holds photos, top holds team links, right holds categories and
		// bottom holds faces. Counts are logged only when at least one is nonzero.
		if (cleanDb) {
			Rect stats = new Rect();
			List<NamedId> photoNames = DatabaseHolder.getInstance().sceneDao().getAll();
			List<String> photoPaths = new ArrayList<>();
			for (NamedId photoName : photoNames) {
				if (!FaceUtil.fileExists(photoName.label)) {
					photoPaths.add(photoName.label);
				}
			}
			for (String photoPath : photoPaths) {
				Rect photoStats = cleanPhoto(photoPath);
				stats.top += photoStats.top;
				stats.right += photoStats.right;
				stats.bottom += photoStats.bottom;
			}
			stats.left = photoPaths.size();
			if (!stats.equals(new Rect())) {
				logFormat2("Deleted %s photo", stats.left);
				logFormat2("Deleted %s faces", stats.bottom);
				logFormat2("Deleted %s category", stats.right);
				logFormat2("Deleted %s team", stats.top);
			}
			logFormat2("Deleted %s", stats);
		}
		if (dropDb) {
			logger.begin();
			DatabaseHolder.getInstance().faceDao().deleteAll();
			logger.end("Drop DB face");
			logger.begin();
			DatabaseHolder.getInstance().clusterDao().deleteAll();
			logger.end("Drop DB category");
			logger.begin();
			DatabaseHolder.getInstance().sceneDao().deleteAll();
			logger.end("Drop DB scanned");
			logger.begin();
			DatabaseHolder.getInstance().tagMapDao().deleteAll();
			logger.end("Drop DB Team");
		}
		if (isStopped()) return;
		logger.begin();
		// Items built with only filePath set serve as the subtraction set for the removeAll calls
		// below.
		List<String> photoPaths = DatabaseHolder.getInstance().sceneDao().getAllPs();
		LinkedHashSet<MediaItem> alreadyScanned = new LinkedHashSet<>();
		for (String p : photoPaths) {
			MediaItem item = new MediaItem();
			item.filePath = p;
			alreadyScanned.add(item);
		}
		logger.end("GotDB : %s photos = scanned", alreadyScanned.size());
		if (isStopped()) return;
		MainPage.scannedCount.set(alreadyScanned.size());
		MainPage.completedCount.set(0);
		// With a folder set, only that folder is queried. Otherwise DCIM is queued first, then
		// every image outside DCIM.
		if (folder.length() > 0) {
			logFormat(" use -> %s", folder);
			logger.begin();
			LinkedHashSet<MediaItem> dcim = MediaQuery.queryImagesInFolder(getContentResolver(), folder, dcimPath());
			dcim.removeAll(alreadyScanned); // diff
			logger.end("GotDB : %s photos = Folder photos - DCIM - scanned", dcim.size());
			MainPage.queuedCount.set(dcim.size());
			if (isStopped()) return;
			queueScan(dcim);
			if (isStopped()) return;
		} else {
			logger.begin();
			LinkedHashSet<MediaItem> items = MediaQuery.queryImagesUnder(getContentResolver(), dcimPath());
			items.removeAll(alreadyScanned); // diff
			int originCount = items.size();
			logger.end("GotDB : %s photos = DCIM - scanned", originCount);
			if (isStopped()) return;
			logFormat("%s photos Need Detect in DCIM", originCount);
			MainPage.queuedCount.set(originCount);
			MainPage.queuedDcimCount.set(originCount);
			queueScan(items);
			if (isStopped()) return;
			logger.begin();
			LinkedHashSet<MediaItem> otherItems = MediaQuery.queryImagesExcluding(getContentResolver(), dcimPath());
			otherItems.removeAll(alreadyScanned); // diff
			logger.end("GotDB : %s photos = All photos - DCIM - scanned", otherItems.size());
			if (isStopped()) return;
			queueScan(otherItems);
			MainPage.queuedOtherCount.set(otherItems.size());
			if (isStopped()) return;
			logFormat("%s photos Need Detect in Others", otherItems.size());
		}
		// Resets the counter to what was actually queued, which excludes GIFs and items with zero
		// size.
		MainPage.queuedCount.set(pendingPaths.size());
		Log.v(LOG_TAG, (pendingPaths == null ? 0 : pendingPaths.size()) + " records");
		timer.end("End of query photos");
		// With scanning off, the run ends after the queries and queueing.
		if (!scanFaces) return;
		if (pendingPaths.size() > 0) {
			App.showToast(R.string.osd_face_tagging);
		}
		timer.begin();
		logger.begin();
		// If building the index throws IllegalStateException, the service restarts itself instead
		// of detecting against an incomplete index.
		try {
			if (faceIndex == null) {
				faceIndex = this.new FaceIndex();
			}
		} catch (IllegalStateException ignored) {
			ignored.printStackTrace();
			logWarning("Restarting FDS, Fail to get allFaces");
			App.stopFaceDetectService();
			App.startFaceDetectService();
			return;
		}
		logger.end("Caching all faces from DB");
		// Caps a single run at 99999 photos.
		int loopCount = Math.min(99999, pendingPaths.size());
		for (int loopX = 0; loopX < loopCount; loopX++) {
			if (isStopped()) return;
			logFormat(" ::> detect #%s -> %s", loopX, pendingPaths.get(loopX));
			logger.begin();
			detectFace(pendingPaths.get(loopX));
			logger.end("Detection done : #%s", loopX);
		}
		if (pendingPaths.size() > 0) {
			App.showToast(R.string.ods_face_tagging_complete);
		}
		long endTm = timer.end("End of Detection");
		timer.end("End of %s", "FaceDetectService");
		// The summary and CSV report are produced only when at least one path was processed.
		if (loopCount > 0) {
			logFormat("spent %s ms = %s", endTm, formatDuration(endTm));
			try {
				int allFaces = DatabaseHolder.getInstance().faceDao().getAll().size();
				int allPeers = DatabaseHolder.getInstance().clusterDao().getAll().size();
				logFormat("%s faces, %s people", allFaces, allPeers);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			logFormat("CSVReport = \n\n%s\n\n", stats.buildReport());
		}
	}

	@Override
	protected final void log(String msg) {
	}
	// endregion
	private String detectFace(final String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		Uri uri = Uri.fromFile(file);
		if (isStopped()) return null;
		logger.begin();
		// Decodes a sampled bitmap of about 640x640 at most; face boxes below are in this sampled,
		// orientation-fixed frame, which scaleRect later maps back to full size.
		Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(path, 640, 640, -1);
		String dimStr = "";
		if (bitmap != null) {
			dimStr = String.format(Locale.US, "%sx%s", bitmap.getWidth(), bitmap.getHeight());
			if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			bitmap = FaceUtil.fixOrientation(bitmap, path);
		}
		bitmapTime = logger.end("Bitmap get %s : %s", dimStr, uri);
		if (bitmap == null) return null;
		if (isStopped()) return null;
		stats.bitmapTimes.add(bitmapTime);
		logger.begin();
		List<Bitmap> bitmaps = Arrays.asList(bitmap);
		ExtractConfig detectOption = new ExtractConfig();
		detectOption.extractBoundingBox = true;
		detectOption.extractFeatureLandmark = true;
		detectOption.extractName = true;
		int min;
		// The return value is the face count, used as the loop bound below.
		min = engine.recognize(bitmaps, detectOption, 99999L);
		recognizeTime = logger.end("%s faces found", min);
		recognizedCount = min;
		stats.detectTimes.add(recognizeTime);
		stats.faceTotal += recognizedCount;
		if (isStopped()) return null;
		for (int i = 0; i < min; i++) {
			logger.begin();
			final FaceAttribute f = engine.getFaceAttribute(i);
			FaceFeature fa = engine.getFaceFeature(i);
			long extractTime = logger.end("extract face attribute");
			stats.extractTimes.add(extractTime);
			logFormat("f = %s", FaceUtil.describe(f));
			logFormat("fa = %s", fa == null
					? "null"
					: String.format("neighorId = %s, score = %s, featureVector = %s", fa.neighorId, fa.score, fa.featureVector == null ? "null" : Arrays.toString(fa.featureVector.data)));
			logFormat("#%s = %s", i, FaceUtil.describe(f));
			if (f == null) continue;
			if (f.confidence < minConfidence) {
				this.lowConfCount++;
				logFormat("drop low confidence faces = %d, confidence = %f", lowConfCount, f.confidence);
				continue;
			}
			int cluster0 = 0;
			// The very first face anywhere gets cluster 1; otherwise Clusterer picks a cluster
			// from the index's features and their categories.
			if (faceIndex.faces.size() == 0) {
				cluster0 = 1;
			} else {
				logger.begin();
				long prepareEnd = logger.end("Prepare data to Clustering");
				stats.prepareTimes.add(prepareEnd);
				FaceItem x = new FaceItem(fa.featureVector);
				logFormat("Clustering : For image = %s\nx = %s", path, x);
				final int dataSize = faceIndex.features.size();
				logFormat("Clustering : > data = %s items, categories = %s", dataSize, faceIndex.categories);
				logger.begin();
				Clusterer<Integer> cluster = new Clusterer<>();
				cluster0 = cluster.cluster(x, faceIndex.features, faceIndex.categories);
				prepareEnd = logger.end("Clustering : > x's group = %s", cluster0);
				stats.clusterTimes.add(prepareEnd);
				logFormat("Clustering : > x's group = %s", cluster0);
			}
			// The face is inserted first so its generated id can be set, then appended to all four
			// index structures so the parallel lists stay aligned.
			if (saveToDb) {
				final List<Float> feat = FaceUtil.toFloatList(fa.featureVector.data);
				long categoryId = cluster0;
				List<Float> landmarks = FaceUtil.toFloatList(new float[]{f.boundingBox.left, f.boundingBox.top, f.boundingBox.right, f.boundingBox.bottom});
				DetectedFace m = new DetectedFace(feat, categoryId, path, landmarks, f.confidence);
				logger.begin();
				long faceId = DatabaseHolder.getInstance().faceDao().insert(m);
				long endTime = logger.end("InsertDB : face at %s", f.boundingBox);
				m.faceId = faceId;
				this.faceIndex.faces.add(m);
				this.faceIndex.faceById.put(m.faceId, m);
				this.faceIndex.features.add(new FaceItem(fa.featureVector));
				this.faceIndex.categories.add(cluster0);
				stats.addFaceTimes.add(endTime);
				// Box area is the person's score. A new person takes this face as avatar; an
				// existing one switches only to a larger face, for example a 100x120 box (12000)
				// replaces a score of 9000.
				float area = f.boundingBox.width() * f.boundingBox.height();
				logger.begin();
				Person category = DatabaseHolder.getInstance().clusterDao().getById(categoryId);
				endTime = logger.end("GotDB : category = %s", category);
				stats.categoryTimes.add(endTime);
				boolean newCategory = false;
				if (category == null) {
					newCategory = true;
					String avatarPath = saveThumbnail(bitmap, f.boundingBox, faceId);
					category = new Person("", avatarPath, (long) area);
					category.personId = categoryId;
					category.photoCount = 1;
				} else {
					if (area > category.score) {
						category.type = saveThumbnail(bitmap, f.boundingBox, faceId);
						category.score = area;
					}
					category.refreshPhotoCount();
				}
				logger.begin();
				DatabaseHolder.getInstance().clusterDao().insert(category);
				endTime = logger.end("InsertDB : category = %s", category);
				stats.addCategoryTimes.add(endTime);
				// Each new person gets a tag-map row linking its id to itself.
				if (newCategory) {
					IdPair personTeams = new IdPair(categoryId, categoryId);
					logger.begin();
					DatabaseHolder.getInstance().tagMapDao().insert(personTeams);
					logger.end("InsertDB : team %s", personTeams);
				}
				// Crops the box clipped to the bitmap bounds; the photo name is the text between
				// the last '/' and the last '.', so /a/IMG_1.jpg gives IMG_1, and a path without
				// that order gives an empty name.
				if (saveAvatar) {
					logger.begin();
					// prepare write
					int idx0 = path.lastIndexOf('/');
					int idx1 = path.lastIndexOf(".");
					String photoName = "";
					if (idx0 >= 0 && idx0 < idx1) {
						photoName = path.substring(idx0 + 1, idx1);
					}
					Rect plane = new Rect(f.boundingBox);
					plane.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					float width = plane.width();
					float height = plane.height();
					Bitmap cropped = Bitmap.createBitmap(bitmap, plane.left, plane.top, (int) width, (int) height);
					String pic = FaceUtil.saveCropped(cropped, categoryId, faceId, photoName);
					logger.end("Avatar C[%s] %s at %s\n-> %s", cluster0, faceId, plane, pic);
				}
			}
		}
		// Recorded even when no faces were kept, so the next run skips this photo.
		NamedId scanned = new NamedId();
		scanned.label = path;
		logger.begin();
		if (saveToDb) {
			DatabaseHolder.getInstance().sceneDao().insert(scanned);
		}
		logger.end("Add DB : scanned %s", path);
		MainPage.completedCount.incrementAndGet();
		return path;
	}

	/**
	 * Skips items without a positive width and height; GIFs are diverted and logged, everything
	 * else is queued for detection.
	 */
	private void queueScan(LinkedHashSet<MediaItem> scanResults) {
		for (MediaItem r : scanResults) {
			if (r.width > 0 && r.height > 0) {
				String reason = "";
				List<String> pending = this.pendingPaths;
				if ("image/gif".equalsIgnoreCase(r.mimeType)) {
					pending = this.gifPaths;
					reason = " Gif = " + r.mimeType;
				}
				pending.add(r.filePath);
				if (!TextUtils.isEmpty(reason)) {
					logFormat2("Reject scan: %s, %s", reason, r.filePath);
				}
			}
		}
	}

	public static Rect cleanPhoto(String scannedPhotoPath) {
		FaceDao faceDao = DatabaseHolder.getInstance().faceDao();
		ClusterDao clusterDao = DatabaseHolder.getInstance().clusterDao();
		TagMapDao tagMapDao = DatabaseHolder.getInstance().tagMapDao();
		SceneDao sceneDao = DatabaseHolder.getInstance().sceneDao();
		Rect stats = new Rect();
		NamedId scannedPhoto = sceneDao.findByPs(scannedPhotoPath);
		if (scannedPhoto == null) return stats;
		// Returns counts in the same layout as onHandleIntent: top = team links, right =
		// categories, bottom = faces.
		// The photo is gone, so it leaves the scanned list too.
		sceneDao.delete(scannedPhoto);
		// get faces
		IdPair removePeerFromTeam = null;
		Person removePeer = null;
		// When a face is the last one in its cluster, that cluster's tag-map row and the cluster
		// itself are deleted too; a null tag-map row is simply not counted. For example, a
		// single-face cluster adds one to top, right and bottom.
		List<DetectedFace> faces = faceDao.getByPath(scannedPhotoPath);
		for (DetectedFace f : faces) {
			long peerId = f.clusterId;
			Person peerToDelete = clusterDao.getById(peerId);
			if (peerToDelete == null) {
				logWarnFormat("Missing record %s => null", peerId);
				continue;
			}
			// allFaces of peer
			List<DetectedFace> f0 = faceDao.getByClusterId(peerId);
			if (f0.size() == 1) {
				// the last face in peer, should be also deleted
				removePeerFromTeam = tagMapDao.getByCid(peerId);
				removePeer = peerToDelete;
			}
			// delete & update start
			if (removePeerFromTeam != null) {
				stats.top++;
				tagMapDao.delete(removePeerFromTeam);
				removePeerFromTeam = null;
			}
			if (removePeer != null) {
				stats.right++;
				clusterDao.delete(removePeer);
				removePeer = null;
			}
			// Must run before the face row is deleted, because it looks the face up by id.
			removeAvatarIfOwned(f.faceId);
			faceDao.delete(f);
			stats.bottom++;
			removeFromFaceIndex(f);
		}
		return stats;
	}

	public static void removeFromFaceIndex(DetectedFace f) {
		if (faceIndex != null) {
			faceIndex.remove(f);
		}
	}

	/**
	 * The elapsed time is recorded in finally, so it is kept even when cropping or saving throws.
	 */
	private String saveThumbnail(Bitmap bitmap, Rect location, long faceId) {
		try {
			logger.begin();
			Bitmap cropped = FaceUtil.cropAroundFace(bitmap, location.left, location.top, location.right, location.bottom);
			return FaceUtil.saveFace(cropped, faceId);
		} finally {
			long endTime = logger.end("saveThumbnail");
			stats.thumbnailTimes.add(endTime);
		}
	}

	/**
	 * Maps a box from the sampled bitmap back to full-image pixels. Sample size is the largest
	 * power of two not above round(shorter side / 640). For 4000x3000, 3000/640 is about 4.69,
	 * which rounds to 5, so the box is scaled by 4; images at most 640 on both sides keep factor
	 * 1. A missing file gives an empty Rect.
	 */
	public static Rect scaleRect(Rect boundingBox, String path) {
		if (!FaceUtil.fileExists(path)) return new Rect();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int imgWidth = opts.outWidth;
		int imgHeight = opts.outHeight;
		int loops = 1;
		if (imgHeight > 640 || imgWidth > 640) {
			if (imgWidth > imgHeight) {
				loops = (int) Math.round(imgHeight * 1.0f / 640);
			} else {
				loops = (int) Math.round(imgWidth * 1.0f / 640);
			}
		}
		int inSampleSize = 1;
		while (inSampleSize * 2 <= loops) {
			inSampleSize *= 2;
		}
		Rect scaledRect = new Rect();
		scaledRect.left = Math.round(1.0f * boundingBox.left * inSampleSize);
		scaledRect.top = Math.round(1.0f * boundingBox.top * inSampleSize);
		scaledRect.right = Math.round(1.0f * boundingBox.right * inSampleSize);
		scaledRect.bottom = Math.round(1.0f * boundingBox.bottom * inSampleSize);
		return scaledRect;
	}

	/**
	 * A face owns its cluster's avatar when the last path segment of the cluster's type is
	 * face-<id>.jpg. In that case the first other face in any tag-map-related cluster becomes the
	 * new avatar for every related cluster, or an empty path is used if there is none.
	 */
	public static void removeAvatarIfOwned(long faceId) {
		FaceDao faceDao = DatabaseHolder.getInstance().faceDao();
		ClusterDao clusterDao = DatabaseHolder.getInstance().clusterDao();
		TagMapDao tagMapDao = DatabaseHolder.getInstance().tagMapDao();
		DetectedFace face = faceDao.getById(faceId);
		if (face == null) return;
		long peerId = face.clusterId;
		Person category = clusterDao.getById(peerId);
		if (category == null) return;
		String[] tmp = category.type.split(File.separator);
		String oldAvatarName = tmp[tmp.length - 1];
		String avatarName = "face-" + faceId + ".jpg";
		if (avatarName.equals(oldAvatarName)) {
			logWarnFormat("Avatar Should Remove #%s, face = %s", faceId, face);
			List<IdPair> peerTagMapToDelete = tagMapDao.getRelatedByCid(peerId);
			List<DetectedFace> faces = new ArrayList<>();
			for (IdPair tagMap : peerTagMapToDelete) {
				faces.addAll(faceDao.getByClusterId(tagMap.firstId));
			}
			String maybeNextAvatar = "";
			Rect nextAvatarRect = new Rect();
			for (DetectedFace f : faces) {
				if (f.faceId != faceId) {
					maybeNextAvatar = saveFaceThumbnail(f, f.faceId);
					break;
				}
			}
			logWarnFormat("Avatar removed & set as %s", maybeNextAvatar);
			// The rect is never filled, so the score written is 0, and any later face in these
			// clusters with a positive area takes over the avatar in detectFace.
			long score = Math.abs(nextAvatarRect.width() * nextAvatarRect.height());
			for (IdPair tagMap : peerTagMapToDelete) {
				clusterDao.updateTypeAndScore(tagMap.firstId, maybeNextAvatar, score);
			}
		}
	}

	public static String saveFaceThumbnail(final DetectedFace m, final long id) {
		// The thumbnail is written in the background; its path is returned right away.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap b = loadFaceBitmap(m);
				FaceUtil.saveFace(b, id);
			}
		});
		// The path may not exist yet when a caller stores it, since the write runs on the
		// executor.
		return FaceUtil.getFaceFile(id).getAbsolutePath();
	}

	/**
	 * Decodes at full size, fixes orientation and scales the stored sampled-frame box up with
	 * scaleRect before cropping. The full bitmap is recycled and only the crop is returned; it
	 * returns null if decoding fails.
	 */
	public static Bitmap loadFaceBitmap(DetectedFace detectedFace) {
		String photoPath = detectedFace.photoPath;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
		if (bitmap == null) return null;
		bitmap = FaceUtil.fixOrientation(bitmap, photoPath);
		Rect rect = FaceUtil.toRect(detectedFace.landmarks);
		rect = FaceDetectService.scaleRect(rect, photoPath);
		Bitmap cropped = FaceUtil.cropAroundFace(bitmap, rect.left, rect.top, rect.right, rect.bottom);
		bitmap.recycle();
		return cropped;
	}

	/**
	 * Besides reporting the flag, it calls stopSelf on the first stop seen, so callers only need
	 * to return.
	 */
	private boolean isStopped() {
		synchronized (stopped) {
			if (stopped.get()) {
				logInfo("stop & release coreface");
				stopSelf();
				return true;
			}
			return false;
		}
	}

	private static String dcimPath() {
		File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return external.getAbsolutePath();
	}
	
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS", Locale.US);

	/**
	 * Formats milliseconds as mm:ss.SSS with negatives prefixed by '-'; minutes are not wrapped
	 * into hours, so 125034 gives 02:05.034 and 3725000 gives 62:05.000.
	 */
	private static String formatDuration(long time) {
		if (time < 0) return "-" + formatDuration(-time);
		long timeMs = time % 1000;
		long sec = time / 1000;
		long s = sec % 60;
		long min = sec / 60;
		return String.format(Locale.US, "%02d:%02d.%03d", min, s, timeMs);
	}
}
