/*
 * Maps HTTP status codes to their reason phrases and tests whether a code is in the 2xx success
 * range.
 */
package com.torletro.dms.spark.http;

/**
 * HTTP status codes.
 */
public final class HttpStatus {

    public static boolean isSuccessful(int statusCode) {
        // Covers 200 to 299 inclusive, so 206 counts as successful and 304 does not.
        return statusCode >= 200 && statusCode < 300;
    }

    public static String reasonPhrase(int statusCode) {
        switch (statusCode) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 406: return "Not Acceptable";
            case 412: return "Precondition Failed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            // Codes not listed get a generic phrase, e.g. 302 gives "Status 302".
            default: return "Status " + statusCode;
        }
    }
}
