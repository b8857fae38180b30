/*
 * Base for the renderer's UPnP services. It maps incoming SOAP actions to subclass methods named
 * after each action, replies with output arguments or an error code, and relays set requests to
 * the page as JavaScript callbacks. It also keeps the subscriber list and the changed state
 * variables: setters mark variables changed, notifyPropertyChange schedules a NotifyTask on
 * eventTimer no sooner than minNotifyInterval after the last send, and sendNotifyNow posts the
 * batch to every subscriber. Subclasses must set eventTimer before anything is notified.
 */
package com.torletro.dmr.avtransport;

import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.control.ControlResponse;
import com.torletro.dms.spark.upnp.control.ControlRequest;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ActionResponseMessage;
import com.torletro.dms.spark.upnp.event.NotifyRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.SubscriberList;
import com.torletro.upnp.util.DebugLog;
import com.torletro.dms.spark.util.XmlUtil;
import com.torletro.dms.spark.xml.XmlNode;
import com.torletro.dms.spark.http.HttpStatus;
import org.json.JSONObject;
import org.json.JSONException;
import com.torletro.jsbridge.WebViewBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class UPnPServiceBase {
   /**
    * These fields are static although the constructor assigns them, so every service shares the
    * bridge and engine of whichever instance was constructed last.
    */
   protected static WebViewBridge bridge;
   protected static DmrEngine engine;
   protected StateVariableList stateVariables = new StateVariableList();
   protected StateVariableList changedVariables = new StateVariableList();
   protected SubscriberList subscribers = new SubscriberList();
   protected long minNotifyInterval = 0L;
   protected long lastNotifyTime = 0L;
   protected String eventNamespace;
   protected Timer eventTimer;
   /**
    * Non-null while a NotifyTask is queued, and further changes in that window join the same send
    * instead of scheduling another.
    */
   private NotifyTask pendingNotify = null;
   protected boolean sendLastChange = false;
   protected String clientInfo = "";

   public UPnPServiceBase(WebViewBridge bridge, DmrEngine engine) {
      this.bridge = bridge;
      this.engine = engine;
   }

   /**
    * Discards any queued NotifyTask and leaves eventTimer null, so notifyPropertyChange must not
    * run with subscribers present after this.
    */
   public void stop() {
      this.eventTimer.cancel();
      this.eventTimer.purge();
      this.eventTimer = null;
   }

   /**
    * Dispatches by reflection to a public method whose name equals the action name and that takes
    * ArgumentList.
    */
   public void executeAction(ActionRequest action) {
      String actionName = action.getActionName();
      String argNS = action.getServiceType();
      ArgumentList inputArgs = action.getArgumentList();

      Method method = null;

      try {
         // An unknown action is answered 401 here and nothing else is sent.
         method = this.getClass().getMethod(actionName, inputArgs.getClass());
      } catch (SecurityException e) {
         DebugLog.log("Service", "[executeAction] Security exception: " + actionName);
         sendUnauthorized(action);
         return;
      } catch (NoSuchMethodException e) {
         DebugLog.log("Service", "[executeAction] No action: " + actionName);
         sendUnauthorized(action);
         return;
      }

      ActionResponse actionResponse = null;
      if (method != null) {    // Invoke CALLBACK.
         try {
            // Any exception thrown inside the action arrives as InvocationTargetException, leaves
            // actionResponse null, and ends in a 501.
            actionResponse = (ActionResponse) method.invoke(this, inputArgs);
         } catch (IllegalArgumentException e) {
            DebugLog.log("Service", "[executeAction] IllegalArgumentException: " + actionName);
         } catch (IllegalAccessException e) {
            DebugLog.log("Service", "[executeAction] IllegalAccessException: " + actionName);
         } catch (InvocationTargetException e) {
            DebugLog.log("Service", "[executeAction] InvocationTargetException: " + actionName);
         }
      }

      if (actionResponse != null) {
         // Actions signal success by leaving errorCode at 200, and any other value, such as 402 or
         // 718, becomes a SOAP error instead of output arguments.
         if (actionResponse.errorCode != 200) {
            sendError(action, actionResponse.errorCode, actionResponse.errorDescription);
         } else {
            ActionResponseMessage result = new ActionResponseMessage();
            // Output arguments are wrapped under the action name and the request's service type,
            // so a GetVolume reply carries the stored Volume argument.
            result.setResponse(actionName, argNS, actionResponse.outputArguments);
            action.sendResponse(result);
         }
      } else {
         sendError(action, 501, "");
      }
   }

   protected static void sendError(ControlRequest channel, int errorCode, String errorDescription) {
      ControlResponse error = new ActionResponseMessage();
      // When the description is empty, only the numeric code is set on the error.
      if(errorDescription.length() > 0) {
         error.setError(errorCode, errorDescription);
      } else {
         error.setErrorCode(errorCode);
      }

      channel.sendResponse(error);
   }

   private static void sendUnauthorized(ControlRequest channel) {
      ControlResponse error = new ActionResponseMessage();
      error.setErrorCode(401);
      channel.sendResponse(error);
   }

   protected final boolean invokeCallback(String actionName, ArgumentList arguments) {
      return this.invokeCallbackWithClient(actionName, arguments, false);
   }

   protected final boolean invokeCallbackWithClient(String actionName, ArgumentList arguments, boolean useClientInfo) {
      String funcData;
      // Every callback goes to this one JavaScript function, and the action name is passed as its
      // first argument so the page can tell requests apart.
      String ns = "hufUPnPDMR.pal.UPnPMediaRenderer._onCallbackForUI";
      if(useClientInfo) {
         // Writes ClientInfo into the caller's own argument list, so it is serialized below and
         // remains in that list afterward.
         arguments.setArgument("ClientInfo", this.clientInfo);
      }

      JSONObject jsonObj = new JSONObject();

      for (int i = 0; i < arguments.size(); ++i) {
         Argument argument = arguments.getArgument(i);

         try {
            // Values are sent as text, so SetVolume yields
            // {"InstanceID":"0","Channel":"Master","DesiredVolume":"30"}. Any JSONException
            // abandons the callback and returns false, which the actions report as 501.
            jsonObj.put(argument.getName(), argument.getValue().text);
         } catch (JSONException error) {
            DebugLog.log("Service", "[actionCallback] " + actionName + " JSONException: " + error);
            return false;
         }
      }

      funcData = jsonObj.toString();
      String jsonData = funcData;
      String methodName = ns;
      String actName = actionName;
      String[] callbackArgs = new String[]{actName, jsonData};
      // Returns true once the call is handed to the bridge; what the page then does is neither
      // awaited nor known here.
      bridge.AddJSFunction(methodName, callbackArgs);
      return true;
   }

   /**
    * The variable is marked only when its text differs, and nothing is scheduled, so the caller
    * must follow with notifyPropertyChange for subscribers to hear of it.
    */
   protected final void setStringValue(StateVariable var, String value) {
      Argument curValue = var.argument;
      String currentText = curValue.getValue().text;
      if(!currentText.equals(value)) {
         var.setValue(value);
         this.markChanged(var);
      }

   }

   protected final void setIntValue(StateVariable var, int value) {
      Argument curValue = var.argument;
      int currentInt = curValue.getIntegerValue();
      if(currentInt != value) {
         var.setValue(value);
         this.markChanged(var);
      }

   }

   public void addSubscriber(Subscriber s) {
      this.subscribers.add(s);
   }

   /**
    * Scans linearly and returns the first subscriber whose sid equals the given one. Entries
    * without a sid are skipped, and null means no match.
    */
   public Subscriber getSubscriber(String sid) {
      int size = this.subscribers.size();

      for (int i = 0; i < size; ++i) {
         Subscriber subscriber = this.subscribers.getSubscriber(i);
         if (subscriber != null) {
            String subscriberSid = subscriber.sid;
            if (subscriberSid != null && subscriberSid.equals(sid)) {
               return subscriber;
            }
         }
      }

      DebugLog.log("Service", "[getSubscriber] Cannot get subscriber: " + sid);
      return null;
   }

   public void removeSubscriber(Subscriber s) {
      this.subscribers.remove(s);
   }

   protected final void markChanged(StateVariable var) {
      // Deduplicates by name, so several Volume changes before a send yield one entry, and entries
      // keep the order of their first change.
      for(int i = 0; i < this.changedVariables.size(); ++i) {
         StateVariable changedVar = this.changedVariables.get(i);
         if(changedVar.name.equals(var.name)) {
            return;
         }
      }

      this.changedVariables.add(var);
   }

   /**
    * Sends the full current state to one subscriber at once, outside the throttle and without
    * touching lastNotifyTime or changedVariables.
    */
   public void notifyAllStateVariables(Subscriber s) {
      if(this.sendLastChange) {
         String value = buildLastChangeXml(this.stateVariables, this.eventNamespace);
         this.notifySubscriberLastChange(s, "LastChange", value);
      } else {
         this.notifySubscriber(s, this.stateVariables);
      }

   }

   public void notifyPropertyChange() {
      // With nobody listening, pending changes are dropped so they are not replayed to a later
      // subscriber.
      if(this.subscribers.size() == 0) {
         DebugLog.log("Service", "[notifyPropertyChange] No subscribers.");
         this.changedVariables.removeAllElements();
      } else {
         if(this.pendingNotify == null) {
            long elapsedSincelastNotify = System.currentTimeMillis() - this.lastNotifyTime;
            long delayTime = 0L;
            // For example, with a 200 ms interval and the last send 50 ms ago, the task waits 150
            // ms; if the last send was 300 ms ago, the delay is 0.
            if(elapsedSincelastNotify < this.minNotifyInterval) {
               delayTime = this.minNotifyInterval - elapsedSincelastNotify;
            }

            // purge removes cancelled tasks from the timer queue before the new task is added.
            this.eventTimer.purge();
            this.pendingNotify = new NotifyTask();
            this.eventTimer.schedule(this.pendingNotify, delayTime);
         }

      }
   }

   protected final void sendNotifyNow() {
      if(this.subscribers.size() == 0) {
         DebugLog.log("Service", "[sendNotifyNow] No subscribers.");
         this.changedVariables.removeAllElements();
      } else if(this.changedVariables.size() == 0) {
         DebugLog.log("Service", "[sendNotifyNow] No property change.");
      } else {
         // The batch is copied and cleared before any HTTP post, so variables marked during the
         // posts are kept for the next send.
         StateVariableList changed = (StateVariableList)this.changedVariables.clone();
         this.changedVariables.removeAllElements();
         int i;
         String value;
         if(this.sendLastChange) {
            value = buildLastChangeXml(changed, this.eventNamespace);
            // lastNotifyTime is set before posting, so the next interval counts from the start of
            // this send.
            this.lastNotifyTime = System.currentTimeMillis();

            for(i = 0; i < this.subscribers.size(); ++i) {
               Subscriber subscriber = this.subscribers.getSubscriber(i);
               this.notifySubscriberLastChange(subscriber, "LastChange", value);
            }

         } else {
            this.lastNotifyTime = System.currentTimeMillis();

            for(i = 0; i < this.subscribers.size(); ++i) {
               Subscriber subscriber = this.subscribers.getSubscriber(i);
               this.notifySubscriber(subscriber, changed);
            }

         }
      }
   }

   private boolean notifySubscriberLastChange(Subscriber subscriber, String varName, String varValue) {
      // Expired subscribers are removed here instead of being posted to.
      if(subscriber.isExpired()) {
         this.removeSubscriber(subscriber);
         return false;
      } else {
         NotifyRequest notify = new NotifyRequest();
         notify.setProperty(subscriber, varName, varValue);
         // Posts to the subscriber's delivery host and port. Only a successful status advances the
         // notify count, and a failure is only logged, leaving the subscriber in place.
         boolean ok = HttpStatus.isSuccessful(notify.post(subscriber.deliveryHost, subscriber.deliveryPort).getStatusCode());
         if(ok) {
            subscriber.incrementNotifyCount();
         } else {
            DebugLog.log("Service", "[notify] Send event notify result FAILED");
         }

         return ok;
      }
   }

   private boolean notifySubscriber(Subscriber subscriber, StateVariableList stateVariables) {
      if(subscriber.isExpired()) {
         this.removeSubscriber(subscriber);
         return false;
      } else {
         NotifyRequest notify = new NotifyRequest();
         notify.setPropertyList(subscriber, stateVariables);
         boolean ok = HttpStatus.isSuccessful(notify.post(subscriber.deliveryHost, subscriber.deliveryPort).getStatusCode());
         if(ok) {
            subscriber.incrementNotifyCount();
         } else {
            DebugLog.log("Service", "[notify] Send event notify result FAILED");
         }

         return ok;
      }
   }

   /**
    * Builds an Event element with xmlns set to ns, holding one InstanceID val="0" element with a
    * child per variable named after it. Each child carries val and every attribute of the
    * variable, for example Volume val="30" channel="Master".
    */
   private static String buildLastChangeXml(StateVariableList vars, String ns) {
      XmlNode eventXml = new XmlNode("Event");
      eventXml.setAttribute("xmlns", ns);
      XmlNode instanceXml = new XmlNode("InstanceID");
      instanceXml.setAttribute("val", "0");
      eventXml.addChild(instanceXml);

      for(int i = 0; i < vars.size(); ++i) {
         StateVariable var = vars.get(i);
         // Each value is escaped before it becomes the val attribute.
         StringBuilder val = new StringBuilder(var.argument.getValue().text);
         val = XmlUtil.escape(val);
         XmlNode varXml = new XmlNode(var.name);
         varXml.setAttribute("val", val.toString());

         for(int j = 0; j < var.getAttributeCount(); ++j) {
            varXml.setAttribute(var.getAttribute(j).getName(), var.getAttribute(j).getValue().text);
         }

         instanceXml.addChild(varXml);
      }

      StringBuilder result = new StringBuilder(eventXml.toString());
      // The finished document is escaped once more so it travels as the text value of the
      // LastChange property.
      result = XmlUtil.escape(result);
      return result.toString();
   }

   /**
    * An inner task bound to its service, whose run executes on eventTimer's thread rather than the
    * thread that marked the change.
    */
   public final class NotifyTask extends TimerTask {
      @Override
      public final void run() {
         // Cleared before sending, so a change marked during this send schedules the next one.
         UPnPServiceBase.this.pendingNotify = null;
         UPnPServiceBase.this.sendNotifyNow();
      }
   }
}
