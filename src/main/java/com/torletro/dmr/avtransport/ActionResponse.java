/*
 * Holds one action's outcome: a status code that starts at 200, an error description and output
 * arguments.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.upnp.ArgumentList;

final class ActionResponse {
  public int errorCode = 200;
  public String errorDescription = "";
  public ArgumentList outputArguments = new ArgumentList();
}
