/*
 * Drives the cloud settings page, which has three per-user on/off switches (mobile data use,
 * auto-upload of photos, auto-upload of videos) kept in CloudPreferences, plus a sign-in/sign-out
 * button and the account name. activate() reads the stored values and binds each switch through
 * setupSwitch. A click flips the switch and passes the new value to onSwitchChanged, which saves
 * it and then starts, stops, pauses or resumes the matching transfers. The constructor asks
 * CloudManager whether a user is signed in, and on success refresh() replays the stored values
 * through onSwitchChanged so the transfers match the settings. Every callback shares cloudAccount,
 * which release() frees and sets to null.
 */
package com.torletro.layout;

import android.content.ContentValues;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.callback.Callback;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.cache.UsersSchema;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadTask;
import com.torletro.spark.upload.AutoUploader;
import com.torletro.spark.upload.UploadJob;
import com.torletro.spark.upload.UploadManager;
import com.torletro.widget.DialogController;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.CloudPreferences;

public class CloudSettingLayout
  extends BasePageController
{
  private static final String TAG = "d";
  /**
   * Kept for the life of the page and used by the sign-in checks and the sign button. Once
   * release() has set it to null, onSwitchChanged saves photo and video switches without checking
   * sign-in or touching the uploader.
   */
  CloudManager cloudAccount;
  private CloudPreferences settings;
  
  public CloudSettingLayout(HufHost host)
  {
    super(host, LayoutPage.CloudSetting);
    this.settings = CloudPreferences.getInstance(host);
    this.cloudAccount = CloudManager.getInstance(host);
    // Only a successful check re-applies the stored settings; on failure the constructor does
    // nothing more.
    this.cloudAccount.checkSignedIn(true, new Callback()
    {
      @Override
      public final void onSuccess(Object result)
      {
        CloudSettingLayout.this.refresh();
      }
      
      @Override
      public final void onFailure(Object error) {}
    });
  }
  
  @Override
  public void release()
  {
    // The base page is released first, then this page's own CloudManager reference, which is set
    // to null so it is not released twice.
    super.release();
    if (this.cloudAccount != null)
    {
      this.cloudAccount.release();
      this.cloudAccount = null;
    }
  }
  
  @Override
  public int getBGDrawable()
  {
    AppPreferences preferences = AppPreferences.getInstance(App.getAppContext());
    // A missing preferences object is treated like "no background chosen". If getBackgroundID()
    // returns -1, medialocation_bg is used; any other value, such as 42, is returned unchanged as
    // the drawable id.
    int backgroundId;
    if (preferences != null) {
      backgroundId = preferences.getBackgroundID();
    } else {
      backgroundId = -1;
    }
    // No custom background chosen: use the default one
    if (backgroundId == -1) {
      return R.drawable.medialocation_bg;
    }
    return backgroundId;
  }
  
  /**
   * Binds one switch button and its status label: it sets the starting selected state and
   * Enable/Disable text, then installs a listener that flips the state. Both ids must exist under
   * the root view, because the results are used without a null check.
   */
  private void setupSwitch(final int buttonId, final int textId, boolean enabled)
  {
    Button switchButton = (Button)getRootView().findViewById(buttonId);
    switchButton.setSelected(enabled);
    switchButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View clickedView)
      {
        // XOR with true negates the current state, so a selected button (true) gives false.
        boolean newState = ((Button)clickedView).isSelected() ^ true;
        Button button = (Button)getRootView().findViewById(buttonId);
        TextView tv = (TextView)getRootView().findViewById(textId);
        // The setting is saved and transfers are adjusted before the label and the button's
        // selected state change. The button is looked up again by id instead of using clickedView.
        onSwitchChanged(buttonId, newState);
        String stateText;
        if (newState) {
          stateText = mHufHost.getResources().getString(R.string.Enable);
        } else {
          stateText = mHufHost.getResources().getString(R.string.Disable);
        }
        tv.setText(stateText);
        button.setSelected(newState);
      }
    });
    // The starting label follows the same rule as the click handler: Enable when on, Disable when
    // off.
    TextView stateView = (TextView)getRootView().findViewById(textId);
    int stateTextId;
    if (enabled) {
      stateTextId = R.string.Enable;
    } else {
      stateTextId = R.string.Disable;
    }
    stateView.setText(mHufHost.getResources().getString(stateTextId));
  }
  
  /**
   * Passes each stored value back through onSwitchChanged, which saves it again and re-applies the
   * upload and download state. The switch buttons and labels are not touched here.
   */
  protected final void refresh()
  {
    int userId = this.cloudAccount.getUserId();
    onSwitchChanged(R.id.Use3GDataEnable, this.settings.isUse3GDataPlan(userId));
    onSwitchChanged(R.id.AutoUploadPhotosEnable, this.settings.isAutoUploadPhotos(userId));
    onSwitchChanged(R.id.AutoUploadVideosEnable, this.settings.isAutoUploadVideos(userId));
  }
  
  /**
   * Saves one switch for the current user and applies its side effect. The user id comes from a
   * CloudManager that is fetched and released at once, not from cloudAccount. Photo and video
   * switches re-check sign-in: on success the uploader starts or stops according to enabled, and
   * on failure it is stopped. An unknown id is logged and ignored without saving anything.
   */
  private void onSwitchChanged(int switchId, final boolean enabled)
  {
    final AutoUploader autoUploader = AutoUploader.getInstance(mHufHost);
    // With no uploader, nothing is saved, not even the mobile-data setting.
    if (autoUploader == null) {
      return;
    }
    CloudManager cloudManager = CloudManager.getInstance(mHufHost);
    int userId = cloudManager.getUserId();
    cloudManager.release();
    if (switchId != R.id.AutoUploadPhotosEnable)
    {
      if (switchId != R.id.AutoUploadVideosEnable)
      {
        if (switchId != R.id.Use3GDataEnable)
        {
          Log.e(TAG, "Unknown switch button type");
          return;
        }
        this.settings.setUse3GDataPlan(userId, enabled);
        // Automatic transfers follow the mobile data setting
        if (!enabled)
        {
          // Switching mobile data off pauses automatic downloads and uploads only when
          // checkNetWork returns false. Otherwise the transfers keep running. Manual transfers are
          // left alone in both cases.
          if (!DisplayUtils.checkNetWork(mHufHost))
          {
            DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.pauseDownloads(DownloadTask.DownloadMode.AUTO);
            downloadManager.release();
            UploadManager.getInstance(mHufHost).pauseUploads(UploadJob.UploadMode.AUTO);
          }
          return;
        }
        // Switching mobile data on resumes automatic downloads and uploads whatever checkNetWork
        // would report.
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.resumeDownloads(DownloadTask.DownloadMode.AUTO);
        downloadManager.release();
        UploadManager.getInstance(mHufHost).resumeUploads(UploadJob.UploadMode.AUTO);
        return;
      }
      this.settings.setAutoUploadVideos(userId, enabled);
      // The uploader is started or stopped only inside the callback, once the sign-in check has
      // answered.
      if ((autoUploader != null) && (this.cloudAccount != null)) {
        this.cloudAccount.checkSignedIn(true, new Callback()
        {
          private void setUploadState(boolean start)
          {
            if (start)
            {
              autoUploader.startVideoUpload();
              return;
            }
            autoUploader.stopVideoUpload();
          }
          
          @Override
          public final void onFailure(Object error)
          {
            // A failed sign-in check stops video upload, even when the user has just enabled it.
            setUploadState(false);
          }
          
          @Override
          public final void onSuccess(Object result)
          {
            setUploadState(enabled);
          }
        });
      }
    }
    else
    {
      this.settings.setAutoUploadPhotos(userId, enabled);
      // Works like the video branch: photo upload starts only after a successful sign-in check
      // with enabled true, and stops in every other case.
      if ((autoUploader != null) && (this.cloudAccount != null)) {
        this.cloudAccount.checkSignedIn(true, new Callback()
        {
          private void setUploadState(boolean start)
          {
            if (start)
            {
              autoUploader.startPhotoUpload();
              return;
            }
            autoUploader.stopPhotoUpload();
          }
          
          @Override
          public final void onFailure(Object error)
          {
            setUploadState(false);
          }
          
          @Override
          public final void onSuccess(Object result)
          {
            setUploadState(enabled);
          }
        });
      }
    }
  }
  
  /**
   * Runs each time the page becomes active. It reads the three settings for the current user,
   * binds the switches and the back button, then sets the sign button and account label from a
   * fresh sign-in check.
   */
  @Override
  public void activate()
  {
    CloudManager cloudManager = CloudManager.getInstance(mHufHost);
    int userId = cloudManager.getUserId();
    cloudManager.release();
    setupSwitch(R.id.AutoUploadPhotosEnable, R.id.textViewAutoUploadPhotosResult, this.settings.isAutoUploadPhotos(userId));
    setupSwitch(R.id.AutoUploadVideosEnable, R.id.textViewAutoUploadVideosResult, this.settings.isAutoUploadVideos(userId));
    setupSwitch(R.id.Use3GDataEnable, R.id.textViewUse3GDataResult, this.settings.isUse3GDataPlan(userId));
    getRootView().findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
        exitPage();
      }
    });
    this.cloudAccount.checkSignedIn(true, new Callback()
    {
      private void updateSignInState(final boolean signedIn)
      {
        // All view updates from the sign-in result are posted through HufHost.runOnUiThread.
        HufHost.runOnUiThread(mHufHost, new Runnable()
        {
          @Override
          public final void run()
          {
            final Resources resources = mHufHost.getResources();
            Button signButton = (Button)getRootView().findViewById(R.id.buttonSign);
            String signInText = resources.getString(R.string.SignIn);
            final String signOutText = resources.getString(R.string.SignOut);
            if (signedIn) {
              signButton.setText(signOutText);
            } else {
              signButton.setText(signInText);
            }
            signButton.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public final void onClick(View clickedView)
              {
                // The button's current text chooses the action: text equal to SignOut opens a
                // confirmation dialog, and any other text starts sign-in.
                String buttonText = ((Button)clickedView).getText().toString();
                if (buttonText.equals(signOutText))
                {
                  // The dialog controller is fetched from the host by its JavaScript interface
                  // name.
                  final DialogController dialogController = (DialogController)mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                  dialogController.showBlockDialog(resources.getString(R.string.PowerDVD_Android), resources.getString(R.string.Confirm_sign_out), resources.getString(R.string.OK), new View.OnClickListener()
                  {
                    @Override
                    public final void onClick(View okView)
                    {
                      dialogController.hideDialog();
                      cloudAccount.signOut(new Callback()
                      {
                        // Runs on both success and failure, so local cleanup happens even if
                        // sign-out reports an error. It pops this page first, then cancels manual
                        // and automatic downloads and uploads and stops both kinds of auto-upload.
                        // It returns before any cleanup if the host or the layout manager is gone.
                        private void onSignedOut()
                        {
                          if (mHufHost == null) {
                            return;
                          }
                          LayoutManager layoutManager = getLayoutManager();
                          if (layoutManager == null) {
                            return;
                          }
                          layoutManager.popView(null);
                          DownloadManager downloadManager = DownloadManager.getInstance();
                          if (downloadManager != null)
                          {
                            downloadManager.cancelMatchingDownloads(DownloadTask.DownloadMode.MANUAL);
                            downloadManager.cancelMatchingDownloads(DownloadTask.DownloadMode.AUTO);
                            downloadManager.release();
                          }
                          AutoUploader autoUploader = AutoUploader.getInstance(mHufHost);
                          if (autoUploader != null)
                          {
                            autoUploader.stopPhotoUpload();
                            autoUploader.stopVideoUpload();
                          }
                          UploadManager uploadManager = UploadManager.getInstance(mHufHost);
                          if (uploadManager != null)
                          {
                            uploadManager.cancelUploads(UploadJob.UploadMode.MANUAL);
                            uploadManager.cancelUploads(UploadJob.UploadMode.AUTO);
                          }
                        }
                        
                        @Override
                        public final void onFailure(Object error)
                        {
                          onSignedOut();
                        }
                        
                        @Override
                        public final void onSuccess(Object result)
                        {
                          onSignedOut();
                        }
                      });
                    }
                  }, resources.getString(R.string.Cancel), new View.OnClickListener()
                  {
                    @Override
                    public final void onClick(View cancelView)
                    {
                      dialogController.hideDialog();
                    }
                  });
                  return;
                }
                cloudAccount.signIn(mHufHost);
              }
            });
            TextView accountView = (TextView)getRootView().findViewById(R.id.Account_email);
            if (accountView != null) {
              if (signedIn)
              {
                CloudManager cloud = cloudAccount;
                Log.v(CloudManager.TAG, "getAccountName");
                // The name comes from the signed-in user's row in the cache database. With no such
                // row, the label is set to null.
                ContentValues user = UsersSchema.getSignInUser(cloud.cache.database);
                accountView.setText(user == null ? null : user.getAsString("displayName"));
              }
              else
              {
                // When the sign-in check fails, the label shows the "not signed in" text.
                accountView.setText(resources.getString(R.string.not_sign_in));
              }
            }
          }
        });
      }
      
      @Override
      public final void onFailure(Object error)
      {
        updateSignInState(false);
      }
      
      @Override
      public final void onSuccess(Object result)
      {
        updateSignInState(true);
      }
    });
  }
  
  @Override
  public void postConfigChanged() {}
}
