/*
 * Runs one HTTP download synchronously in run and reports each step to a DownloadCallback. A
 * subclass sets url, the target path and resumability before run. run then builds the request,
 * streams the body into a .part file, renames that file over the target and reports the outcome.
 * The stopped and canceled flags are atomic, so cancel can be called from another thread while run
 * is reading. The retry count and resetState let a failed task run again.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.util.MediaResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base of the downloaders: GETs the request for url into the target path, through a ".part" file
 * that a resumable task continues with a Range request. Status goes to the listener as codes:
 * 102 done, 103 progress, -100 canceled, -101 error.
 */
public abstract class AbstractDownloader implements DownloadTask {
    private static final String TAG = "AbstractDownloader";
    private static final int BUFFER_SIZE = 16 * 1024;

    /** Address the file is fetched from (subclasses may resolve it in run). */
    protected String url;
    /** Source path (cloud path or URL); with key, the ticket of the task. */
    protected String path;
    protected String key;
    protected DownloadTypes.DownloadType type = DownloadTypes.DownloadType.UNKNOWN;
    protected MediaItem mediaItem;
    protected int priority;
    /** Retries done so far; 3 or more means the task is not tried again. */
    protected int retryState;
    /**
     * stopped ends a run. canceled also blocks retries and turns a failed run into -100.
     */
    protected final AtomicBoolean stopped = new AtomicBoolean(false);
    protected final AtomicBoolean canceled = new AtomicBoolean(false);
    protected String sourcePath;

    private final DownloadMode mode;
    private DownloadCallback listener;
    private String localPath;
    private boolean resumable;
    /**
     * status and lastStatus hold the two most recent codes sent through notifyStatus.
     */
    private int status;
    private int lastStatus;
    private float progress;
    private float progressIncrement;

    protected AbstractDownloader(DownloadMode mode) {
        this.mode = mode;
    }

    protected HttpUriRequest createRequest(String url) {
        return new HttpGet(url);
    }

