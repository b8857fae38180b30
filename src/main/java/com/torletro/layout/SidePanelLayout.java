/*
 * Drives a side panel page that lets the user pick a media source (local device, home media,
 * cloud) and shows the live state of manual and automatic uploads and downloads. The class
 * observes the download and upload managers: each event is turned into one of four cached item
 * states on the UI thread, then pushed into the matching view. activate() reapplies those cached
 * states, binds the source buttons and click handlers when the host core is available, and
 * registers as an observer. release() unregisters, frees the managers it holds and drops the
 * button references. Errors carried by events are mapped to a kind and shown as a blocking dialog
 * at most once per kind until a run finishes.
 */
package com.torletro.layout;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torletro.callback.Callback;
import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadService;
import com.torletro.spark.download.DownloadTask;
import com.torletro.spark.upload.UploadJob;
import com.torletro.spark.upload.UploadManager;
import com.torletro.wonton.AppPreferences;
import com.torletro.widget.DialogController;
import com.torletro.widget.SingleLineTextView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives transfer events through Observer.update once activate() has registered it; release() is
 * the matching call that stops them.
 */
public class SidePanelLayout extends BasePageController implements Observer {
    private static final String TAG = "r";

    /**
     * Only the local, cloud and home-media buttons check this flag; the refresh, about and
     * transfer item clicks run whatever its value.
     */
    boolean isInSidePanel = false;

    /**
     * Every call site in this class runs on the UI thread, either from a click handler or through
     * runOnUiThread. Percent arguments are on a 0 to 100 scale.
     */
    public interface SidePanelListener {
        void onLocalDeviceClicked();
        void onHomeMediaClicked();
        void onCloudSignedIn();
        void onUploadProgress(int issued, int completed, double percent);
        void onDownloadProgress(int issued, int completed, double percent);
        void onUploadProgressWithStatus(int total, int current, double speed, boolean finished);
        void onDownloadProgressWithStatus(int total, int current, double speed, boolean finished);
        void onRefreshRequested();
        void onAboutClicked();
    }

    /**
     * With no listener, transfer events still update the panel views and toasts, but no callback
     * is made and the transfer item clicks do nothing.
     */
    SidePanelListener listener = null;

    /**
     * Initialize remember to call release();
     */
    public SidePanelLayout(HufHost host) {
        super(host, LayoutPage.SidePanel);
        cloudManager = CloudManager.getInstance(host);
    }
    @Override
    public void release() {
        Log.v(TAG, "release");
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.deleteObserver(this);
        // Pairs with the getInstance() call just above, the same way every
        // DownloadManager.getInstance() in this class is followed by release().
        downloadManager.release();
        UploadManager.getInstance(mHufHost).deleteObserver(this);
        super.release();
        cloudManager.release();
        cloudManager = null;
        // With these references null, updateSourceButtons() skips all three blocks, so a later
        // setHighlightMediaLocation() only stores the value.
        homeMediaButton = clCloudButton = localDeviceButton = refreshHomeMediaButton = refreshCloudButton = refreshLocalButton = null;
    }
    // constructor codes end

    CloudManager cloudManager = null;

    public void setSidePanelListener(SidePanelListener listener) {
        this.listener = listener;
    }

    /**
     * Starts as Local; the value is applied to the buttons when activate() binds them or when the
     * setter is called afterwards.
     */
    private MediaSource highlightLocation = MediaSource.Local;
    /**
     * Before activate() has bound the buttons this only records the source; the highlight appears
     * when activate() calls updateSourceButtons().
     */
    public void setHighlightMediaLocation(MediaSource mediaLocationType) {
        highlightLocation = mediaLocationType;
        updateSourceButtons();
    }

    /**
     * Is in Side Panel
     */
    public void setIsInSidePanel(boolean inSidePanel) {
        isInSidePanel = inSidePanel;
    }

    private View localDeviceButton;
    private View homeMediaButton;
    private View clCloudButton;
    private View refreshLocalButton;
    private View refreshHomeMediaButton;
    private View refreshCloudButton;

