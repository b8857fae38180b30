/*
 * Implements the RenderingControl actions for presets, mute and volume, which
 * UPnPServiceBase.executeAction dispatches by name. Each action checks its argument count, that
 * InstanceID equals the instanceIdArg value, and that Channel is Master, LF or RF. Get actions
 * reply with the stored state argument, while set actions forward the request to the web UI
 * through invokeCallback and change nothing here. Actual values come back through updateMute and
 * updateVolume, which mark the variable changed and trigger throttled LastChange eventing to
 * subscribers.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.jsbridge.WebViewBridge;

import java.util.Timer;

public final class RenderingControlService extends UPnPServiceBase {
   public static final String serviceType = "urn:schemas-upnp-org:service:RenderingControl:1";
   public static final String controlURL = "MediaRenderer_RenderingControl/control";
   public static final String eventSubURL = "MediaRenderer_RenderingControl/event";
   public static final String SCPDURL = "MediaRenderer_RenderingControl/scpd.xml";
   /**
    * These state variables are static, so every instance of this service reads and writes the same
    * values. The A_ARG_TYPE ones are never added to stateVariables and so never appear in events.
    */
   private static StateVariable muteState;
   private static StateVariable volumeState;
   private static StateVariable presetNameListState;
   private static StateVariable instanceIdArg;
   private static StateVariable channelArg;
   private static StateVariable presetNameArg;

   static {
      muteState = new StateVariable("Mute", "CurrentMute");
      volumeState = new StateVariable("Volume", "CurrentVolume", (byte)0);
      presetNameListState = new StateVariable("PresetNameList", "CurrentPresetNameList", "FactoryDefaults,InstallationDefaults");
      instanceIdArg = new StateVariable("A_ARG_TYPE_InstanceID", "InstanceID", "0");
      channelArg = new StateVariable("A_ARG_TYPE_Channel", "Channel", "0");
      presetNameArg = new StateVariable("A_ARG_TYPE_PresetName", "PresetName", "");
   }

   public RenderingControlService(WebViewBridge bridge, DmrEngine engine) {
      super(bridge, engine);
      // Sends from notifyPropertyChange are spaced at least 200 ms apart, and with sendLastChange
      // set, all changed variables travel as one LastChange XML value in eventNamespace.
      super.minNotifyInterval = 200L;
      super.eventNamespace = "urn:schemas-upnp-org:event-1-0/RCS/";
      super.eventTimer = new Timer("RCS Eventing Timer");
      super.sendLastChange = true;
      // buildLastChangeXml copies this channel="Master" attribute onto the variable's element in
      // every LastChange event.
      muteState.addAttribute("channel","Master");
      volumeState.addAttribute("channel", "Master");
      super.stateVariables.add(muteState);
      super.stateVariables.add(volumeState);
      super.stateVariables.add(presetNameListState);
   }

   public final ActionResponse ListPresets(ArgumentList args) {
      ActionResponse presetList = new ActionResponse();
      // The count is checked before any getArgument call, so a list of the wrong size fails with
      // 402 before any value is read.
      if(args.size() != 1) {
         presetList.errorCode = 402;
      } else if(!isValidInstanceId(args.getArgument("InstanceID").getValue().text)) {
         // InstanceID is compared as text with the stored "0", so "1" or " 0" give 718.
         presetList.errorCode = 718;
         presetList.errorDescription = ErrorCodes.Messages.getErrorMessage(presetList.errorCode);
      } else {
         // Replies with the stored list argument itself, which holds
         // FactoryDefaults,InstallationDefaults unless it was changed.
         presetList.outputArguments.add(presetNameListState.argument);
      }

      return presetList;
   }

   public final ActionResponse SelectPreset(ArgumentList args) {
      ActionResponse ret = new ActionResponse();
      if(args.size() != 2) {
         ret.errorCode = 402;
      } else if(!isValidInstanceId(args.getArgument("InstanceID").getValue().text)) {
         ret.errorCode = 718;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else {
         String presetName = args.getArgument("PresetName").getValue().text;
         String existingPresets = presetNameListState.argument.getValue().text;
         // indexOf is a substring test on the comma-joined list. "FactoryDefaults" gives 0, and
         // "Defaults" also matches, at 7. Only a name found nowhere in the list gives -1 and so
         // 701.
         int id = existingPresets.indexOf(presetName);
         if(id == -1) {
            ret.errorCode = 701;
            ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
         } else {
            // Only presetNameArg is updated: no callback reaches the UI and no event is raised.
            presetNameArg.setValue(presetName);
         }
      }

      return ret;
   }

   public final ActionResponse GetMute(ArgumentList args) {
      ActionResponse ret = new ActionResponse();
      if(args.size() != 2) {
         ret.errorCode = 402;
      } else if(!isValidInstanceId(args.getArgument("InstanceID").getValue().text)) {
         ret.errorCode = 718;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else if(!isValidChannel(args.getArgument("Channel").getValue().text)) {
         ret.errorCode = 402;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else {
         // Channel is validated but not otherwise used, so one mute value answers for all three
         // channels.
         ret.outputArguments.add(muteState.argument);
      }

      return ret;
   }

   public final ActionResponse GetVolume(ArgumentList args) {
      ActionResponse ret = new ActionResponse();
      if(args.size() != 2) {
         ret.errorCode = 402;
      } else if(!isValidInstanceId(args.getArgument("InstanceID").getValue().text)) {
         ret.errorCode = 718;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else if(!isValidChannel(args.getArgument("Channel").getValue().text)) {
         ret.errorCode = 402;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else {
         ret.outputArguments.add(volumeState.argument);
      }

      return ret;
   }

   public final ActionResponse SetMute(ArgumentList args) {
      ActionResponse ret = new ActionResponse();
      if(args.size() != 3) {
         ret.errorCode = 402;
      } else if(!isValidInstanceId(args.getArgument("InstanceID").getValue().text)) {
         ret.errorCode = 718;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else if(!isValidChannel(args.getArgument("Channel").getValue().text)) {
         ret.errorCode = 402;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else if(!invokeCallback("SetMute", args)) {
         // 501 means the arguments could not be serialized for the UI callback. On success the
         // stored mute is unchanged until updateMute reports the new state, so an immediate
         // GetMute still returns the old value.
         ret.errorCode = 501;
      }

      return ret;
   }

   public final ActionResponse SetVolume(ArgumentList args) {
      ActionResponse ret = new ActionResponse();
      // The three expected arguments are InstanceID, Channel and DesiredVolume.
      if(args.size() != 3) {
         ret.errorCode = 402;
      } else if(!isValidInstanceId(args.getArgument("InstanceID").getValue().text)) {
         ret.errorCode = 718;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else if(!isValidChannel(args.getArgument("Channel").getValue().text)) {
         ret.errorCode = 402;
         ret.errorDescription = ErrorCodes.Messages.getErrorMessage(ret.errorCode);
      } else {
         int newVol = args.getArgument("DesiredVolume").getIntegerValue();
         // The range 0 to 100 is inclusive and enforced before the UI sees the request: 100
         // passes, while 101 or -1 gets 402 with no callback.
         if(newVol >= 0 && newVol <= 100) {
            if(!invokeCallback("SetVolume", args)) {
               ret.errorCode = 501;
            }
         } else {
            ret.errorCode = 402;
         }
      }

      return ret;
   }

   /**
    * An unchanged value is a no-op, so repeated reports of the same mute state produce no events.
    */
   public final void updateMute(boolean newMute) {
      Argument curMute = muteState.argument;
      boolean curMuteValue = curMute.getBooleanValue();
      if(curMuteValue != newMute) {
         if(newMute) {
            // The mute is stored as the text "true" or "false", which is also the value sent in
            // LastChange.
            curMute.setValue("true");
         } else {
            curMute.setValue("false");
         }

         this.markChanged(muteState);
         this.notifyPropertyChange();
      }

   }

   public final void updateVolume(int newVol) {
      Argument curVol = volumeState.argument;
      int curVolValue = curVol.getIntegerValue();
      if(curVolValue != newVol) {
         // For example, a change from 30 to 45 marks Volume changed and schedules one notify,
         // while a later report of 45 does nothing.
         volumeState.setValue(newVol);
         this.markChanged(volumeState);
         this.notifyPropertyChange();
      }

   }

   private static boolean isValidInstanceId(String id) {
      // The valid id is read from instanceIdArg on each call, and the static initializer fixes it
      // at "0".
      String validId = instanceIdArg.argument.getValue().text;
      return id.equals(validId);
   }

   private static boolean isValidChannel(String ch) {
      // The match is exact and case-sensitive, so "master" is rejected with 402.
      return ch.equals("Master") || ch.equals("LF") || ch.equals("RF");
   }
}
