/*
 * Shows and hides a notice dialog and a notice-loading view on a host activity looked up by key,
 * and reads or records notice state held by the NetworkManager returned from App.getFaceDetector.
 * The dialog is built on the UI thread and kept in one static volatile field, so
 * dismissNoticeDialog acts on whichever dialog was built last. Each entry point returns quietly
 * when its host or manager is null.
 */
package com.torletro.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.network.NetworkManager;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.network.observer.NetworkObserver.BadgeType;
import com.torletro.network.observer.NetworkObserver.ItemType;
import com.torletro.network.observer.NetworkObserver.ViewType;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.PopupDialog;
import com.torletro.wonton.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public final class NoticeDialogs {
    /**
     * Written on the UI thread by showNoticeDialog and cleared by hideCurrentDialog; volatile so a
     * read from another thread sees the latest reference.
     */
    private static volatile PopupDialog currentDialog = null;

    /**
     * Expects itemFlags to hold an entry for the key, since its Boolean is unboxed directly; false
     * when no manager is available.
     */
    public static boolean isOptionEnabled(ItemType key) {
        NetworkManager networkManager = App.getFaceDetector();
        if (networkManager == null) {
            return false;
        }
        return networkManager.dispatcher.itemFlags.get(key).booleanValue();
    }

    public static void saveViewTimestamp(ViewType viewKey) {
        NetworkManager networkManager = App.getFaceDetector();
        if (networkManager == null) {
            return;
        }
        NetworkObserver dispatcher = networkManager.dispatcher;
        // Only NoticeView is paired with a badge; its Notice badge time becomes the view's
        // last-seen time, stored both in memory and in preferences under
        // NetworkObserver.getViewKey.
        BadgeType noticeKey = viewKey == ViewType.NoticeView ? BadgeType.Notice : null;
        long timestamp = dispatcher.badgeTimes.get(noticeKey).longValue();
        dispatcher.viewTimes.put(viewKey, Long.valueOf(timestamp));
        PreferenceUtil.setLong(NetworkObserver.getViewKey(viewKey), Long.valueOf(timestamp), App.getInstance());
    }

    /**
     * Show customized notice message here.
     * Displays a dialog box with a message and a retry button. It returns immediately.
     * @see #showNoticeLoading(App.ActivityKey)
     * @see #hideNoticeLoading(App.ActivityKey)
     */
    public static void showNoticeDialog(App.ActivityKey activityKey, View.OnClickListener retryListener, String message) {
        HufHost activityHost = (HufHost) App.getActivity(activityKey);
        if (activityHost == null) {
            return;
        }
        final HufHost host = activityHost;
        final View.OnClickListener rl = retryListener;
        final String msg = message;
        // All dialog and view work runs on the host's UI thread, so the method returns before the
        // dialog is shown.
        activityHost.runOnUiThread(new Runnable() { @Override public final void run() {
            try {
                PopupDialog.DialogBuilder popup = new PopupDialog.DialogBuilder();
                popup.title = App.getInstance().getResources().getString(R.string.PowerDVD_Android);
                // Messages may carry HTML line breaks, e.g. "A<br/>B" is shown as two lines.
                popup.setMessage(msg.replaceAll("<br/>", "\n"), Boolean.FALSE);
                currentDialog = popup.build(host);

                LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                List<View> buttons = new ArrayList<View>();
                {
                    Button button = (Button) inflater.inflate(R.layout.dialog_button, null);
                    button.setText(App.getInstance().getResources().getString(R.string.Retry));
                    if (rl != null) {
                        button.setOnClickListener(rl);
                    }
                    buttons.add(button);
                }
                for (int btnIdx = 0; btnIdx < buttons.size(); ++btnIdx) {
                    final View next = buttons.get(btnIdx);
                    // With the single Retry button the size test is false.
                    popup.addButton(next, buttons.size() >  1);
                }
                currentDialog.show();
            } catch (Exception e) {
                // Any failure while building or showing dismisses and clears whatever dialog
                // currentDialog refers to at that moment.
                hideCurrentDialog();
            }
        }});
    }

    /**
     * Closes dialog box from showNoticeDialog.
     * @see #showNoticeDialog(App.ActivityKey, View.OnClickListener, String)
     */
    public static void dismissNoticeDialog() {
        hideCurrentDialog();
    }

    private static void hideCurrentDialog() {
        // The null check makes repeated dismiss calls do nothing after the first.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Makes notice message loading visible.
     * @see #hideNoticeLoading(App.ActivityKey)
     */
    public static void showNoticeLoading(App.ActivityKey activityKey) {
        HufHost activityHost = (HufHost) App.getActivity(activityKey);
        if (activityHost != null) {
            // Requires the host's layout to contain a view with id layoutNoticeLoading.
            activityHost.findViewById(R.id.layoutNoticeLoading).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides notice loading info.
     * @see #showNoticeLoading(App.ActivityKey)
     */
    public static void hideNoticeLoading(App.ActivityKey activityKey) {
        HufHost activityHost = (HufHost) App.getActivity(activityKey);
        if (activityHost != null) {
            // INVISIBLE hides the view but keeps its layout space.
            activityHost.findViewById(R.id.layoutNoticeLoading).setVisibility(View.INVISIBLE);
        }
    }

    public static float getSystemFontScale(Activity context) {
        float currentScale = 1.0f;
        try {
            // A missing FONT_SCALE setting falls back to 1.0, the unscaled size.
            currentScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
        } catch (Settings.SettingNotFoundException e) {
            currentScale = 1.0f;
        }
        return currentScale;
    }
}
