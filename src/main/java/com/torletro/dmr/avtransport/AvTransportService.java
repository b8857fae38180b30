/*
 * Implements the AVTransport control service on top of UPnPServiceBase. It keeps the transport's
 * state variables, answers actions such as SetAVTransportURI, Play, Seek and the Get queries, and
 * takes changes from the player through the update methods, which mark variables changed and call
 * notifyPropertyChange. All state lives in static StateVariable fields, so every instance of the
 * service shares it. Control actions go to the host through invokeCallback or
 * invokeCallbackWithClient and change the engine's play state only when the host accepts them. A
 * Play that arrives while the engine is not running is held in activeRequest and answered only
 * when invokeAllowReq delivers the host's decision.
 */
package com.torletro.dmr.avtransport;

import com.torletro.jsbridge.WebViewBridge;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ControlResponse;
import com.torletro.dms.spark.util.FileUtil;
import com.torletro.dms.spark.util.XmlUtil;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;

public final class AvTransportService extends UPnPServiceBase {
  /**
   * Service type string plus the relative description, control and event paths, kept as public
   * constants.
   */
  public static final String serviceType =
      "urn:schemas-upnp-org:service:AVTransport:1";

  public static final String SCPDURL =
      "MediaRenderer_AVTransport/scpd.xml";

  public static final String controlURL =
      "MediaRenderer_AVTransport/control";

  public static final String eventSubURL =
      "MediaRenderer_AVTransport/event";

  /**
   * Comma-separated list of the actions currently allowed, searched by supportsAction. It starts
   * empty, so Play, Pause, Seek and Stop answer 701 until SetAVTransportURI or updatePlaytState
   * fills the list.
   */
  private static StateVariable transportActions =
      new StateVariable("CurrentTransportActions", "Actions", "");

  private static StateVariable playbackStorageMedia =
      new StateVariable("PossiblePlaybackStorageMedia", "PlayMedia", "NONE, NETWORK");

  private static StateVariable recordStorageMedia =
      new StateVariable("PossibleRecordStorageMedia", "RecMedia", "NONE, NETWORK");

  private static StateVariable recordQualityModes =
      new StateVariable("PossibleRecordQualityModes", "RecQualityModes", "NOT_IMPLEMENTED");

  private static StateVariable numberOfTracks =
      new StateVariable("NumberOfTracks", "NrTracks", "0");

  private static StateVariable mediaDuration =
      new StateVariable("CurrentMediaDuration", "MediaDuration", "00:00:00");

  /**
   * Each StateVariable takes a variable name, the argument name that actions use, and a start
   * value. For example, SetAVTransportURI reads CurrentURI and CurrentURIMetaData under these
   * second names.
   */
  private static StateVariable avTransportUri =
      new StateVariable("AVTransportURI", "CurrentURI", "");

  private static StateVariable avTransportUriMetaData =
      new StateVariable("AVTransportURIMetaData", "CurrentURIMetaData", "");

  private static StateVariable nextAvTransportUri =
      new StateVariable("NextAVTransportURI", "NextURI", "NOT_IMPLEMENTED");

  private static StateVariable nextAvTransportUriMetaData =
      new StateVariable("NextAVTransportURIMetaData", "NextURIMetaData", "NOT_IMPLEMENTED");

  private static StateVariable playbackMedium =
      new StateVariable("PlaybackStorageMedium", "PlayMedium", "NONE");

  private static StateVariable recordMedium =
      new StateVariable("RecordStorageMedium", "RecordMedium", "NONE");

  private static StateVariable recordMediumWriteStatus =
      new StateVariable("RecordMediumWriteStatus", "WriteStatus", "UNKNOWN");

  private static StateVariable currentTrack =
      new StateVariable("CurrentTrack", "Track", "0");

  private static StateVariable trackDuration =
      new StateVariable("CurrentTrackDuration", "TrackDuration", "00:00:00");

  private static StateVariable trackMetaData =
      new StateVariable("CurrentTrackMetaData", "TrackMetaData", "");

  private static StateVariable trackUri =
      new StateVariable("CurrentTrackURI", "TrackURI", "");

  private static StateVariable relativeTimePosition =
      new StateVariable("RelativeTimePosition", "RelTime", "00:00:00");

  private static StateVariable absoluteTimePosition =
      new StateVariable("AbsoluteTimePosition", "AbsTime", "NOT_IMPLEMENTED");

