package com.torletro.faceme;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The meaning of each return code.
 */
public class ReturnCode {
    /**
     * OK is the only non-negative code here; checkReturnCode treats every value of 0 or above as
     * success.
     */
    public final static int OK = 0;
    public final static int FAIL = -1;
    public final static int OUT_OF_MEMORY = -2;
    public final static int NOT_IMPLEMENT = -3;
    public final static int INVALID_ARGUMENT = -4;
    public final static int INDEX_OUT_OF_RANGE = -5;
    /**
     * The numbering skips -6, and the three large codes break the order, with -200 listed before
     * -100.
     */
    public final static int NOT_INIT = -7;
    public final static int CONFIG_ERROR = -8;
    public final static int NOT_DETECT_FACE = -9;
    public final static int FEATURE_SIZE_MISMATCH = -10;
    public final static int UNKNOWN_HOST = -11;
    public final static int NETWORK_ERROR = -12;
    public final static int LICENSE_FAIL = -13;
    public final static int LICENSE_EXPIRED = -14;
    public final static int CACHE_ACCESS_FAIL = -200;
    public final static int INCONSISTENT_VERSION = -100;
    public final static int NOT_SETUP = -101;

    @Retention(RetentionPolicy.SOURCE)
    public @interface EReturnCode {
    }

    private int value = 0;

    /**
     * The constructor of ReturnCode
     *
     * @param ErrorCode The return code {@link ReturnCode.EReturnCode}, default is {@link #OK}
     */
    public ReturnCode(@EReturnCode int ErrorCode) {
        // Any int is stored unchanged.
        value = ErrorCode;
    }

    /**
     * Get the return code is set.
     *
     * @return Return the return code was set {@link EReturnCode}
     */
    public @EReturnCode
    int getValue() {
        return value;
    }
}