    /**
     * For each bound source button, marks it selected, shows its refresh button only when it is
     * the highlighted source and bolds its label. A source button and its refresh button are bound
     * together in activate(), so the refresh view is expected to be non-null whenever the source
     * view is.
     */
    private void updateSourceButtons() {
        if (localDeviceButton != null) {
            boolean isLocal = highlightLocation == MediaSource.Local;
            localDeviceButton.setSelected(isLocal);
            if (isLocal)
                refreshLocalButton.setVisibility(View.VISIBLE);
            else
                refreshLocalButton.setVisibility(View.GONE);
            // The label view is cast directly; the layout must give this id a SingleLineTextView
            // inside the button.
            SingleLineTextView textView = (SingleLineTextView) localDeviceButton.findViewById(R.id.BtnLocalDeviceTextView);
            textView.setTypeface(null, isLocal ? Typeface.BOLD : Typeface.NORMAL);
        }

        if (homeMediaButton != null) {
            boolean isHomeMedia = highlightLocation == MediaSource.DLNA_DMS;
            homeMediaButton.setSelected(isHomeMedia);
            if (isHomeMedia)
                refreshHomeMediaButton.setVisibility(View.VISIBLE);
            else
                refreshHomeMediaButton.setVisibility(View.GONE);
            SingleLineTextView textView = (SingleLineTextView) homeMediaButton.findViewById(R.id.BtnHomeMediaTextView);
            textView.setTypeface(null, isHomeMedia ? Typeface.BOLD : Typeface.NORMAL);
        }

        if (clCloudButton != null) {
            boolean isClCloud = highlightLocation == MediaSource.CL_Cloud;
            clCloudButton.setSelected(isClCloud);
            if (isClCloud)
                refreshCloudButton.setVisibility(View.VISIBLE);
            else
                refreshCloudButton.setVisibility(View.GONE);
            SingleLineTextView textView = (SingleLineTextView) clCloudButton.findViewById(R.id.BtnCLCloudTextView);
            textView.setTypeface(null, isClCloud ? Typeface.BOLD : Typeface.NORMAL);
        }
    }


    /**
     * Maps an error to an ErrorKind and a message, then shows a blocking dialog unless that kind
     * is already in blockedErrors. Nothing is shown when no dialog controller is registered with
     * the host.
     */
    private void showErrorDialog(final Exception error) {
        DialogController dialogController = (DialogController) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
        if(dialogController == null) return;

        ErrorKind errorType = null;
        int warntextID = -1;
        // Codes not listed in the switch leave errorType null and warntextID at -1, so they are
        // logged below but never produce a dialog.
        if (error instanceof CloudException) {
            final CloudException cloudException = (CloudException) error;
            switch (cloudException.code) {
                case UPLOAD_FAIL_LICENSE_EXPIRED:{
                    warntextID = R.string.Upload_failed_license_expired;
                    errorType = ErrorKind.LICENSE_EXPIRED;
                    break;  }
               
                // Both storage codes fold into CLOUD_STORAGE, so one dialog covers either of them
                // within a run.
                case UPLOAD_FAIL_STORAGE:
                case STORAGE_EXCEEDED: {
                    warntextID = R.string.Upload_failed_run_out_of_space;
                    errorType = ErrorKind.CLOUD_STORAGE;
                    break;
                }
                case INVALID_ACCESS_TOKEN: {
                    warntextID = R.string.Operation_failed_Need_sign_in;
                    errorType = ErrorKind.ACESS_TOKEN;
                    break;
                }
                // All four connection codes share NETWORK_ISSUE; a burst of time-outs then yields
                // a single dialog.
                case UNKNOWN_HOST:
                case CONNECTION_TIME_OUT:
                case SOCKET_TIME_OUT:
                case SERVICE_TEMPORARILY_UNAVAILABLE: {
                    warntextID = R.string.Cannot_connect_to_CL_Drive;
                    errorType = ErrorKind.NETWORK_ISSUE;
                    break;
                }
            }

            // only license-expired and unmapped codes are logged
            if (errorType == null || errorType == ErrorKind.LICENSE_EXPIRED) {
                Log.d(TAG, "ErrorType: " + cloudException.code);
            }
        } else {
            // Exceptions other than CloudException are logged with their stack trace and, with
            // errorType still null, never reach the dialog.
            Log.d(TAG, "ErrorException", error);
        }

        // Locking the map makes the check and the put one step, since update() can call this from
        // the managers' threads. Example: two STORAGE_EXCEEDED errors in one upload run; the first
        // stores CLOUD_STORAGE and shows the dialog, the second finds the key and is skipped.
        synchronized (this.blockedErrors) {
            if (errorType != null && warntextID > 0 && !this.blockedErrors.containsKey(errorType)) {
                this.blockedErrors.put(errorType, true);
                dialogController.showBlockDialog(warntextID);
            }
        }
    }

