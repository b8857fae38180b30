/*
 * Keeps a user's privacy-policy consent per product and asks for it with a blocking dialog. All
 * settings live in static fields shared by the whole process, so the host sets the product name,
 * texts, listener and background options before calling updateDebugMode from an activity. That
 * call reads the stored flag and, while it is missing, shows a non-cancelable dialog. Accept
 * writes the flag and notifies the listener; Exit finishes the activity. The flag persists in the
 * preferences, so once accepted the dialog is not shown again for that product name.
 */
package com.torletro.clgdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * Privacy consent. The host sets the product's names and the dialog's look, then asks for the
 * state: until the user accepts, the state is NotAccepted and a consent dialog is shown; accepting
 * is stored in the preferences (per product name) and the listener is told.
 */
public final class GdprManager {
    public enum PrivacyState { None, NotAccepted }

    public enum BackgroundMode { MODE_BOTH }

    public enum ScreenMode { MODE_BOTH }

    public interface Listener {
        void onPolicyReady();
    }

    private static final String PREFS = "clgdpr";

    /**
     * Called only from the Accept button, so a product accepted in an earlier run never triggers
     * it; the host must also act on the None state that updateDebugMode returns.
     */
    private static Listener listener;
    private static String productName = "";
    private static String productDisplayName = "";
    private static String productDescription = "";
    private static BackgroundMode backgroundMode = BackgroundMode.MODE_BOTH;
    private static ScreenMode screenMode = ScreenMode.MODE_BOTH;
    private static boolean portraitBackground;
    private static boolean landscapeBackground;
    /**
     * The dialog currently on screen, checked to avoid stacking a second one; either button clears
     * it.
     */
    private static AlertDialog dialog;

    private GdprManager() {
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static void setProductName(String name) {
        productName = name;
    }

    public static void setProductDisplayName(String name) {
        productDisplayName = name;
    }

    public static void setProductDescription(String description) {
        productDescription = description;
    }

    public static void setBackgroundMode(BackgroundMode mode) {
        backgroundMode = mode;
    }

    public static void setScreenMode(ScreenMode mode) {
        screenMode = mode;
    }

    /** The dialog gets the default dark background when shown in portrait. */
    public static void setDefaultPortraitBackground() {
        portraitBackground = true;
    }

    /** The dialog gets the default dark background when shown in landscape. */
    public static void setDefaultLandscapeBackground() {
        landscapeBackground = true;
    }

    /** None once the user has accepted the policy for this product. */
    public static PrivacyState checkPolicyState(Context context, String product) {
        // The key is "accepted_" plus the product, so a null product reads "accepted_null"; a
        // missing key counts as not accepted.
        return prefs(context).getBoolean(key(product), false) ? PrivacyState.None : PrivacyState.NotAccepted;
    }

    /**
     * The state for the configured product; while consent is missing, the consent dialog is put
     * on the activity (once: a dialog already showing is kept).
     */
    public static PrivacyState updateDebugMode(final Activity activity) {
        PrivacyState state = checkPolicyState(activity, productName);
        if (state != PrivacyState.None && (dialog == null || !dialog.isShowing()) && !activity.isFinishing()) {
            showConsentDialog(activity);
        }
        return state;
    }

    private static void showConsentDialog(final Activity activity) {
        // Captured when the dialog is built, so the flag is written for this product even if
        // setProductName changes before the user answers.
        final String product = productName;
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        boolean bothModes = backgroundMode == BackgroundMode.MODE_BOTH && screenMode == ScreenMode.MODE_BOTH;
        boolean darkBackground = bothModes && (portrait ? portraitBackground : landscapeBackground);
        // On the dark background the dialog takes the dark alert theme, whose title, message and
        // buttons are drawn light: the activity's Light theme would draw them dark on dark.
        AlertDialog.Builder builder = darkBackground
                ? new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                : new AlertDialog.Builder(activity);
        builder.setTitle(productDisplayName);
        builder.setMessage(productDescription + "\n\nThis app collects usage and crash data to improve the service. "
                + "Please accept the privacy policy to continue.");
        // The back key cannot dismiss the dialog; only Accept or Exit closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // commit writes synchronously, so a checkPolicyState call made from the listener
                // already sees the acceptance.
                prefs(activity).edit().putBoolean(key(product), true).commit();
                dialog = null;
                if (listener != null) {
                    listener.onPolicyReady();
                }
            }
        });
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog = null;
                activity.finish();
            }
        });
        dialog = builder.create();
        // getWindow can return null, so the dark window background is applied only when a window
        // exists.
        if (darkBackground && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
        }
        dialog.show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String product) {
        return "accepted_" + product;
    }
}
