package com.torletro.dms.server;

import com.torletro.dms.spark.upnp.ActionDetail;

/**
 * Upnp Action response.
 */
final class ActionResponse
{
  /**
   * HTTP status code of the response, 200 (OK) by default.
   */
  public int status = 200;

  /**
   * The message when return error.
   */
  public String message = "";

  /**
   * The detail data when do the action.
   */
  public ActionDetail detail = new ActionDetail();

  /**
   * Default Constructor.
   */
  public ActionResponse()
  {

  }
}