    @Override
    public void run() {
        // sourcePath is captured before any early exit, so getSource has a value even when the run
        // fails at once.
        sourcePath = getUrl();
        // A task stopped before it starts reports canceled without touching the network.
        if (stopped.get() || canceled.get()) {
            notifyError(-100, "Stop downloading");
            return;
        }
        if (localPath == null) {
            notifyError(-101, "No target path");
            return;
        }
        final HttpUriRequest request;
        try {
            // createRequest can be overridden, so an exception or a null result from it is turned
            // into an error code here instead of escaping run.
            request = createRequest(url);
        } catch (Exception e) {
            Log.e(TAG, "Create request failed: " + url, e);
            notifyError(-101, "Create request failed");
            return;
        }
        if (request == null) {
            notifyError(-101, "No request");
            return;
        }

        File target = new File(localPath);
        File part = new File(localPath + ".part");
        long offset = 0;
        // Resuming: a 4000-byte part file sends Range: bytes=4000-, and the new bytes are appended
        // after the existing ones.
        if (resumable && part.exists()) {
            offset = part.length();
            request.setHeader("Range", "bytes=" + offset + "-");
        } else if (part.exists()) {
            // Without resumability a leftover part file is deleted, so the download starts at byte
            // 0.
            part.delete();
        }

        // A new client is made for each run, and its connection manager is shut down in finally,
        // so nothing is kept between runs.
        HttpClient client = MediaResourceHelper.createHttpClient(30000, 30000);
        HttpEntity entity = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpResponse response = client.execute(request);
            int code = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            // A 416 after a Range request means the server has no bytes past the offset, so the
            // part file is taken as the finished file.
            if (code == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && offset > 0) {
                // The part file already holds the whole content.
                part.renameTo(target);
                finishWith("Resumed file complete.");
                return;
            }
            if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {
                notifyError(-101, "HTTP " + code);
                return;
            }
            // A 200 means the server ignored the Range and sent the whole body, so counting
            // restarts at 0 and the part file is opened for overwrite below.
            if (code == HttpStatus.SC_OK) {
                offset = 0;
            }
            long length = entity == null ? -1 : entity.getContentLength();
            // total is the full file size. With a 4000-byte part and a 206 body of 6000 bytes it
            // is 10000. An unknown length gives -1 and turns off progress reports inside the loop.
            long total = length < 0 ? -1 : offset + length;
            if (entity == null) {
                notifyError(-101, "Empty response");
                return;
            }
            in = entity.getContent();
            out = new FileOutputStream(part, offset > 0);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = offset;
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                // The flags are checked after each read, so a cancel takes effect within one 16 KB
                // buffer; abort drops the connection instead of draining it.
                if (stopped.get() || canceled.get()) {
                    request.abort();
                    notifyError(-100, "Stop downloading");
                    return;
                }
                out.write(buffer, 0, bytesRead);
                done += bytesRead;
                if (total > 0) {
                    float now = (float) done / total;
                    // Reported in steps of at least one percent.
                    if (now - progress >= 0.01f || done == total) {
                        progressIncrement = now - progress;
                        progress = now;
                        notifyStatus(103, null);
                    }
                }
            }
            out.close();
            // Set to null so finally does not close the stream a second time.
            out = null;
            // The old target is removed first, so the rename does not meet an existing file.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                notifyError(-101, "Rename failed");
                return;
            }
            // With an unknown length nothing was reported in the loop, so this final report brings
            // progress to 100 percent.
            if (progress < 1f) {
                progressIncrement = 1f - progress;
                progress = 1f;
                notifyStatus(103, null);
            }
            finishWith("Download complete.");
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + url, e);
            // An exception while canceled is set is reported as -100, any other as -101.
            notifyError(canceled.get() ? -100 : -101, e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (entity != null) {
                    // Consuming the entity releases the connection before the manager shuts down;
                    // a failure here is only logged.
                    entity.consumeContent();
                }
            } catch (Exception e) {
                Log.w(TAG, "close failed", e);
            }
            client.getConnectionManager().shutdown();
        }
    }

    protected final void setTargetPath(String path) {
        this.localPath = path;
    }

    public final String getLocalPath() {
        return localPath;
    }

    /** Ends the task as done (102) with the given message. */
    protected final void finishWith(String message) {
        notifyStatus(102, message);
    }

    protected final void notifyError(int code, String message) {
        notifyStatus(code, message);
    }

    private void notifyStatus(int code, String message) {
        // The previous code is kept so that getLastStatus can tell what came before the latest
        // report.
        lastStatus = status;
        status = code;
        DownloadCallback callback = listener;
        if (callback != null) {
            // Every code reaches the listener through onError, progress and completion included.
            // The listener is read once into a local, so a concurrent setListener(null) cannot
            // cause a call on null.
            callback.onError(this, code, message);
        }
    }

    protected final void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    @Override
    public final DownloadMode getMode() {
        return mode;
    }

    /** The ticket of the task: the key, else the source path. */
    @Override
    public final String getUrl() {
        return key != null ? key : path;
    }

    @Override
    public final DownloadCallback getListener() {
        return listener;
    }

    public final void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    public final int getRetryCount() {
        return retryState;
    }

    public final void increaseRetryCount() {
        retryState++;
    }

    /** Makes the task runnable again after a failure; the status history stays. */
    public final void resetState() {
        // canceled is left set, so a canceled task stays non-retriable and a new run reports -100
        // at once.
        stopped.set(false);
        progress = 0;
        progressIncrement = 0;
    }

    /** The status reported before the latest one. */
    public final int getLastStatus() {
        return lastStatus;
    }

    public final float getProgressIncrement() {
        return progressIncrement;
    }

    /** Progress in percent. */
    public final int getProgress() {
        // The fraction is truncated, not rounded: 0.456 becomes 45.
        return (int) (progress * 100);
    }

    public final DownloadTypes.DownloadType getDownloadType() {
        return type;
    }

    public final void setDownloadType(DownloadTypes.DownloadType type) {
        this.type = type;
    }

    public final MediaItem getMediaItem() {
        return mediaItem;
    }

    public final String getSource() {
        // sourcePath is null before the first run, so the ticket is returned instead.
        return sourcePath != null ? sourcePath : getUrl();
    }

    /** Last-modified time of the saved file. */
    public final long getExtraInfo() {
        // File.lastModified gives 0 for a missing file, the same result as having no path.
        return localPath == null ? 0 : new File(localPath).lastModified();
    }

    @Override
    public final void cancel() {
        // Setting both flags stops the loop at its next read and keeps the task from being
        // retried.
        canceled.set(true);
        stopped.set(true);
    }

    @Override
    public final boolean isRetriable() {
        // Retry counts 0, 1 and 2 allow another run; from 3 on, or after cancel, the task is not
        // retriable.
        return !canceled.get() && retryState < 3;
    }
}
