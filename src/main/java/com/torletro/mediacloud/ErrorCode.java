/*
 * Enum of integer error codes, one constant per code, grouped into auth, business-logic, system
 * and local errors. A static block indexes every constant by its code in a SparseArray, so
 * fromCode turns a raw code into its constant in one lookup.
 */
package com.torletro.mediacloud;

import android.util.Log;
import android.util.SparseArray;

public enum ErrorCode
{

  UNKNOWN(-1),
  NONE(0),

  // auth errors
  INVALID_ACCESS_TOKEN(101),
  INVALID_EMAIL_FORMAT(102),
  EMAIL_NOT_ACTIVATED(103),
  EMAIL_NOT_REGISTERED(104),
  LENGTH_OVER_MAXIMUM(105),
  ARGUMENT_REQUIRED(106),
  LENGTH_LOWER_MINIMUM(107),
  INCORRECT_PASSWORD(108),

  // business logic errors
  REVISION_OUT_OF_DATE(201),
  PATH_NOT_EXISTED(202),
  UPLOAD_FAIL_REVISION(203),
  STORAGE_EXCEEDED(204),
  PATH_EXISTED(205),
  REVISION_LOWER_THAN_START(206),
  FOLDER_DELETED_FAIL_CONTENTS(207),
  UPLOAD_FAIL_PATH_EXISTED(208),
  UPLOAD_FAIL_ID_NOT_EXISTED(213),
  UPLOAD_FAIL_ID_EXPIRED(214),
  MD5_NOT_MATCH(215),
  UPLOAD_FAIL_TOTAL_PART_NOT_MATCH(216),
  UPLOAD_FAIL_PART_MISSED(217),
  UPLOAD_FAIL_STORAGE(219),
  UPLOAD_FAIL_LICENSE_EXPIRED(403),

  // system errors
  INVALID_ARGUMENT(901),
  API_UNSUPPORTED(902),
  UNKNOWN_SERVER_ERROR(999),
  NOT_SIGN_IN(10101),
  NOT_AUTHORIZE(10102),
  UNKNOWN_HOST(10103),
  CONNECTION_TIME_OUT(10104),
  SOCKET_TIME_OUT(10105),
  SERVICE_TEMPORARILY_UNAVAILABLE(10106),
  SERVER_REJECTED(10107),

  // local errors
  INTERRUPTED(10501),
  CANCELLED(10502);

  private static final String logTag = ErrorCode.class.getSimpleName();
  private static SparseArray<ErrorCode> codeMap = new SparseArray<ErrorCode>();

  ErrorCode(int code)
  {
    this.code = code;
  }

  public final int code;

  /**
   * An unregistered code such as 300 logs a warning and yields UNKNOWN rather than null, so
   * callers need no null check.
   */
  public static ErrorCode fromCode(int code) {
    ErrorCode status = codeMap.get(code);
    if (status == null)
    {
      Log.w(logTag, "Undocumented error type: " + code);
      return UNKNOWN;
    }
    return status;
  }

  /**
   * This block must stay after codeMap's initializer. Enum constants are built first, then static
   * initializers run in text order, so the map has to exist before it is filled.
   */
  static
  {
    for (ErrorCode errorCode : values())
    {
      codeMap.put(errorCode.code, errorCode);
    }
  }
}