  /**
   * This start value equals Integer.MAX_VALUE, and nothing in this class changes either counter.
   */
  private static StateVariable relativeCounterPosition =
      new StateVariable("RelativeCounterPosition", "RelCount", "2147483647");

  private static StateVariable absoluteCounterPosition =
      new StateVariable("AbsoluteCounterPosition", "AbsCount", "2147483647");

  /**
   * Starts as NO_MEDIA_PRESENT. Only updatePlaytState and SetAVTransportURI change it in this
   * class.
   */
  private static StateVariable transportState =
      new StateVariable("TransportState", "CurrentTransportState", "NO_MEDIA_PRESENT");

  private static StateVariable transportStatus =
      new StateVariable("TransportStatus", "CurrentTransportStatus", "OK");

  private static StateVariable playSpeed =
      new StateVariable("TransportPlaySpeed", "CurrentSpeed", "1");

  private static StateVariable playMode =
      new StateVariable("CurrentPlayMode", "PlayMode", "NORMAL");

  private static StateVariable recordQualityMode =
      new StateVariable("CurrentRecordQualityMode", "RecQualityMode", "NOT_IMPLEMENTED");

  /**
   * Counts accepted SetAVTransportURI calls; X_CL_GetAVTIndex reads it back.
   */
  private static StateVariable avtIndex =
      new StateVariable("AVTIndex", "AVTIndex", "0");

  /**
   * Changed only through updatePlayStatusDetail and read back by X_CL_GetStatusDetail.
   */
  private static StateVariable statusDetail =
      new StateVariable("X_StatusDetail", "X_StatusDetail", "0");

  /**
   * Maps client IP addresses to MAC addresses; it is used when a held Play request is reported to
   * the host.
   */
  private ArpCache macAddressCache = null;

  /**
   * The Play request that is waiting for the host's allow or deny decision. While it is non-null,
   * executeAction rejects the actions named in blockNotifyAction. It is cleared once the request
   * is answered or its socket is found closed.
   */
  private ActionRequest activeRequest = null;

  /**
   * Applies a transport state reported by the player and derives the allowed action list from it.
   * NO_MEDIA_PRESENT allows no actions, TRANSITIONING allows only Stop, and every other state
   * allows Play, Pause, Seek and Stop. A state equal to the stored one returns early, so no
   * notification follows.
   */
  public void updatePlaytState(String newState) {

    if (transportState.argument.getValue().text.equals(newState)) {
      return;
    }

    transportState.setValue(newState);

    if (newState.equals("NO_MEDIA_PRESENT")) {
      transportActions.setValue("");
    } else if (newState.equals("TRANSITIONING")) {
      transportActions.setValue("Stop");
    } else {
      transportActions.setValue("Play, Pause, Seek, Stop");
    }

    // Both variables are marked before the single notifyPropertyChange call that follows them.
    markChanged(transportState);
    markChanged(transportActions);
    notifyPropertyChange();
  }

  /**
   * Same early-return pattern as updatePlaytState, applied to the transport status alone.
   */
  public void updatePlaytStatus(String newStatus) {
    if (transportStatus.argument.getValue().text.equals(newStatus)) {
      return;
    }
    transportStatus.setValue(newStatus);
    markChanged(transportStatus);
    notifyPropertyChange();
  }

  /**
   * Nothing is marked or notified here; the value is read back only through X_CL_GetStatusDetail.
   */
  public void updatePlayStatusDetail(String newDetail) {
    if (statusDetail.argument.getValue().text.equals(newDetail)) {
      return;
    }
    statusDetail.setValue(newDetail);
  }


  /**
   * Sets the base class's eventing fields and registers 20 state variables in stateVariables. The
   * URI metadata, relativeTimePosition, absoluteTimePosition, the two counters, avtIndex and
   * statusDetail are left out of that list.
   */
  public AvTransportService(WebViewBridge host, DmrEngine player) {
    super(host, player);

    macAddressCache = new ArpCache();
    minNotifyInterval = 200;
    eventNamespace = "urn:schemas-upnp-org:event-1-0/AVT/";
    eventTimer = new Timer("AVT Eventing Timer");
    sendLastChange = true;

    stateVariables.add(transportState);
    stateVariables.add(transportStatus);
    stateVariables.add(playbackMedium);
    stateVariables.add(recordMedium);
    stateVariables.add(playbackStorageMedia);
    stateVariables.add(recordStorageMedia);
    stateVariables.add(playMode);
    stateVariables.add(playSpeed);
    stateVariables.add(recordMediumWriteStatus);
    stateVariables.add(recordQualityMode);
    stateVariables.add(recordQualityModes);
    stateVariables.add(numberOfTracks);
    stateVariables.add(currentTrack);
    stateVariables.add(trackDuration);
    stateVariables.add(mediaDuration);
    stateVariables.add(trackMetaData);
    stateVariables.add(trackUri);
    stateVariables.add(avTransportUri);
    stateVariables.add(nextAvTransportUri);
    stateVariables.add(transportActions);
  }

