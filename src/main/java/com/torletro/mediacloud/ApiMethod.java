/*
 * Maps each client-side API name to a server path that is filled in at run time. A static map
 * keyed by client name is built once, when the enum class is initialized. registerServerPath looks
 * up a constant in that map and stores the path on it. The path stays null until it is registered.
 */
package com.torletro.mediacloud;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum ApiMethod {
    INIT("init"),
    FORGOT_PASSWORD("forgotPassword"),
    ACCOUNT_INFO("accountInfo"),
    AUTHORIZE("authorize"),
    SIGN_UP("signUp"),
    SIGN_IN_URL("signInUrl"),
    SIGN_OUT("signOut"),
    USER_INFO("userInfo"),
    HEART_BEAT("heartbeat"),
    QUERY_BY_TAGS("queryByTags"),
    CHANGES("changes"),
    FOLDERS("folders"),
    THUMBNAIL("thumbnail"),
    METADATA("metadata"),
    CREATE_FOLDER("createFolder"),
    @Deprecated
    UPDATE_FOLDER("updateFolder"),
    UPDATE_METADATA("updateMetadata"),
    UPLOAD_FILE("uploadFile"),
    DOWNLOAD_FILE("downloadFile"),
    DELETE("delete"),
    CHECK_UPLOAD_STORAGE("checkUploadStorage");

    private final static String tag = ApiMethod.class.getSimpleName();

    private final String clientName;
    /**
     * Public and mutable, and shared by every user of the constant; registering the same name
     * again overwrites the earlier path.
     */
    public String serverPath;

    private ApiMethod(String clientName) {
        this.clientName = clientName;
    }

    /* Register Server API's path */
    protected static void registerServerPath(String clientName, String serverPath) {
        ApiMethod method = byName.get(clientName);
        // Lookup is exact and case-sensitive: "heartbeat" finds HEART_BEAT, but "heartBeat" is
        // logged and ignored.
        if (method == null) {
            Log.w(tag, "Server API [" + clientName + "] doesn't support in client-side.");
            return;
        }
        method.serverPath = serverPath;
    }

    private static Map<String, ApiMethod> byName = new HashMap<String, ApiMethod>();

    static {
        // All client names are distinct, so no entry is overwritten and every constant can be
        // found.
        for (ApiMethod method : ApiMethod.values()) {
            byName.put(method.clientName, method);
        }
    }
}