    /**
     * Keys for blockedErrors; one dialog per kind is allowed between clears.
     */
    enum ErrorKind {
        CLOUD_STORAGE, NETWORK_ISSUE,
        ACESS_TOKEN,
        LICENSE_EXPIRED,
        DEVICE_STORAGE
    }
    /**
     * Cleared whenever a finished event is handled in update(), so the next run can show each kind
     * of dialog again.
     */
    private ConcurrentHashMap<ErrorKind, Boolean> blockedErrors = new ConcurrentHashMap<ErrorKind, Boolean>();

    /**
     * The panel keeps no state that needs saving or restoring across a configuration change.
     */
    @Override
    public void postConfigChanged() {

    }

    @Override
    public void preConfigChanged() {

    }

    @Override
    public int getBGDrawable() {
        AppPreferences preferences = AppPreferences.getInstance(App.getAppContext());
        int selectedBGRid = -1;
        if (preferences != null) {
            selectedBGRid = preferences.getBackgroundID();
        } 
        if (selectedBGRid == -1) {
            return R.drawable.medialocation_bg;
        }
        else {
            return selectedBGRid;
        }
    }

    /**
     * Last known content of one transfer item (visibility, label, percent). It is kept here so
     * activate() can repaint items after the views are rebuilt. Items start hidden with empty text
     * and zero progress.
     */
    static final class ItemState {
        int    visibility = View.GONE;
        String text       = "";
        int    progress   = 0;
    }
    /**
     * One state per panel item: automatic download, manual download, automatic upload and manual
     * upload.
     */
    private ItemState autoDownloadState = new ItemState();
    private ItemState downloadingState  = new ItemState();
    private ItemState autoUploadState   = new ItemState();
    private ItemState uploadingState    = new ItemState();

    /**
     * Sets visibility first, then text and progress only if the item layout contains those child
     * views, so an item without a description or bar still gets its visibility.
     */
    private static void applyItemState(View itemView, ItemState state) {
        itemView.setVisibility(state.visibility);
        SingleLineTextView descrview = (SingleLineTextView) itemView.findViewById(R.id.TextViewDescriptionSidepanel);
        if (descrview != null) { descrview.setText(state.text);   }
        ProgressBar pbview = (ProgressBar) itemView.findViewById(R.id.progressBarSidepanel);
        if (pbview    != null) { pbview   .setProgress(state.progress); }
    }

    /**
     * Each of the four update methods returns silently when the root or item view is missing; the
     * cached state stays set and is applied on the next call, such as from activate().
     */
    private void updateAutoDownload() {
        View root = this.getRootView();
        if (root == null) return;
        View itemView = root.findViewById(R.id.BtnAutoDownload);
        if (itemView == null) return;
        applyItemState(itemView, autoDownloadState);
    }

    private void updateDownloading() {
        View root = this.getRootView();
        if (root == null) return;
        View itemView = root.findViewById(R.id.BtnDownloading);
        if (itemView == null) return;
        applyItemState(itemView, downloadingState);
    }

    private void updateAutoUpload() {
        View root = this.getRootView();
        if (root == null) return;
        View itemView = root.findViewById(R.id.BtnAutoUpload);
        if (itemView == null) return;
        applyItemState(itemView, autoUploadState);
    }