  /**
   * Turns TCP keep-alive on or off for the request's socket. Returns true only when a socket was
   * reached and set. A null request, a missing socket or any exception gives false, and an
   * exception's stack trace is printed.
   */
  protected static boolean setSocketKeepAlive(HttpRequest connection, boolean enabled) {
    if (connection != null) {
      try {
        if (connection.httpSocket == null) {
          return false;
        }
        Socket socket = connection.httpSocket.socket;
        if (socket == null) {
          return false;
        }
        socket.setKeepAlive(enabled);
        return true;
      } catch (SocketException e) {
        e.printStackTrace();
        return false;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  /**
   * Resolves the held Play request with the host's decision. The outcome is reported back through
   * an AllowRequest callback whose Status argument describes it. When no request is held, nothing
   * happens.
   */
  public void invokeAllowReq(final boolean allowReq) {
    // If the client has already closed the socket, no answer can be sent. The host is told of the
    // timeout and the request is dropped.
    if (activeRequest != null && activeRequest.httpSocket.socket.isClosed()) {
      setSocketKeepAlive(activeRequest, false);
      ArgumentList outArgs = new ArgumentList();
      outArgs.setArgument("Status", "Fail: Socket Timeout");
      invokeCallback("AllowRequest", outArgs);
      activeRequest = null;
      return;
    }
    if (activeRequest != null) {
      // The answer is sent on a thread of its own, so the caller returns at once. That thread
      // reads the activeRequest field directly and clears it at the end.
      final class RequestThread extends Thread {
        private boolean allowRequest = false;
        private UPnPServiceBase owner = null;

        public RequestThread(boolean allowReq, UPnPServiceBase service) {
          super("RunReqThred//".concat(activeRequest.getActionName()));
          allowRequest = allowReq;
          owner = service;
        }

        @Override
        public void run() {

          // Denied: the client gets a 501 error that names the action, and the host is told the
          // denial went out.
          if (!allowRequest) {
            sendError(activeRequest, 501, activeRequest.getActionName() + " Deny");
            setSocketKeepAlive(activeRequest, false);
            ArgumentList outArgs = new ArgumentList();
            outArgs.setArgument("Status", "Success: return deny");
            invokeCallback("AllowRequest", outArgs);
            activeRequest = null;
            return;
          }

          String actionName = activeRequest.getActionName();
          String actionNS = activeRequest.getServiceType();
          ArgumentList inArgs = activeRequest.getArgumentList();
          ActionResponse result = new ActionResponse();

          // The allowed Play goes straight to the host callback with the held arguments, not
          // through Play. So no supportsAction check is made and the engine is not set to
          // TRANSITIONING. A wrong argument count gives 402; a refused callback gives 501.
          if (inArgs.size() != 2) {
            result.errorCode = 402;
          } else {
            if (!invokeCallbackWithClient(actionName, inArgs, true)) {
              result.errorCode = 501;
            }
          }

          ArgumentList outArgs = new ArgumentList();
          // errorDescription stays empty on both error paths, so a 402, for example, reports the
          // Status "Success: 402 ()".
          if (result.errorCode != 200) {
            sendError(activeRequest, result.errorCode,
            result.errorDescription);
            outArgs.setArgument("Status", "Success: " + result.errorCode + " (" + result.errorDescription
           + ")");
          } else {
            // On success the reply carries the action name and service type but no output
            // arguments, because result.outputArguments is never filled on this path.
            com.torletro.dms.spark.upnp.control.ActionResponseMessage response =
                new com.torletro.dms.spark.upnp.control.ActionResponseMessage();
            response.setResponse(actionName, actionNS, result.outputArguments);
            activeRequest.sendResponse(response);
            outArgs.setArgument("Status", "Success: 200 OK");
          }
          // Keep-alive is turned off after either answer, undoing what executeAction set when the
          // request was held.
          setSocketKeepAlive(activeRequest, false);
          invokeCallback("AllowRequest", outArgs);
          activeRequest = null;
        }
      }

      RequestThread runReqThread = new RequestThread(allowReq, this);
      runReqThread.start();
    }
  }

  /**
   * Names the seven transport-control actions that are refused while a Play is held. Every other
   * action, including the Get queries and SetAVTransportURI, still passes.
   */
  public boolean blockNotifyAction(String actionName) {
    if (actionName.equals("Play")) {
      return true;
    }

    if (actionName.equals("Pause")) {
      return true;
    }

    if (actionName.equals("Seek")) {
      return true;
    }

    if (actionName.equals("Stop")) {
      return true;
    }

    if (actionName.equals("Record")) {
      return true;
    }

    if (actionName.equals("Next")) {
      return true;
    }

    if (actionName.equals("Previous")) {
      return true;
    }

    return false;

  }

  /**
   * Intercepts Play while the engine is not running. Instead of answering, it holds the request,
   * tells the host who is asking through a PlayNotification callback, and leaves the reply to
   * invokeAllowReq. Every other request, and a Play while the engine runs, goes to the base class
   * unless a Play is already held.
   */
  @Override
  public void executeAction(ActionRequest request) {
    String actionName = request.getActionName();
    // A control action that arrives while a Play is held is rejected with 501 and an empty
    // description.
    if (activeRequest != null && blockNotifyAction(actionName)) {
      sendError(request, 501, "");
      return;
    }

    if (actionName.equals("Play") && !engine.running) {
      activeRequest = request;
      try {
        // 80000 ms gives the held connection an 80-second read timeout, and keep-alive keeps it
        // open while the decision is pending.
        activeRequest.httpSocket.socket.setSoTimeout(80000);
        setSocketKeepAlive(activeRequest, true);
      } catch (SocketException e) {
        e.printStackTrace();
      }
      ArgumentList outArgs = new ArgumentList();
      String friendlyName = activeRequest.hasHeader("FriendlyName")
                                ? activeRequest.getHeaderValue("FriendlyName") : "";
      outArgs.setArgument("FriendlyName", friendlyName);
      String macAddress;
      // Look the client up in the ARP table, reloading it once on a miss.
      String hostAddress = activeRequest.httpSocket.socket.getInetAddress().getHostAddress();
      macAddress = macAddressCache.arpTable.get(hostAddress);
      if (macAddress == null || macAddress.length() == 0) {
        macAddressCache.readArpTable();
        macAddress = macAddressCache.arpTable.get(hostAddress);
      }
      // The MAC may still be null if the reloaded table has no entry for the address.
      outArgs.setArgument("MacAddress", macAddress);
      // Without a FriendlyName header, the remote socket address string, in host-and-port form,
      // serves as both DeviceName and clientInfo.
      if (friendlyName.equals("")) {
        String remoteInfoStr = activeRequest.httpSocket.socket.getRemoteSocketAddress().toString();
        outArgs.setArgument("DeviceName", remoteInfoStr);
        clientInfo = remoteInfoStr;
      } else {
        outArgs.setArgument("DeviceName", "");
        clientInfo = friendlyName;
      }
     
      invokeCallback("PlayNotification", outArgs);
      return;
    }

    super.executeAction(request);
  }

  /**
   * Substring test on the allowed-action list. After TRANSITIONING the list is "Stop", so
   * supportsAction("Play") finds no match and Play answers 701.
   */
  private static boolean supportsAction(String action) {
    return transportActions.argument.getValue().text.indexOf(action) != -1;
  }

  /**
   * An unchanged mode returns early, so no notification follows.
   */
  public void updatePlayMode(String newMode) {
    if (playMode.argument.getValue().text.equals(newMode)) {
      return;
    }
    playMode.setValue(newMode);
    markChanged(playMode);
    notifyPropertyChange();
  }

  /**
   * Compared as an integer rather than as text, unlike the other update methods.
   */
  public void updatePlaySpeed(int newSpeed) {
    if (playSpeed.argument.getIntegerValue() == newSpeed) {
      return;
    }
    playSpeed.setValue(newSpeed);
    markChanged(playSpeed);
    notifyPropertyChange();
  }

  public void updateDuration(String newDuration) {
    if (trackDuration.argument.getValue().text.equals(newDuration)) {
      return;
    }
    trackDuration.setValue(newDuration);
    markChanged(trackDuration);
    notifyPropertyChange();
  }

  /**
   * Position changes are stored without being marked or notified, unlike duration changes.
   */
  public void updatePosition(String newPosition) {
    if (relativeTimePosition.argument.getValue().text.equals(newPosition)) {
      return;
    }
    relativeTimePosition.setValue(newPosition);
  }


  /**
   * Accepts a new media URI only while the engine reports STOPPED or NO_MEDIA_PRESENT; any other
   * state, TRANSITIONING for example, answers 705. The metadata is XML-escaped and written back
   * into inArgs before the host callback, so the host and the stored variables both get the
   * escaped text.
   */
  public ActionResponse SetAVTransportURI(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    // Three arguments are expected, and CurrentURI and CurrentURIMetaData are read by name.
    if (inArgs.size() != 3) {
      result.errorCode = 402;
      return result;
    }

    String playStatus = engine.getPlayState();
    if (!playStatus.equals("STOPPED") && !playStatus.equals("NO_MEDIA_PRESENT")) {
      result.errorCode = 705;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
      return result;
    }
    String newURI = inArgs.getArgument("CurrentURI").getValue().text;
    String newMetadata = inArgs.getArgument("CurrentURIMetaData").getValue().text;
    newMetadata = XmlUtil.escape(new StringBuilder(newMetadata)).toString();
    inArgs.getArgument("CurrentURIMetaData").setValue(newMetadata);
   
    if (!invokeCallback("SetAVTransportURI", inArgs)) {
      result.errorCode = 501;
    } else {
      // On success the URI becomes both the transport URI and the current track URI, with one
      // track. The transport goes straight to STOPPED with all four actions allowed.
      setStringValue(avTransportUri, newURI);
      setStringValue(trackUri, newURI);
      setStringValue(trackMetaData, newMetadata);
      setIntValue(numberOfTracks, 1);
      setIntValue(currentTrack, 1);
      // Grows by one for each accepted URI; for example, it goes from 0 to 1 on the first.
      setIntValue(avtIndex, avtIndex.argument.getIntegerValue() + 1);

      setStringValue(transportState, "STOPPED");

      setStringValue(transportActions, "Play, Pause, Seek, Stop");

      avTransportUriMetaData.setValue(newMetadata);
      if (avTransportUri.argument.getValue().text.startsWith("http://")) {
        setStringValue(playbackMedium, "NETWORK");
        setStringValue(recordMedium, "NETWORK");
      }
      notifyPropertyChange();
    }
    return result;
  }

  /**
   * Always refuses with 501; the play mode changes only through updatePlayMode.
   */
  public ActionResponse SetPlayMode(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    result.errorCode = 501;
    return result;
  }

  /**
   * Each Get action expects exactly one argument and returns the current StateVariable arguments
   * in a fixed order. Any other argument count gives 402.
   */
  public ActionResponse GetCurrentTransportActions(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(transportActions.argument);
    return result;
  }

  public ActionResponse GetDeviceCapabilities(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(playbackStorageMedia.argument);
    result.outputArguments.add(recordStorageMedia.argument);
    result.outputArguments.add(recordQualityModes.argument);
    return result;
  }

  /**
   * mediaDuration and both next-URI fields always hold their start values, because nothing in this
   * class sets them.
   */
  public ActionResponse GetMediaInfo(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(numberOfTracks.argument);
    result.outputArguments.add(mediaDuration.argument);
    result.outputArguments.add(avTransportUri.argument);
    result.outputArguments.add(avTransportUriMetaData.argument);
    result.outputArguments.add(nextAvTransportUri.argument);
    result.outputArguments.add(nextAvTransportUriMetaData.argument);
    result.outputArguments.add(playbackMedium.argument);
    result.outputArguments.add(recordMedium.argument);
    result.outputArguments.add(recordMediumWriteStatus.argument);
    return result;
  }

  /**
   * relativeTimePosition comes from updatePosition and trackDuration from updateDuration. The
   * absolute time and both counters keep their start values.
   */
  public ActionResponse GetPositionInfo(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(currentTrack.argument);
    result.outputArguments.add(trackDuration.argument);
    result.outputArguments.add(trackMetaData.argument);
    result.outputArguments.add(trackUri.argument);
    result.outputArguments.add(relativeTimePosition.argument);
    result.outputArguments.add(absoluteTimePosition.argument);
    result.outputArguments.add(relativeCounterPosition.argument);
    result.outputArguments.add(absoluteCounterPosition.argument);


    return result;
  }

  public ActionResponse GetTransportInfo(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(transportState.argument);
    result.outputArguments.add(transportStatus.argument);
    result.outputArguments.add(playSpeed.argument);
    return result;
  }

  public ActionResponse GetTransportSettings(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(playMode.argument);
    result.outputArguments.add(recordQualityMode.argument);
    return result;
  }

  /**
   * Returns avtIndex, which SetAVTransportURI increments on each accepted URI.
   */
  public ActionResponse X_CL_GetAVTIndex(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.outputArguments.add(avtIndex.argument);
    return result;
  }

  public ActionResponse X_CL_GetStatusDetail(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }
    result.outputArguments.add(statusDetail.argument);
    return result;
  }

  /**
   * Takes two arguments and needs Play in the allowed list. Once the host accepts, the engine
   * moves to TRANSITIONING, which in turn makes SetAVTransportURI answer 705.
   */
  public ActionResponse Play(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 2) {
      result.errorCode = 402;
      return result;
    }

    if (!supportsAction("Play")) {
      result.errorCode = 701;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
      return result;
    } else {
      if (!invokeCallbackWithClient("Play", inArgs, true)) {
        result.errorCode = 501;
      } else {
        engine.setPlayState("TRANSITIONING");
      }
    }
    return result;
  }

  /**
   * Takes one argument and, unlike Play and Stop, leaves the engine's play state as it is.
   */
  public ActionResponse Pause(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    if (!supportsAction("Pause")) {
      result.errorCode = 701;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
      return result;
    } else {
      if (!invokeCallbackWithClient("Pause", inArgs, true)) {
        result.errorCode = 501;
      }
    }
    return result;
  }

  /**
   * Checks in this order: three arguments (402), Seek allowed (701), the unit (710), the target
   * within the engine's duration (711), then the host callback (501).
   */
  public ActionResponse Seek(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 3) {
      result.errorCode = 402;
      return result;
    }

    if (!supportsAction("Seek")) {
      result.errorCode = 701;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
      return result;
    }

    // Only REL_TIME is accepted; any other Unit, ABS_TIME for example, answers 710.
    String seekMode = inArgs.getArgument("Unit").getValue().text;
    if (!seekMode.equals("REL_TIME")) {
      result.errorCode = 710;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
      return result;
    }

    String seekPos = inArgs.getArgument("Target").getValue().text;
    // FileUtil.parseTime turns the target text into a number, which the engine checks against its
    // duration.
    int seekPosInMs = FileUtil.parseTime(seekPos);
    // With a null engine the position always counts as invalid, so the seek is answered with 711.
    boolean isValidPos = (engine != null && engine.isWithinDuration(seekPosInMs)) ? true : false;
    if (!isValidPos) {
      result.errorCode = 711;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
    } else if (!invokeCallbackWithClient("Seek", inArgs, true)) {
      result.errorCode = 501;
    }
    return result;
  }

  /**
   * Needs one argument and Stop in the allowed list; TRANSITIONING still allows Stop.
   */
  public ActionResponse Stop(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    if (!supportsAction("Stop")) {
      result.errorCode = 701;
      result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
      return result;
    }

    if (!invokeCallbackWithClient("Stop", inArgs, true)) {
      result.errorCode = 501;
    } else {
      // Stopped once answered, so a new URI that follows is taken.
      engine.setPlayState("STOPPED");
    }

    return result;
  }

  /**
   * Answers 602 after the argument check, without consulting the allowed-action list.
   */
  public ActionResponse Record(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.errorCode = 602;
    return result;
  }

  /**
   * Next and Previous are always refused with 701 once the argument count is right.
   */
  public ActionResponse Next(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.errorCode = 701;
    result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
    return result;
  }

  public ActionResponse Previous(ArgumentList inArgs) {
    ActionResponse result = new ActionResponse();
    if (inArgs.size() != 1) {
      result.errorCode = 402;
      return result;
    }

    result.errorCode = 701;
    result.errorDescription = AvTransportErrors.ErrorMessages.describeError(result.errorCode);
    return result;
  }
}
