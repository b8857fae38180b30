/*
 * Maps action strings from item JSON to constants. Lookup ignores case, and empty or unknown input
 * fails with an exception.
 */
package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ActionType {
    UPDATE("update"),
    DELETE("delete");

    private static final String TAG = ActionType.class.getSimpleName();
    private static Map<String, ActionType> valueMap;

    final String value;

    static {
        valueMap = new HashMap();
        for (ActionType type : values()) {
            valueMap.put(type.value, type);
        }
    }

    private ActionType(String str) {
        this.value = str;
    }

    public static ActionType fromValue(String str) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("Action type should not be empty.");
        }
        // Lowercasing with Locale.US makes "DELETE" and "Delete" both resolve to DELETE, whatever
        // the device locale is.
        ActionType type = valueMap.get(str.toLowerCase(Locale.US));
        if (type != null) {
            return type;
        }
        // An unknown value such as "move" is logged and then rejected with an exception, not
        // mapped to a default.
        Log.e(TAG, "Unsupported action type: " + str);
        throw new EnumConstantNotPresentException(ActionType.class, str);
    }
}