    private void updateUploading() {
        View root = this.getRootView();
        if (root == null) return;
        View itemView = root.findViewById(R.id.BtnUploading);
        if (itemView == null) return;
        applyItemState(itemView, uploadingState);
    }

    @Override
    public void update(Observable observable, Object data) {
        final HufHost host = mHufHost;
        // With no host or no root view the event is dropped completely, error included.
        if (host == null) {
            return;
        }
        final View root = getRootView();
        if (root == null) {
            return;
        }
        
        // The payload is cast without a check; a DownloadManager must always notify with a
        // DownloadEvent.
        if (observable instanceof DownloadManager) {
            final DownloadManager.DownloadEvent event = (DownloadManager.DownloadEvent) data;
            final DownloadTask.DownloadMode dlmode = event.category;
            final boolean finished        = event.finished;
            final int total               = event.total;
            final int current             = event.current;
            final int failure             = event.failures;
            final float speed             = event.speed;
            final Exception exception     = event.error;

            // A negative total or current drops the whole event, so an attached error is not shown
            // either.
            if (total < 0 || current < 0) {
                return;
            }

            // The error dialog is requested before the UI work is posted, and it is raised whether
            // or not the run has finished.
            if (exception != null) {
                Log.i(TAG, "Observer.update with error", exception);
                showErrorDialog(exception);
            }
            // Manual downloads take over the panel: while one is running the automatic item is
            // hidden and the manual item shows the counts.
            if (DownloadTask.DownloadMode.MANUAL == dlmode) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            // clear "auto-download" status
                            autoDownloadState.visibility = View.GONE;
                            updateAutoDownload();

                            // make view visible
                            downloadingState.visibility = View.VISIBLE;
                            // For current 3 and total 10 the label reads the downloading text
                            // followed by " (3/10)".
                            downloadingState.text       = host.getString(R.string.Downloading) + " (" + current + "/" + total + ")";
                            // The event value is treated as a fraction and truncated to a whole
                            // percent: 0.375 gives 37, 0.999 gives 99.
                            downloadingState.progress   = (int) (100d * speed);
                            updateDownloading();
                        }
                        else {
                            // A finished run resets dialog suppression so errors in the next run
                            // are reported again.
                            blockedErrors.clear();

                            // hide view
                            downloadingState.visibility = View.GONE;
                            updateDownloading();

                            // Zero failures gives the cancelled toast when the error is an
                            // InterruptedException and the completed toast otherwise; any failure
                            // gives the completed-with-error toast.
                            int messageId = -1;
                            if (failure == 0) {
                                if (exception != null && exception instanceof InterruptedException) messageId = R.string.Download_cancelled;
                                else                                                                messageId = R.string.Downloading_Completed_;
                            } else {
                                messageId = R.string.Download_complete_with_error;
                            }

                            if (messageId > 0) {
                                Toast.makeText(host, host.getString(messageId), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The listener receives both progress and finish events, with the fraction
                        // scaled to a percent the same way as the bar.
                        if (listener != null) {
                            listener.onDownloadProgressWithStatus(total, current, 100d * speed, finished);
                        }

                    } // run
                });
            }
            else if (DownloadTask.DownloadMode.AUTO == dlmode) {

                // An automatic event is dropped entirely while the manual download item is
                // visible, so the two items never show at once.
                final View currentView = root.findViewById(R.id.BtnDownloading);
                if (currentView.getVisibility() == View.VISIBLE) {
                    return; // manual download has higher precedence
                }

                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            // show "auto-download" status
                            autoDownloadState.visibility = View.VISIBLE;
                            // Shows the playlist syncing text with the counts, e.g. " (2/5)".
                            autoDownloadState.text       = host.getString(R.string.Playlist_Syncing) + " (" + current + "/" + total + ")";
                            autoDownloadState.progress   = (int) (100d * speed);
                            updateAutoDownload();
                        }
                        else {
                            // Finishing an automatic download also clears blockedErrors, including
                            // kinds that a manual run reported.
                            blockedErrors.clear();

                            // clear "auto-download" status
                            autoDownloadState.visibility = View.GONE;
                            updateAutoDownload();
                        }
                    } // run
                });
            }

        }
        else if (observable instanceof UploadManager) {
            // The payload is cast without a check; an UploadManager must always notify with an
            // UploadEvent.
            final UploadManager.UploadEvent event = (UploadManager.UploadEvent) data;
            final UploadJob.UploadMode ulmode = event.type;
            final boolean finished         = event.finished;
            final int uploaded             = event.uploaded;
            final int total                = event.total;
            final int failure              = event.failed;
            final float progress           = event.progress;
            final Exception exception      = event.error;

            // A negative uploaded or total count drops the event, error included, just as for
            // downloads.
            if (uploaded < 0 || total < 0) {
                return;
            }

            if (exception != null) {
                Log.i(TAG, "Observer.update with error", exception);
                showErrorDialog(exception);
            }
            // Unlike the download path, every upload mode other than MANUAL falls into the
            // automatic branch below.
            if (UploadJob.UploadMode.MANUAL == ulmode) {
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            // clear "auto-upload" status
                            autoUploadState.visibility = View.GONE;
                            updateAutoUpload();

                            // make view visible
                            uploadingState.visibility = View.VISIBLE;
                            // For 4 uploaded out of 12 the label reads the uploading text followed
                            // by " (4/12)".
                            uploadingState.text       = host.getString(R.string.Uploading) + " (" + uploaded + "/" + total + ")";
                            // Same truncation as downloads: a progress of 0.5 gives a bar value of
                            // 50.
                            uploadingState.progress   = (int) (100d * progress);
                            updateUploading();
                        }
                        else {
                            // Resets dialog suppression at the end of the manual upload run.
                            blockedErrors.clear();

                            // hide view
                            uploadingState.visibility = View.GONE;
                            updateUploading();

                            // Same toast choice as downloads: cancelled on an InterruptedException
                            // with no failures, complete with no failures, complete-with-error on
                            // any failure.
                            int messageId = -1;
                            // Toast
                            if (failure == 0) {
                                if (exception != null && exception instanceof InterruptedException) messageId = R.string.Upload_cancelled;
                                else                                                                messageId = R.string.Upload_complete;
                            } else {
                                messageId = R.string.Upload_complete_with_error;
                            }

                            if (messageId > 0) {
                                Toast.makeText(host, host.getString(messageId), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Reports counts and percent for every manual upload event, including the
                        // final one with finished set.
                        if (listener != null) {
                            listener.onUploadProgressWithStatus(total, uploaded, 100d * progress, finished);
                        }

                    } // run
                });
            }
            else {

                // An automatic upload event is ignored while the manual upload item is showing.
                final View currentView = root.findViewById(R.id.BtnUploading);
                if (currentView.getVisibility() == View.VISIBLE) {
                    return; // manual upload has higher precedence
                }

                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            // show "auto-upload" status
                            autoUploadState.visibility = View.VISIBLE;
                            // Shows the camera uploading text with uploaded over total.
                            autoUploadState.text       = host.getString(R.string.Camera_Uploading) + " (" + uploaded + "/" + total + ")";
                            autoUploadState.progress   = (int) (100d * progress);
                            updateAutoUpload();
                        }
                        else {
                            blockedErrors.clear();

                            // clear "auto-upload" status
                            autoUploadState.visibility = View.GONE;
                            updateAutoUpload();
                        }
                    } // run
                });
            }
        }
    }

    @Override
    public void activate() {
        updateAutoDownload();
        updateDownloading();
        updateAutoUpload();
        updateUploading();

        final View root = getRootView();
        // When the core is unavailable no button is bound or wired, but the observers below are
        // still registered.
        final HufHost.PalCore palCore = (root != null && mHufHost != null) ? mHufHost.getHufPalCore() : null;
        if (palCore != null) {

            this.localDeviceButton    = root.findViewById(R.id.BtnLocalDevice);
            this.clCloudButton        = root.findViewById(R.id.BtnCLCloud);
            this.homeMediaButton      = root.findViewById(R.id.BtnHomeMedia);
            this.refreshLocalButton   = root.findViewById(R.id.BtnRefreshLocalDevice);
            this.refreshCloudButton   = root.findViewById(R.id.BtnRefreshCLCloud);
            this.refreshHomeMediaButton = root.findViewById(R.id.BtnRefreshHomeMedia);

            // Applies the stored highlight now that the source and refresh buttons are bound.
            updateSourceButtons();

            localDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /**
                     * Check if in sidepanel, if not, ignore click
                     */
                    if(!isInSidePanel) return;

                    if (listener != null) listener.onLocalDeviceClicked();
                }
            });

            // The cloud button is shown and wired only when the core enables the cloud; otherwise
            // it is hidden and gets no handler.
            if (palCore.isEnableCLCloud()) {
                clCloudButton.setVisibility(View.VISIBLE);
                clCloudButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /**
                         * Check if in sidepanel, if not, ignore click
                         */
                        if(!isInSidePanel) return;

                        // Asks the cloud manager whether a user is signed in; success goes
                        // straight to onCloudSignedIn, failure starts sign-in.
                        cloudManager.checkSignedIn(true, new Callback() {
                            @Override public void onFailure(Object data) {
                                final CloudException result = (CloudException) data;
                                // A deprecated cloud API only shows a warning dialog and stops; no
                                // sign-in is started for this case.
                                if (result != null && result.code == ErrorCode.API_UNSUPPORTED) {
                                    final HufHost host = mHufHost;
                                    if (host != null) {
                                        DialogController dialogController = (DialogController) host.getJavaScriptInterface("HUFPALWIDGET");
                                        if(dialogController != null) {
                                            dialogController.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                                        }
                                    }
                                    return;
                                }

                                // The worker stored here posts onCloudSignedIn to the UI thread
                                // after sign-in. It reads mHufHost when it runs, so a host cleared
                                // by then skips the callback.
                                final LayoutManager layoutManager = getLayoutManager();
                                if (layoutManager != null) {
                                    layoutManager.setPostSignInWorker(new Runnable() {
                                        @Override
                                        public void run() {
                                            final HufHost host = mHufHost;
                                            if (host == null) return;
                                            host.runOnUiThread(new Runnable() { @Override public void run() {

                                                if (listener != null) {
                                                    listener.onCloudSignedIn();
                                                }

                                            } });
                                        }
                                    });
                                }
                                // Sign-in is started after the worker is stored, so the worker is
                                // in place before sign-in can complete; it still starts when no
                                // layout manager is present.
                                cloudManager.signIn(mHufHost);
                            }
                            // Hops to the UI thread because the callback may arrive on another
                            // thread; a cleared host skips the notification.
                            @Override public void onSuccess(Object result) {
                                final HufHost host = mHufHost;
                                if (host == null) return;
                                host.runOnUiThread(new Runnable() { @Override public void run() {

                                    if (listener != null) {
                                        listener.onCloudSignedIn();
                                    }

                                } });
                            }
                        });
                        
                    }
                });
            } else {
                clCloudButton.setVisibility(View.GONE);
            }

            if (palCore.isEnabledDMC()) {
                homeMediaButton.setVisibility(View.VISIBLE);
                homeMediaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        /**
                         * Check if in sidepanel, if not, ignore click
                         */
                        if(!isInSidePanel) return;

                        if (listener != null) listener.onHomeMediaClicked();
                    }
                });
            } else {
                homeMediaButton.setVisibility(View.GONE);
            }

            // Clicking the manual upload item reads the manual stats from the upload service and
            // reports them. Each value stays 0 when the service is null.
            root.findViewById(R.id.BtnUploading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        UploadManager     uploadManager = UploadManager.getInstance(mHufHost);
                        UploadJob.UploadMode  uploadMode   = UploadJob.UploadMode.MANUAL;

                        int    uploadJobTotal     = 0;
                        if (uploadManager.service != null) {
                            uploadJobTotal = uploadManager.service.getStats(uploadMode).getTotal();
                        }

                        int    uploadJobUpCount     = 0;
                        if (uploadManager.service != null) {
                            uploadJobUpCount = uploadManager.service.getStats(uploadMode).getSucceeded();
                        }

                        float  progress                    = 0.0f;
                        if (uploadManager.service != null) {
                            progress = uploadManager.service.getStats(uploadMode).getProgress();
                        }

                        // With no manual upload jobs the click reports nothing.
                        if (uploadJobTotal == 0)
                            return;

                        // Example: 12 jobs, 4 succeeded, progress 0.25 reports (12, 4, 25.0).
                        listener.onUploadProgress(uploadJobTotal, uploadJobUpCount, (double)progress * 100);
                    }
                }
            });
            // Automatic items cannot be cancelled here; INVISIBLE hides the cancel button but
            // keeps its space in the item layout.
            root.findViewById(R.id.BtnAutoUpload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.BtnAutoDownload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
            
            // Cancels only manual uploads, and only when a listener is set.
            root.findViewById(R.id.BtnUploading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        UploadManager uploadManager = UploadManager.getInstance(mHufHost);
                        if (uploadManager != null) {
                            uploadManager.cancelUploads(UploadJob.UploadMode.MANUAL);
                        }
                    }
                }
            });

            // Clicking the manual download item reads the issued, completed and weight counters
            // and reports them. Each value stays 0 when the service or counter is null.
            root.findViewById(R.id.BtnDownloading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        DownloadManager     downloadManager = DownloadManager.getInstance();
                        DownloadTask.DownloadMode  downloadMode   = DownloadTask.DownloadMode.MANUAL;

                        int    downloadJobTotal     = 0;
                    	DownloadService.TaskCounter counter = null;
                        if (downloadManager.service != null && (counter = downloadManager.service.getCounter(downloadMode)) != null) {
                        	downloadJobTotal = counter.getIssued();
                        }
                    	counter = null;
                    	
                        int    downloadJobDownCount     = 0;
                        if (downloadManager.service != null && (counter = downloadManager.service.getCounter(downloadMode)) != null) {
                        	downloadJobDownCount = counter.getCompleted();
                        }

                        float  progress                    = 0.0f;
                        if (downloadManager.service != null && (counter = downloadManager.service.getCounter(downloadMode)) != null) {
                        	progress = counter.getWeight();
                        }

                        // The manager is released before the early return below, so the zero-total
                        // path also releases it.
                        downloadManager.release();

                        if (downloadJobTotal == 0)
                            return;

                        // Example: 8 issued, 3 completed, weight 0.5 reports (8, 3, 50.0).
                        listener.onDownloadProgress(downloadJobTotal, downloadJobDownCount, (double)progress * 100);
                    }
                }
            });
            // Cancels all manual downloads, then releases the manager obtained for this click.
            root.findViewById(R.id.BtnDownloading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        DownloadManager downloadManager = DownloadManager.getInstance();
                        if (downloadManager != null) {
                            downloadManager.cancelAllDownloads(DownloadTask.DownloadMode.MANUAL);
                            downloadManager.release();
                        }
                    }
                }
            });

            // All three refresh buttons send the same onRefreshRequested callback; only the one
            // for the highlighted source is visible.
            root.findViewById(R.id.BtnRefreshLocalDevice)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                if (listener != null) {
                    listener.onRefreshRequested();
                }
                    }
                });
            root.findViewById(R.id.BtnRefreshCLCloud).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                if (listener != null) {
                    listener.onRefreshRequested();
                }
                }
            });
            root.findViewById(R.id.BtnRefreshHomeMedia)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRefreshRequested();
                    }
                }
            });
            

            // The about button needs a listener and is not gated by isInSidePanel.
            root.findViewById(R.id.ImageButtonAbout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                if (listener != null) {
                    listener.onAboutClicked();
                }
                }
            });
        }

        // Observers are added on every activate(); release() is where they are removed.
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.addObserver(this);
        downloadManager.release();
        UploadManager.getInstance(mHufHost).addObserver(this);
    }

    @Override
    public void deactivate() {
    }
}
