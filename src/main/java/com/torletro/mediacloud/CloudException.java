package com.torletro.mediacloud;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;

/**
 * Class can be thrown by CloudManager API.
 */
public final class CloudException extends Exception {
    /**
     * Error code of an exception.
     * If an API throws a CloudException, which means this API fails to finish its job,
     * this enum in exception will be assigned with a value to indicate
     * what kind of failure occurs.
     *
     * @see com.torletro.mediacloud.CloudManager
     */
    public final ErrorCode code;

    /**
     * Detail description of an exception.
     */
    public final String detail;

    public CloudException(ErrorCode code, String detail) {
        super(detail);
        this.code = code;
        this.detail = detail;
    }

    /**
     * Maps any failure to a CloudException with an ErrorCode; the order of checks decides which
     * code wins.
     */
    public static CloudException fromException(Exception e) {
        if (e instanceof InterruptedException) {
            return new CloudException(ErrorCode.INTERRUPTED, e.getMessage());
        }

        if (e instanceof CancellationException) {
            return new CloudException(ErrorCode.CANCELLED, e.getMessage());
        }

        // A CloudException wrapped as the cause, as an execution wrapper would carry it, is
        // returned unwrapped so its original code survives.
        if (e.getCause() instanceof CloudException) {
            return (CloudException) e.getCause();
        }

        if (e instanceof CloudException) {
            return (CloudException) e;
        }

        // Network failures are split by type so callers can tell a missing host from a connect or
        // read timeout.
        if (e instanceof UnknownHostException) {
            return new CloudException(ErrorCode.UNKNOWN_HOST, e.getMessage());
        }

        if (e instanceof ConnectTimeoutException) {
            return new CloudException(ErrorCode.CONNECTION_TIME_OUT, e.getMessage());
        }

        if (e instanceof SocketTimeoutException) {
            return new CloudException(ErrorCode.SOCKET_TIME_OUT, e.getMessage());
        }

        // Unparsable responses and TLS failures are both reported as a temporary service problem.
        if (e instanceof JSONException) {
            return new CloudException(ErrorCode.SERVICE_TEMPORARILY_UNAVAILABLE,
                    e.getMessage());
        }

        if (e instanceof SSLException) {
            return new CloudException(ErrorCode.SERVICE_TEMPORARILY_UNAVAILABLE,
                    e.getMessage());
        }

        if (e instanceof HttpHostConnectException) {
            return new CloudException(ErrorCode.SERVER_REJECTED,
                    e.getMessage());
        }

        // Anything unmatched becomes UNKNOWN, keeping only the message.
        return new CloudException(ErrorCode.UNKNOWN, e.getMessage());
    }
}
