package com.torletro.dms.server;

import com.torletro.dms.spark.upnp.ArgumentList;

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
  public ArgumentList detail = new ArgumentList();

  /**
   * Default Constructor.
   */
  public ActionResponse()
  {

  }
}
