/*
 * Runs one browse or thumbnail request on a pool thread and reports each result by calling a named
 * JavaScript function on the host. run() walks a resumable step counter: initialization parses
 * thumbnail ids and creates the ticket's thumbnail queue, the metadata step does a provider browse
 * or queues thumbnail requests, the remaining step streams queued thumbnails in batches, and
 * finish() drops the queue and tells the listener the ticket is done. The caller fills the
 * package-private fields before submitting the task. cancel() may run on another thread, so run()
 * polls the cancel flag between steps and state changes only under lock.
 */
package com.torletro.spark.browse2;

import android.os.Debug;
import android.os.Process;

import com.torletro.jsbridge.WebViewBridge;
import com.torletro.huf4android.HufHost;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.ItemEntry;
import com.torletro.spark.browse.SearchCriteria;
import com.torletro.spark.bucket.ThumbnailCache;
import com.torletro.util.ReflectiveLog;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowseTask extends CancellableTask {
	private static final String TAG = "a";
	String query = null;
	int startIndex = -1;
	int count = -1;
	private String objectId = null;
	private String callbackName = null;
	private int batchSize = 1;
	private BrowseClient mediaProvider = null;
	private HufHost hufHost = null;
	private boolean profiling = false;
	private BrowseListener listener = null;
	private int remaining = 0;
	/**
	 * Step counter guarded by lock: 0 initialization, 1 metadata, 2 remaining thumbnails, 3
	 * finish, 4 done, so cancel() can tell whether run() has already completed.
	 */
	private int state = 0;
	private Object lock = new Object();
	/**
	 * 0 is a normal browse, 1 a paged browse (no thumbnail streaming, remaining count reported as
	 * 0), 2 thumbnails for the ids in idsJson.
	 */
	int mode = 0;
	private JSONArray pendingIds = null;
	String idsJson = null;
	SearchCriteria filter = null;

	public BrowseTask(BrowseClient mediaProvider,
			HufHost hufHost, String objectId,
			String callbackName, BrowseListener listener) {
		this.mediaProvider = mediaProvider;
		this.hufHost = hufHost;
		this.objectId = objectId;
		this.callbackName = callbackName;
		this.listener = listener;
	}

	/**
	 * Sets the batch size from the string identification(by WebUI) of batch
	 * size.
	 */
	public final void setBatchSize(final String size) {
		batchSize = Integer.parseInt(size);
	}

	/**
	 * Queues one ThumbnailCache request per id whose prefix names an image (type 3) or a video
	 * (type 2), taking the media id from the text after the last underscore:
	 * "id_medialibrary_image_42" gives type 3, id 42. Ids that fail to read, have another prefix
	 * or end in non-digits, such as "id_medialibrary_video_", are skipped one by one, so one bad
	 * id never stops the rest.
	 */
	private void processThumbnails() {
		if (pendingIds == null) {
			return;
		}

		for (int i = 0; i < pendingIds.length(); i++) {
			try {
				String string = pendingIds.getString(i);
				if (string == null) {
					continue;
				}

				int type;
				if (string.startsWith("id_medialibrary_image")) {
					type = 3;
				} else if (string.startsWith("id_medialibrary_video")) {
					type = 2;
				} else {
					// unsupported type
					continue;
				}

				// the media id is the number after the last underscore
				int mediaId = Integer.valueOf(string.substring(string.lastIndexOf('_') + 1));
				ThumbnailCache.addRequestWithKey(objectId, mediaId, null,
						string, type);
			} catch (JSONException ignore) {
			} catch (IndexOutOfBoundsException ignore) {
			} catch (NumberFormatException ignore) {
			}
		}
		remaining = ThumbnailCache.getBatchCount(objectId, batchSize);
	}

	/**
	 * If the task was cancelled, first sends BROWSE_INTERRUPTED; the queue and the listener entry
	 * go either way. cancel() calls this again when run() has already reached state 4.
	 */
	private void finish() {
		if (cancelFlag.get()) {
			notifyInterrupted(objectId, hufHost, callbackName);
		}
		// bucket cache remove listener
		ThumbnailCache.removeQueue(objectId);
		// notify external
		listener.onBrowseTerminated(objectId);
	}

	/**
	 * Sends callbacks of up to batchSize entries and re-reads the batch count after each, so
	 * remainingCallbackCount falls toward 0; with batchSize 3 the entries go out three at a time.
	 * A batch ends early when fetchAlbumArt returns null, and a cancel returns without advancing
	 * state.
	 */
	private void browseRemaining() {
		if (mode == 1) {
			return;
		}

		String[] callbackData = new String[1];
		while (remaining > 0) {
			BrowseResult browseResult = new BrowseResult();
			for (int i = 0; i < batchSize; i++) {
				if (cancelFlag.get()) {
					break;
				}
				ItemEntry entry = ThumbnailCache.fetchAlbumArt(
						hufHost.getContentResolver(),
						this.objectId);
				if (entry == null) {
					break;
				}
				browseResult.addEntry(entry);
			}
			if (cancelFlag.get()) {
				return;
			} else {
				browseResult.errorCode = "BROWSE_OK";
				browseResult.ticket = this.objectId;
				remaining = ThumbnailCache.getBatchCount(this.objectId,
						batchSize);
				browseResult.remainingCallbackCount = remaining;
				browseResult.thumbnailUpdate = true;
				if (query!=null)
					browseResult.prefixIds(query);
				callbackData[0] = browseResult.toJson("BROWSE_OK");
				hufHost.CallJSFunction(this.callbackName, callbackData);
			}
		}
		synchronized (lock) {
			state++;
		}
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Thread.currentThread().setName(TAG + ": " + query);
		if (profiling) {
			Debug.startAllocCounting();
		}

		// continue from the state reached so far, falling through the later ones
		final int startState = state;
		// The labels let startState skip finished steps: 1 falls out of the switch into the
		// metadata step, 2 jumps to browseRemaining, 3 jumps to finish(), and break state skips
		// everything, including finish().
		state: {
			remainingThumbnails: {
				browseMetadata: {
					initialization: switch (startState) {
					case 0:
						// Check for cancellation flag
						if (cancelFlag.get()) {
							finish();
							break state;
						}

						switch (mode) {
						case 2: // thumbnails
							try {
								pendingIds = new JSONArray(idsJson);
								idsJson = null; // no longer needed
								if (pendingIds != null) {
									count = pendingIds.length();
								}
							} catch (JSONException jsone) {
								// A malformed idsJson skips queue creation and the state
								// increment; pendingIds stays null, so processThumbnails later
								// queues nothing.
								break initialization;
							}
							break;
						}

						// create thumbnail queue
						if (batchSize > 0) {
							ThumbnailCache.createQueue(objectId);
						}

						synchronized (lock) {
							state++;
						}
						break;
					case 1:
						break;
					case 2:
						break browseMetadata;
					case 3:
						break remainingThumbnails;
					default:
						ReflectiveLog.logWithLevel("e", TAG, "Unknown state: " + state);
						break state;
					}// initialization:

					// update metadata
					// Check for cancellation flag
					if (cancelFlag.get()) {
						finish();
						break state;
					}

					switch (mode) {
					case 0: // normal browse
					case 1: // paged browse
						BrowseResult result = null;
						if (startIndex < 0) {
							startIndex = 0;
						}
						if (count < 0) {
							count = 0;
						}
						if (mediaProvider != null) {
							result = mediaProvider.browse("0".equals(query) ? null : query,
									startIndex, count, objectId, batchSize <= 0, filter);
						}
						if (result == null) {
							ReflectiveLog.logWithLevel("e", TAG, "Browse Result is null.");
						}
						if (!cancelFlag.get() && result != null) {
							this.remaining = ThumbnailCache.getBatchCount(objectId, batchSize);
							if (mode == 0) {
								result.remainingCallbackCount = this.remaining;
							} else if (mode == 1) {
								result.remainingCallbackCount = 0;
							}
							result.thumbnailUpdate = false;
							final String[] callbackData = { result.toJson("BROWSE_OK") };
							hufHost.CallJSFunction(callbackName, callbackData);
						}
						break;

					case 2: // thumbnails
						processThumbnails();
						break;
					}

					synchronized (lock) {
						state++;
					}
				}// browseMetadata:

				// browse remaining thumbnails
				// Check for cancellation flag
				if (cancelFlag.get()) {
					finish();
					break state;
				}

				browseRemaining();
			}// remainingThumbnails:

			// State reaches 4 only after this finish(); a cancel arriving later sees 4 and runs
			// finish() itself, so the interruption is still reported.
			finish();
			synchronized (lock) {
				state++;
			}
		}

		if (profiling) {
			Debug.stopAllocCounting();
			final StringBuilder sb = new StringBuilder(1024)
					.append(Debug.getGlobalAllocCount()).append(" ")
					.append(Debug.getGlobalAllocSize()).append(" ")
					.append(Debug.getGlobalFreedCount()).append(" ")
					.append(Debug.getGlobalFreedSize()).append(" ")
					.append(Debug.getGlobalGcInvocationCount()).append(" ")
					.append(Debug.getThreadAllocCount()).append(" ")
					.append(Debug.getThreadAllocSize()).append(" ")
					.append(Debug.getThreadGcInvocationCount());

			ReflectiveLog.logWithLevel("d", TAG, sb.toString());
		}

		Thread.currentThread().setName(TAG + ": Idle");
	}

	@Override
	public final void cancel() {
		// The flag is set before the cache requests are cancelled, so the loops in run() stop at
		// their next check.
		super.cancel();
		ThumbnailCache.cancelRequests(hufHost.getContentResolver(), objectId);

		// the run has already completed, so report the interruption here
		synchronized (lock) {
			if (state == 4) {
				finish();
			}
		}
	}

	/**
	 * Static so MediaBrowser can answer a cancel for a ticket that has no registered task.
	 */
	public static void notifyInterrupted(
				String objectId,
				WebViewBridge callback,
				String callbackName) {
		BrowseResult error = new BrowseResult();
		error.ticket = objectId;
		error.thumbnailUpdate = false;
		callback.CallJSFunction(callbackName,new String[] { error.toJson("BROWSE_INTERRUPTED") });
	}


}
