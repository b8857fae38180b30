/*
 * Tracks whether the product counts as activated and checks activation keys through a native
 * library loaded when the class initializes. State lives in the default SharedPreferences: a
 * first-launch flag, the activation flag, and whether the key matched the cloud or the non-cloud
 * product. activate tries the cloud product first and falls back to the non-cloud one.
 * setProductActivated also updates AppPreferences, so DTS in-app purchase follows activation and
 * the AdMob flag is cleared.
 */
package com.torletro.wonton;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.Locale;

public class ProductActivation {
    private static final String TAG = "ProductActivation";

    static {
        // Loads the library that implements validateActivationKey; if it cannot be loaded,
        // UnsatisfiedLinkError is raised when the class is first used.
        System.loadLibrary("activation-jni");
    }

    /**
     * Returns true only on the first call for this install and writes false every time; apply
     * commits asynchronously, but the in-memory preferences already hold false for the next call.
     */
    public static boolean consumeFirstLaunch() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        boolean isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isFirstLaunch", false);
        editor.apply();
        return isFirstLaunch;
    }

    public static boolean isProductActivated() {
        // When configuration disables activation, the product always counts as activated and the
        // stored flag is not read.
        if (!isActivationEnabled()) {
            return true;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        return sharedPreferences.getBoolean("isProductActivated", false);
    }

    public static void setProductActivated(boolean activated) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        
        // Deactivating resets the product type to non-cloud; activating leaves whatever
        // validateAndSaveKey recorded.
        if (!activated) {
            editor.putString("isCloudOrNot", "nonCloud");
        }
        
        editor.putBoolean("isProductActivated", activated);
        editor.apply();
        
        AppPreferences appPreferences = AppPreferences.getInstance(App.getAppContext());
        appPreferences.setEnableDTSIAP(activated);
        appPreferences.setAdMobIsShown(false);
        
    }

    private static String getConfigString(int stringId) {
        // Upper-casing with Locale.US keeps locale-specific case rules from altering the
        // configured codes.
        return App.getResourceString(stringId).toUpperCase(Locale.US);
    }

    private static native int validateActivationKey(String productString, String logicString, String keyString);

    private static int validateAndSaveKey(String keyString, String productCodeString, String productString, String cloudOrNot) {
        // The key is upper-cased first, so its case does not matter. A non-negative result means
        // the key matched, and only then is the product type recorded.
        int result = validateActivationKey(productCodeString, productString, keyString.toUpperCase(Locale.US));
        if (result >= 0) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
            editor.putString("isCloudOrNot", cloudOrNot);
            editor.apply();
        }
        return result;
    }

    public static boolean isActivationEnabled() {
        final int activationEnableId = R.integer.CONFIG_ACTIVATION;
        return App.getInteger(activationEnableId) != 0;
    }

    /**
     * Example: a key valid only for the non-cloud product fails the cloud check with a negative
     * result, then passes the second check and stores "nonCloud". The last check's result is
     * returned, so a key valid for neither yields the second negative value. activate does not
     * call setProductActivated.
     */
    public static int activate(String keyString) {
        int activationResult = validateAndSaveKey(
                keyString,
                getConfigString(R.string.CONFIG_PRODUCT_CODE_CLOUD),
                getConfigString(R.string.CONFIG_PRODUCT_STRING_CLOUD),
                "cloud");
        if (activationResult < 0) {
            activationResult = validateAndSaveKey(
                    keyString,
                    getConfigString(R.string.CONFIG_PRODUCT_CODE),
                    getConfigString(R.string.CONFIG_PRODUCT_STRING),
                    "nonCloud");
        }
        return activationResult;
    }

    public static String getCloudType(){
        return "cloud";
    }
}
