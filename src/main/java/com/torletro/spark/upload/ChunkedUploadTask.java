/*
 * Uploads a local file and a thumbnail made from it to a cloud service as multipart uploads, one
 * stage after another: INIT prepares names, metadata and the thumbnail, THUMB uploads the
 * thumbnail, MAIN uploads the file, and FINAL reports success. Each upload stage cuts its file
 * into 10 MiB parts, gets per-part URLs from the server, and starts up to 10 PartUploader
 * runnables at a time. Each uploader PUTs its byte range, checks the MD5 against the returned
 * ETag, and reports to the shared progressCallback. That callback totals progress, starts the next
 * pending part, and completes the stage once every part is done. The task and its workers share
 * pendingParts, activeParts and the counters; failures set the inherited `enabled` flag to say
 * whether the task may run again.
 */
package com.torletro.spark.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudException;
import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.model.ConfigModel;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.browse2.AbstractTask;
import com.torletro.spark.browse2.CancellableTask;
import com.torletro.util.BitmapUtil;
import com.torletro.util.FileNames;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChunkedUploadTask extends AbstractTask {

    /**
     * One file for one stage: its local file, remote path, media type, metadata, modification time
     * and how many parts it is cut into.
     */
    static final class UploadFileInfo {
        File file;
        String name;
        MediaType type;
        MediaMetadata metadata;
        long lastModified;
        int partCount;
    }

    /**
     * Carries a failed part's 1-based number and its exception to the callback's onError.
     */
    final static class PartError {
        int partNumber;
        Exception cause;

        PartError(int partNumber, Exception cause) {
            this.partNumber = partNumber;
            this.cause = cause;
        }
    }

    /**
     * Uploads one byte range of the current stage's file to that part's own URL. It is ordered by
     * URL so it can be kept in the activeParts skip-list set, where two uploaders with the same
     * URL would count as one.
     */
    class PartUploader extends CancellableTask implements UploadJob, Comparable {

        private final String logTag = PartUploader.class.getSimpleName();

        private final int partNumber;
        private final String url;
        private final File file;
        private final long offset;
        private final long length;

        /**
         * Set when run() starts and used only in log lines.
         */
        private long threadId;
        private final ResultCallback<Void, PartError, Progress> callback;
        private UploadJob.UploadMode uploadMode = null;
        /**
         * Tracks this part only; its total is set to the part length in the constructor.
         */
        private final Progress progress = new Progress();

        private PartUploader(int partNumber, String url, File file, long offset, long length, ResultCallback<Void, PartError, Progress> callback) {
            this.partNumber = partNumber;
            this.url = url;
            this.file = file;
            this.offset = offset;
            this.length = length;
            this.callback = callback;

            this.progress.total = this.length;
        }

        @Override
        public int compareTo(Object another) {
            PartUploader comparative = (PartUploader) another;
            return this.url.compareTo(comparative.url);
        }

        /**
         * Streams `length` bytes from `offset` into an HTTP PUT and feeds them to MD5 as it goes.
         * It then requires a 200 response whose quoted ETag matches the local digest. On any
         * failure it subtracts the progress reported during this attempt before rethrowing, so the
         * overall percentage does not count bytes that will be sent again.
         */
        private void uploadPart(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
            Log.v(logTag, "TID[" + this.threadId + "] uploadPart");
            URL server;
            long bytesWritten = 0;
            String localMd5;
            String serverMd5 = null;
            String etag;
            HttpURLConnection connection = null;

            try {
                server = new URL(this.url);
                connection = (HttpURLConnection) server.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "");
                // Fixed-length streaming sends the body without buffering it in memory. A part is
                // at most 10 MiB plus a 5 MiB remainder, so the length fits in an int.
                connection.setFixedLengthStreamingMode((int) this.length);
                connection.setRequestProperty("Connection", "close");

                Log.v(logTag, "TID[" + this.threadId + "] > " + this.url);
                connection.connect();
                Log.v(logTag, "TID[" + this.threadId + "] > connect successfully");

                OutputStream outputStream = connection.getOutputStream();

                // The stream always opens at the file's start, so each part moves to its own
                // offset; for part 3 that is 2 × 10485760 = 20971520 bytes.
                if (this.offset > 0) {
                    Log.i(logTag, "TID[" + this.threadId + "] > skip to position: " + this.offset);
                    inputStream.skip(this.offset);
                }

                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] bytes = new byte[262144];
                // The loop ends on cancel, after `length` bytes, or at end of file.
                while (!this.cancelFlag.get()) {
                    if (bytesWritten >= this.length) {
                        Log.v(logTag, "TID[" + this.threadId + "] > reach the end of this uploading fragment");
                        break;
                    }

                    int read = inputStream.read(bytes);
                    if (read < 0) {
                        Log.v(logTag, "TID[" + this.threadId + "] > to the end of file");
                        break;
                    }

                    // A read can run past this part's range into the next part, so it is trimmed
                    // and only `length` bytes are sent and hashed. For example, with length
                    // 10485760, 10385760 bytes written and 262144 read, the read is cut to 100000.
                    if (bytesWritten + read > this.length) {
                        Log.v(logTag, "TID[" + this.threadId + "] > adjust read size from " + read + " to " + (this.length - bytesWritten));
                        read = (int) (this.length - bytesWritten);
                    }

                    outputStream.write(bytes, 0, read);
                    messageDigest.update(bytes, 0, read);
                    bytesWritten += read;
                    this.progress.advance(read);
                    this.callback.notifyProgress(this.progress);
                }

                Log.v(logTag, "TID[" + this.threadId + "] > total: " + bytesWritten);
                outputStream.flush();
                outputStream.close();
                byte[] digest = messageDigest.digest();
                // Upper-cased so it can be compared with the upper-cased ETag value below.
                localMd5 = FileNames.toHexString(digest).toUpperCase(Locale.US);
                Log.v(logTag, "TID[" + this.threadId + "] > local MD5:  " + localMd5);


                int code = connection.getResponseCode();
                if (code == 200) {
                    // the ETag header holds the quoted MD5 of the uploaded part
                    etag = connection.getHeaderField("ETag");
                    // Strips the surrounding quote characters. A non-200 status or an ETag of two
                    // characters or fewer leaves serverMd5 null, and the check below then fails.
                    if (!TextUtils.isEmpty(etag) && (etag.length() > 2)) {
                        serverMd5 = etag.substring(1, etag.length() - 1).toUpperCase(Locale.US);
                        Log.i(logTag, "TID[" + this.threadId + "] > server MD5: " + serverMd5);
                    }
                }

                // This exact message is what run() tests before it retries once.
                if (!TextUtils.equals(localMd5, serverMd5)) {
                    throw new IllegalStateException("MD5 is inconsistent");
                }
            } catch (Exception ex) {
                // roll back the progress reported for this attempt
                this.progress.advance(-bytesWritten);
                // The rollback also happens on a digest mismatch, so the retry in run() reports
                // its bytes again from zero.
                this.callback.notifyProgress(this.progress);
                throw ex;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    Log.v(logTag, "TID[" + this.threadId + "] > disconnected");
                }
            }
        }

        /**
         * Opens a new stream for each attempt, so a retry reads from the start and moves to the
         * offset again. It checks cancellation before and after, so a cancel that stopped the copy
         * loop early surfaces as InterruptedException.
         */
        private void uploadFileRange() throws IOException, InterruptedException, NoSuchAlgorithmException {
            if (this.cancelFlag.get()) {
                throw new InterruptedException();
            }

            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;

            try {
                fileInputStream = new FileInputStream(this.file);
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                uploadPart(bufferedInputStream);
                bufferedInputStream.close();
                fileInputStream.close();
            } finally {
                FileNames.closeQuietly(bufferedInputStream);
                FileNames.closeQuietly(fileInputStream);
            }

            if (this.cancelFlag.get()) {
                throw new InterruptedException();
            }
        }

        /**
         * Uploads the range and gives a digest mismatch one more attempt. Success notifies
         * completion. Any other failure puts the part number back into pendingParts, unless the
         * task was cancelled, so it can be sent again, and then reports a PartError. The finally
         * block always removes the uploader from activeParts.
         */
        @Override
        public void run() {
            this.threadId = Thread.currentThread().getId();
            Log.v(logTag, "TID[" + this.threadId + "] FileUpload: " + this.file.getPath());
            Log.v(logTag, "TID[" + this.threadId + "] PartUpload: " + this.offset + " ~ " + (this.offset + this.length - 1) + ", size:" + this.length + ", length:" + file.length());

            try {
                try {
                    uploadFileRange();
                } catch (IllegalStateException illegalStateException) {
                    if (illegalStateException.getMessage() == "MD5 is inconsistent") {
                        Log.i(logTag, "TID[" + this.threadId + "] Retry cause of inconsistant MD5");
                        uploadFileRange();
                    }
                }
                callback.notifyComplete(null);
            } catch (Exception e) {
                Log.e(logTag, "TID[" + this.threadId + "] uploadPart failed: #" + this.partNumber, e);
                // Cancelled parts are not queued again, so nothing picks them up after a cancel.
                if (!cancelFlag.get()) {
                    pendingParts.add(this.partNumber);

                }

                callback.notifyError(new PartError(this.partNumber, e));
            } finally {
                activeParts.remove(this);
            }
        }
    }

    // failure count per part, used to limit retries
    private int[] partProgress;

    /**
     * The server's reply to requestUpload: per-part URLs under "URL.uploads.N", plus "URL.list",
     * "URL.complete" and "URL.abort". advanceStage clears it between stages.
     */
    private ConfigModel uploadUrls;
    /**
     * The current stage's file, which dispatchDataParts reads from.
     */
    private File uploadFile;

    private int lastReportedPercent = 0;
    private int currentPercent = 0;
    /**
     * The thumbnail and source sizes added together, so one percentage covers both upload stages.
     */
    private long totalBytes = 0;
    private long uploadedBytes = 0;
    /**
     * partCount, completedParts and fileSize describe only the stage that is running now; runStage
     * sets them.
     */
    private int partCount = 1;
    private int completedParts = 0;
    private long fileSize = 0;
    /**
     * Only the first part error in a run makes the retry decision and reports failure; reset
     * clears this latch.
     */
    private AtomicBoolean errorReported = new AtomicBoolean(false);

    private UploadStage stage = UploadStage.INIT;
    private UploadFileInfo sourceInfo = new UploadFileInfo();
    private UploadFileInfo thumbInfo = new UploadFileInfo();
    /**
     * pendingParts holds 1-based part numbers that have not started or have been queued again; the
     * sorted set hands out the lowest numbers first. activeParts holds uploaders in flight, for
     * cancel and the limit of 10.
     */
    private ConcurrentSkipListSet<Integer> pendingParts = new ConcurrentSkipListSet<>();
    private ConcurrentSkipListSet<PartUploader> activeParts = new ConcurrentSkipListSet<>();

    private static final String TAG = "c";
    private Context context;
    private final File file;
    private UploadService.ListenerProxy service;
    private UploadJob.UploadMode uploadMode;
    private final String filePath;

    /**
     * One callback shared by every part uploader; it is called from executor threads, or from the
     * caller's thread for single-part stages.
     */
    private ResultCallback<Void, PartError, Progress> progressCallback = new ResultCallback<Void, PartError, Progress>() {
        @Override
        public void onProgress(Progress value) {
            uploadedBytes += value.current;
            // For example, 3145728 of 20971520 bytes gives floor(15.0) = 15. The listener gets the
            // change as a fraction, so going from 12% to 15% sends 0.03.
            currentPercent = (int) Math.floor(((double) uploadedBytes / (double) totalBytes) * 100);
            if (lastReportedPercent != currentPercent) {
                ChunkedUploadTask.this.service.owner.uploadListener.onProgress(filePath, uploadMode, ((float) (currentPercent - lastReportedPercent)) / 100);
                lastReportedPercent = currentPercent;
                Log.v(ChunkedUploadTask.TAG, "onProgress: " + String.valueOf(lastReportedPercent) + "% " + uploadedBytes + "/" + totalBytes);
            }
        }

        @Override
        public void onError(PartError value) {
            // Several part threads can fail at once, so the counter update is locked.
            synchronized (partProgress) {
                partProgress[value.partNumber - 1]++;
            }
            if (!errorReported.getAndSet(true)) {
                // A cancel is reported as InterruptedException with no retry decision.
                if (cancelFlag.get()) {
                    reportError(new InterruptedException());
                    return;
                }

                Log.v(TAG, "ProgressCallback.onError: " + String.valueOf(stage));
                try {
                    if (partProgress[value.partNumber - 1] < 3
                            && UploadHelper.isRetriable(value.cause)) {
                        enabled = true;
                    } else {
                        enabled = false;
                        if (uploadUrls != null && !TextUtils.isEmpty(uploadUrls.getString("URL.abort"))) {
                            UploadHelper.abortUpload(context, uploadUrls.getString("URL.abort"));
                        }
                    }
                } catch (Exception ex) {
                    // Any exception while deciding, including from the abort request, disables the
                    // task.
                    enabled = false;
                } finally {
                    if (!enabled) {
                        cancelActiveParts();
                    }
                    reportError(value.cause);
                }
            }
        }

        @Override
        public void onComplete(Void value) {
            if (cancelFlag.get()) {
                reportError(new InterruptedException());
                return;
            }

            Log.v(TAG, "ProgressCallback.onComplete: " + String.valueOf(stage));

            long threadId = Thread.currentThread().getId();
            for (int partNumber : pendingParts) {
                if (dispatchDataParts(partNumber)) {
                    break;
                }
            }
            int done;
            synchronized (this) {
                done = ++completedParts;
            }
            Log.v(TAG, "TID[" + threadId + "] > complete " + done + " of " + partCount + " parts");
            // Parts credited from the server's list in runStage are already counted in
            // completedParts.
            if (done >= partCount) {
                try {
                    Log.v(TAG, "TID[" + threadId + "] > request completeUpload request: " + uploadFile.getPath());
                    if (UploadHelper.completeUpload(context, uploadUrls.getString("URL.complete"), partCount)) {
                        Log.v(TAG, "TID[" + threadId + "] > request complete!");
                        advanceStage();
                    } else {
                        Log.v(TAG, "TID[" + threadId + "] > request failure!!");
                        reportError(null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "TID[" + threadId + "] > request completeUpload failed", e);
                    if (UploadHelper.isRetriable(e)) {
                        enabled = true;
                    }
                    reportError(e);
                }

            }
        }
    };

    /**
     * Only stores its arguments; no upload work starts until execute().
     */
    public ChunkedUploadTask(Context context, File file, UploadJob.UploadMode uploadMode, UploadService.ListenerProxy service, Callback<String, Exception> callback) {
        super(callback);
        this.filePath = file.getPath();
        this.file = file;
        this.context = context;
        this.uploadMode = uploadMode;
        this.service = service;
    }

    enum UploadStage {
        INIT,
        THUMB,
        MAIN,
        FINAL;

        /**
         * For example, MAIN.next() is FINAL and FINAL.next() is null.
         */
        final UploadStage next() {
            UploadStage[] stages = values();
            int next = ordinal() + 1;
            return next >= stages.length ? null : stages[next];
        }
    }

    /**
     * Builds the remote main path from the media type's upload directory and a unique name, and
     * derives the thumbnail path from it. The thumbnail is made in the cache. If the metadata's
     * orientation is positive, a rotated copy is written under a separate cache name so the first
     * cached thumbnail stays as it was. It then advances to THUMB, which starts uploading at once.
     */
    private void prepareUpload() {
        String fileName = PathUtils.buildUniqueName(this.context, file);
        MediaType mediaType = UploadHelper.getMediaType(this.context, file);
        String path = PathUtils.getUploadPath(mediaType);
        String mainPath = path + fileName;
        String thumbPath = PathUtils.toThumbnailPath(mainPath);

        this.sourceInfo.file = this.file;
        this.sourceInfo.name = mainPath;
        this.sourceInfo.lastModified = this.file.lastModified();
        this.sourceInfo.metadata = UploadHelper.createMediaInfo(this.context, this.file);
        this.sourceInfo.metadata.setThumbPath(thumbPath);
        this.sourceInfo.type = mediaType;
        this.sourceInfo.partCount = calculatePartCount(this.file.length());

        File cacheFile = CacheManager.getCacheThumbnailFile(this.context, thumbPath);
        File thumbImage = UploadHelper.createThumbnail(this.context, cacheFile, this.file);
        int orientation = FileNames.parseInt(this.sourceInfo.metadata.getString("orientation"));
        if (orientation > 0) {
            cacheFile = CacheManager.getCacheThumbnailFile(this.context, thumbPath + "rotate");
            FileNames.copyFile(thumbImage, cacheFile);
            BitmapUtil.rotateImageFile(cacheFile, orientation);
            thumbImage = cacheFile;
        }

        this.thumbInfo.file = thumbImage;
        this.thumbInfo.name = thumbPath;
        this.thumbInfo.lastModified = thumbImage.lastModified();
        this.thumbInfo.metadata = UploadHelper.createImageInfo(thumbImage, mainPath);
        this.thumbInfo.type = MediaType.Photo;
        this.thumbInfo.partCount = calculatePartCount(thumbImage.length());

        this.totalBytes = this.sourceInfo.file.length() + this.thumbInfo.file.length();

        advanceStage();
    }

    @Override
    public final void reset() {
        super.reset();
        this.enabled = false;
        this.errorReported.set(false);
        this.lastReportedPercent = 0;
        this.currentPercent = 0;
        this.uploadedBytes = 0;
    }

    /**
     * Drops per-stage state, then runs the next stage at once on the calling thread, which may be
     * a part worker that finished the last part.
     */
    private void advanceStage() {
        this.pendingParts.clear();
        this.partProgress = null;
        this.uploadUrls = null;
        this.stage = this.stage.next();
        resumeStage();
    }

    /**
     * Queues parts 1..N. If URLs from an earlier attempt exist, it asks the server which parts are
     * already stored and credits their bytes. Otherwise it skips a file that already exists
     * remotely, or requests a new upload. It then starts at most 10 parts.
     */
    private void runStage(UploadFileInfo info) throws CloudException, InterruptedException {
        this.partCount = info.partCount;
        this.fileSize = info.file.length();
        this.uploadFile = info.file;
        this.completedParts = 0;
        Log.v(TAG, "runStage: totalPartAmount: " + this.partCount);

        this.pendingParts.clear();
        this.partProgress = new int[this.partCount];
        for (int i = 1; i <= this.partCount; i++) {
            this.pendingParts.add(i);
            this.partProgress[i - 1] = 0;
        }

        if (this.uploadUrls != null && !TextUtils.isEmpty(this.uploadUrls.getString("URL.list"))) {
            Log.v(TAG, "runStage, but seems uploaded before. Ask server which part remained should upload");
            try {
                java.util.Set<Integer> uploadedParts = UploadHelper.listUploads(this.context, this.uploadUrls.getString("URL.list"));
                for (int uploadedPart : uploadedParts) {
                    if (uploadedPart == this.partCount) {
                        // the last part also carries a remainder of up to half a part
                        int size = (int) (this.fileSize % 10485760L);
                        // Example: a 26214400-byte file has a remainder of 5242880, which is not
                        // over half a part, so the last part counts 10485760 + 5242880 = 15728640
                        // bytes.
                        size = size <= 5242880 ? 10485760 + size : size;
                        this.uploadedBytes += size;
                    } else {
                        this.uploadedBytes += 10485760L;
                    }
                    completedParts++;
                    this.pendingParts.remove(uploadedPart);
                }
            } catch (Exception e) {
                Log.w(TAG, "runStage try to request uploaded part number from server, but failed");
                // A failed lookup drops the old URLs, so a new upload is requested below.
                this.uploadUrls = null;
            }
        }
        if (this.uploadUrls == null) {
            if (UploadHelper.existsUpload(this.context, info.name)) {
                Log.i(TAG, "Skip uploaded file: " + info.file.getPath());
                Progress progress = new Progress();
                progress.total = this.fileSize;
                progress.advance(this.fileSize);
                // The whole file counts as uploaded toward the percentage before the stage is
                // skipped.
                progressCallback.notifyProgress(progress);
                advanceStage();
                return;
            }
            this.uploadUrls = UploadHelper.requestUpload(this.context, info.name, info.lastModified, info.type, info.metadata, this.partCount, this.fileSize);
            if (this.uploadUrls == null) {
                reportError(null);
                return;
            }
            completedParts = 0;
        }

        // If the server already holds every part, the completion path runs directly: it requests
        // completion and moves on.
        if (pendingParts.size() == 0) {
            progressCallback.notifyComplete(null);
        } else {
            int amount = 0;
            for (int partNumber : this.pendingParts) {
                // Stops when either the parts started in this loop or the parts already in flight
                // reach 10.
                if (Math.max(amount, this.activeParts.size()) >= 10) {
                    break;
                }
                if (dispatchDataParts(partNumber)) {
                    amount++;
                }
            }
        }
    }

    // parts are 10 MiB; a remainder of up to half a part is merged into the last part
    private static int calculatePartCount(long fileSize) {
        // Examples: 26214400 bytes gives 2 parts, 27262976 (remainder 6 MiB) gives 3, and 0 or
        // 4194304 bytes give 1.
        int amount = (int) (fileSize / 10485760L);
        return (int) (fileSize % 10485760L) > 5242880 || amount == 0 ? amount + 1 : amount;
    }

    /**
     * Claims the part by removing it from pendingParts, and returns false if it was not pending,
     * for example when another thread took it first. Computes an inclusive byte range in which the
     * last part runs to end of file. For a 26214400-byte, 2-part file, part 2 covers 10485760 ~
     * 26214399, which is 15728640 bytes. Single-part stages run inline; others run on the executor
     * for the upload mode.
     */
    private boolean dispatchDataParts(int partNumber) {
        if (!this.pendingParts.remove(partNumber)) {
            return false;
        }

        long lower = (partNumber - 1) * 10485760L;
        long higher = 10485760L + lower - 1;
        // the last part runs to the end of the file
        if (higher >= this.fileSize || partNumber == this.partCount) {
            higher = this.fileSize - 1;
        }

        if (lower >= this.fileSize) {
            return false;
        }

        Log.v(TAG, "Dispatch: " + partNumber + ", " + lower + " ~ " + higher);
        PartUploader partUploader = new PartUploader(partNumber, this.uploadUrls.getString("URL.uploads." + String.valueOf(partNumber)), this.uploadFile, lower, higher - lower + 1, this.progressCallback);
        // Added before it starts, so a cancel can reach it.
        this.activeParts.add(partUploader);
        if (this.partCount > 1) {
            this.service.owner.getExecutor(this.uploadMode).execute(partUploader);
        } else {
            partUploader.run();
        }

        return true;
    }

    @Override
    public final void execute() {
        resumeStage();
    }

    private void resumeStage() {
        // Runs the current stage, or reports success once past MAIN. Exceptions that UploadHelper
        // deems retriable enable a re-run before the failure is reported.
        if (this.cancelFlag.get()) {
            reportError(new InterruptedException());
            return;
        }

        Log.v(TAG, "resume: " + String.valueOf(this.stage));
        try {
            switch (this.stage) {
                case INIT:
                    prepareUpload();
                    break;
                case THUMB:
                    runStage(this.thumbInfo);
                    break;
                case MAIN:
                    runStage(this.sourceInfo);
                    break;
                default:
                    notifyCompleted();
            }
        } catch (Exception e) {
            Log.e(TAG, "Resume failed with stage: " + String.valueOf(this.stage), e);
            if (UploadHelper.isRetriable(e)) {
                this.enabled = true;
            }

            reportError(e);
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        cancelActiveParts();
    }

    private void cancelActiveParts() {
        for (PartUploader partUploader : this.activeParts) {
            partUploader.cancel();
        }
    }

    @Override
    public final void cancel2() {
        cancel();
    }

    @Override
    public final boolean shouldRun() {
        return !this.cancelFlag.get() && this.enabled;
    }

    private void notifyCompleted() {
        this.service.reportSuccess(this.filePath, uploadMode);
    }

    /**
     * A null exception marks failures that have no exception, such as a false reply from the
     * server.
     */
    public final void reportError(Exception e) {
        this.service.reportFailure(this.filePath, uploadMode, e);
    }
}
