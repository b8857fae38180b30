/*
 * Wraps the outcome of one API call as a success flag plus either the parsed JSON body or a
 * CloudException. HttpExecutor builds it from the JSON it received, or from an exception when the
 * call itself fails.
 */
package com.torletro.mediacloud.network;

import android.util.Log;

import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    private static final String TAG = "e";

    public boolean success = true;
    public JSONObject json;
    public CloudException error;

    public ApiResponse(CloudException error) {
        success = false;
        this.error = error;
    }

    public ApiResponse(JSONObject json) {
        this.json = json;
        try {
            // The request succeeded only if "status" is "success".
            this.success = "success".equals(json.getString("status"));
            // On failure this reads errorCode and errorMessage; if either is missing, the
            // JSONException leaves success false and error still null.
            if (!this.success) {
                int code = json.getInt("errorCode");
                ErrorCode errorCode = ErrorCode.fromCode(code);
                String message = json.getString("errorMessage");
                this.error = new CloudException(errorCode, message);
                // Log server error.
                Log.e(TAG, "Cloud server said error occurred: [" + code + "] " + message);
                // Check if the received ErrorCode is UNKNOWN.
                if (ErrorCode.UNKNOWN == errorCode) {
                    Log.w(TAG, "Error code is undefined in spec: " + code);
                }
            }
        } catch (JSONException e) {
            // Parse problems are only logged, and the object is still returned to the caller.
            Log.w(TAG, "Cannot recognize request result is successful or not.");
            Log.d(TAG, "> JSON: " + json.toString());
        }
    }
}
