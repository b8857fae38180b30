/*
 * Base for UPnP services: control actions run by reflection on a public method named after the
 * action, and event subscribers get property-change notifications. Subclasses queue changes with
 * addChangedVariable and then call notifyPropertyChange. That schedules one NotifyTask on
 * notifyTimer, no sooner than minNotifyIntervalMs after the last send. sendNotifyNow then sends
 * either an escaped LastChange XML or the changed-variable list to each subscriber, dropping
 * expired ones. notifyTimer is never created here, so a subclass must set it before
 * notifyPropertyChange or stop runs. The static host and manager are shared by every service, and
 * each constructor overwrites them.
 */
package com.torletro.dms.server;

import org.json.JSONException;
import org.json.JSONObject;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ControlRequest;
import com.torletro.dms.spark.upnp.event.NotifyRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.SubscriberList;
import com.torletro.jsbridge.WebViewBridge;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A basic UPnP service implementation that contains commonly used methods.
 */
@SuppressWarnings("unchecked")


public class UpnpService {

    /**
     * Static, so the most recently constructed service decides which host receives UI callbacks
     * for all services.
     */
    protected static WebViewBridge context = null;
    protected static DmsManager dmsManager = null;
    /**
     * Full variable set sent to a new subscriber by notifyAllStateVariables.
     */
    protected StateVariableList stateVars = new StateVariableList();
    /**
     * Variables waiting for the next notification, at most one per name.
     */
    protected StateVariableList pendingChanges = new StateVariableList();
    protected SubscriberList subscribers = new SubscriberList();
    protected String serviceType;
    protected Timer notifyTimer;
    /**
     * Zero means no throttling: a change is scheduled to send right away.
     */
    protected long minNotifyIntervalMs = 0;
    protected long lastNotifyTime = 0;
    /**
     * Non-null while a send is scheduled, so changes arriving meanwhile join that batch instead of
     * scheduling another.
     */
    private NotifyTask notifyTask = null;
    public UpnpService(WebViewBridge host, DmsManager dmsManager) {
        UpnpService.context = host;
        UpnpService.dmsManager = dmsManager;
    }

    /**
     * Timer.cancel discards any scheduled notification. notifyTimer is null afterwards, so a
     * second stop() or a later notifyPropertyChange throws NullPointerException.
     */
    public void stop() {
        notifyTimer.cancel();
        notifyTimer.purge();
        notifyTimer = null;
    }

    /**
     * Looks up a public method, declared or inherited, whose name equals the action name and whose
     * single parameter type is the argument list's exact runtime class. For example, action
     * "Browse" calls this.Browse(ArgumentList). The returned ActionResponse then decides between a
     * success reply and an error reply.
     */
    public void executeAction(ActionRequest msg) {
        String actionName = msg.getActionName();
        String serviceType = msg.getServiceType();
        ArgumentList req = msg.getArgumentList();
        ActionResponse resp = null;
        Class<?>[] type = {req.getClass()};

        // Find and invoke this service/action method.
        Method func = null;
        try {
            func = this.getClass().getMethod(actionName, type);
        } catch(SecurityException e) {
            com.torletro.dms.spark.util.Log2.log("Service", "[executeAction] Security exception: " + actionName);
            sendUnauthorized(msg);
            return;
        } catch(java.lang.NoSuchMethodException e) {
            com.torletro.dms.spark.util.Log2.log("Service", "[executeAction] No action: " + actionName);
            sendUnauthorized(msg);
            return;
        }
        try {
            if (null != func) {
                Object classObj = this;
                Object[] param = {(Object)req};
                resp = (ActionResponse)func.invoke(classObj, param);
            }
        } catch(IllegalArgumentException e) {
            com.torletro.dms.spark.util.Log2.log("Service", "[executeAction] IllegalArgumentException: " + actionName);
        } catch(IllegalAccessException e) {
            com.torletro.dms.spark.util.Log2.log("Service", "[executeAction] IllegalAccessException: " + actionName);
        } catch(java.lang.reflect.InvocationTargetException e) {
            com.torletro.dms.spark.util.Log2.log("Service", "[executeAction] InvocationTargetException: " + actionName);
        }

        if (null != resp) {
            // Any status other than 200 is sent as a UPnP error code with the response's message
            // as its description.
            if (resp.status != 200) {
                sendError(msg, resp.status, resp.message);
            } else {
                com.torletro.dms.spark.upnp.control.ActionResponseMessage successResp = new com.torletro.dms.spark.upnp.control.ActionResponseMessage();
                successResp.setResponse(actionName, serviceType, resp.detail);
                msg.sendResponse(successResp);
            }
        } else {
            sendError(msg, 501, "");
        }
    }

    /**
     * Replies with UPnP standard error code and detail.
     */
    protected static void sendError(ControlRequest msg, int errorCode, String description) {
        com.torletro.dms.spark.upnp.control.ControlResponse resp = new com.torletro.dms.spark.upnp.control.ActionResponseMessage();

        // An empty description sends the code alone, without error text.
        if (description.length() > 0) {
            resp.setError(errorCode, description);
        } else {
            resp.setErrorCode(errorCode);
        }
        msg.sendResponse(resp);
    }

    protected static void sendUnauthorized(ControlRequest msg) {
        com.torletro.dms.spark.upnp.control.ControlResponse resp = new com.torletro.dms.spark.upnp.control.ActionResponseMessage();
        resp.setErrorCode(401);
        msg.sendResponse(resp);
    }

    /**
     * Turns the arguments into a JSON object of name to value text, for example ObjectID "0"
     * becomes {"ObjectID":"0"}. It then calls the page's UI callback with the action name and that
     * JSON string. On the first JSONException it returns false without calling the page, and when
     * two arguments share a name the later one overwrites the earlier.
     */
    static boolean invokeUiCallback(String action, ArgumentList args) {
        JSONObject ret = new JSONObject();
        // Build JSON payload from the method arguments.
        int nparams = args.size();
        for (int i = 0; i < nparams; ++i) {
            Argument param = args.getArgument(i);
            try {
                ret.put(param.getName(), param.getValue().text);
            } catch (JSONException e) {
                com.torletro.dms.spark.util.Log2.log("Service", "[actionCallback] action = " + action + " JSONException: " + e.getMessage());
                return false;
            }
        }

        String[] param = new String[2];
        param[0] = action;
        param[1] = ret.toString();
        context.AddJSFunction("hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI", param);

        return true;
    }

    public void addSubscriber(Subscriber sub) {
        subscribers.add(sub);
    }

    /**
     * Matches the subscription id exactly and case-sensitively, skipping null entries and entries
     * without an id; logs and returns null when none match.
     */
    public Subscriber getSubscriber(String uuid) {
        for (int i = 0, count = subscribers.size(); i < count; ++i) {
            Subscriber sub = subscribers.getSubscriber(i);
            if (null != sub)
                if (null != sub.sid)
                    if (sub.sid.equals(uuid))
                        return sub;
        }
        com.torletro.dms.spark.util.Log2.log("Service", "[getSubscriber] Cannot get subscriber: " + uuid);
        return null;
    }

    public void removeSubscriber(Subscriber sub) {
        subscribers.remove(sub);
    }

    /**
     * true sends all changes as one escaped LastChange XML property; false sends each changed
     * variable as its own property.
     */
    protected boolean useLastChange = false;
    protected String eventPrefix = "";

    /**
     * Deduplicates by name: a later object with the same name is dropped, so the object queued
     * first is the one whose value gets sent.
     */
    protected final void addChangedVariable(StateVariable changed) {
        for (int i = 0; i < pendingChanges.size(); ++i) {
            if (pendingChanges.get(i).name.equals(changed.name)) {
                return;
            }
        }
        pendingChanges.add(changed);
    }

    /**
     * Initial event for a new subscriber, carrying every state variable in the same format that
     * later change events use.
     */
    public void notifyAllStateVariables(Subscriber sub) {
        if (useLastChange) {
            this.notifySubscriberEvent(sub, "LastChange", this.buildEventXml(this.stateVars, this.serviceType));
        } else {
            this.notifySubscriberChanges(sub, this.stateVars);
        }
    }

    public void notifyPropertyChange() {
        // With nobody subscribed, queued changes are discarded instead of being kept for later
        // subscribers.
        if (this.subscribers.size() == 0) {
            com.torletro.dms.spark.util.Log2.log("Service", "[notifyPropertyChange] No subscribers.");
            this.pendingChanges.removeAllElements();
            return;
        }
        if ( this.notifyTask == null ) {
            // Example: with a 200 ms minimum and the last send 50 ms ago, the task is delayed 150
            // ms; after 200 ms or more it runs with no delay.
            long elapsedTime = System.currentTimeMillis() - this.lastNotifyTime;
            // Wait out the rest of the minimum interval since the last notification.
            long scheduleTime = (elapsedTime < this.minNotifyIntervalMs) ?
                (this.minNotifyIntervalMs - elapsedTime) : 0;

            // Removes cancelled tasks from the timer queue before the new one is added.
            this.notifyTimer.purge();
            this.notifyTask = this.new NotifyTask();
            this.notifyTimer.schedule(
                this.notifyTask,
                scheduleTime);
        }

    }

    /**
     * Runs on the timer's thread, not the caller's.
     */
    public final class NotifyTask extends TimerTask {
        @Override
        public final void run() {
            // Cleared before sending, so a change queued during this send schedules the next one.
            notifyTask = null;
            sendNotifyNow();
        }
    }

    protected final void sendNotifyNow() {
        if (this.subscribers.size() == 0) {
            com.torletro.dms.spark.util.Log2.log("Service", "[sendNotifyNow] No subscribers.");
            this.pendingChanges.removeAllElements();
            return;
        }
        if (this.pendingChanges.size() == 0) {
            com.torletro.dms.spark.util.Log2.log("Service", "[sendNotifyNow] No property change.");
            return;
        }
        // Notify to all subscribers.
        StateVariableList changes = (StateVariableList) this.pendingChanges.clone();
        this.pendingChanges.removeAllElements();
        if (this.useLastChange) {
            String xml = this.buildEventXml(
                changes, this.serviceType);
            // Recorded before sending, so the minimum interval is measured from the start of this
            // send.
            this.lastNotifyTime = System.currentTimeMillis();
            // The loop runs backward because an expired subscriber is removed during the
            // loop; no remaining entry shifts past the index.
            for (int i = this.subscribers.size() - 1; i >= 0; --i) {
                this.notifySubscriberEvent(this.subscribers.getSubscriber(i), "LastChange", xml);
            }
        } else {
            this.lastNotifyTime = System.currentTimeMillis();
            // Backward for the same reason as the LastChange loop: expired subscribers are removed
            // in place.
            for (int i = this.subscribers.size() - 1; i >= 0; --i) {
                this.notifySubscriberChanges(this.subscribers.getSubscriber(i), changes);
            }
        }
    }

    /**
     * Expired subscribers are removed and skipped. The notify count, which is the event sequence,
     * advances only after a 2xx reply, so a failed delivery reuses the same number next time. The
     * boolean result is not used by the callers here.
     */
    private boolean notifySubscriberEvent(Subscriber subscriber, String name, String value) {
        String host = "";
        int port;
        if (subscriber.isExpired()) {
            this.removeSubscriber(subscriber);
            return false;
        }
        host = subscriber.deliveryHost;
        port = subscriber.deliveryPort;
        NotifyRequest notifyReq = new NotifyRequest();
        notifyReq.setProperty(subscriber, name, value);
        if (!com.torletro.dms.spark.http.HttpStatus.isSuccessful(notifyReq.post(host, port).getStatusCode())) {
            return false;
        }
        subscriber.incrementNotifyCount();
        return true;
    }

    /**
     * Same delivery rules as notifySubscriberEvent, but the body lists each changed variable as a
     * separate property.
     */
    private boolean notifySubscriberChanges(Subscriber subscriber, StateVariableList changes) {
        String host = "";
        int port;
        if (subscriber.isExpired()) {
            this.removeSubscriber(subscriber);
            return false;
        }
        host = subscriber.deliveryHost;
        port = subscriber.deliveryPort;
        NotifyRequest notifyReq = new NotifyRequest();
        notifyReq.setPropertyList(subscriber, changes);
        if (!com.torletro.dms.spark.http.HttpStatus.isSuccessful(notifyReq.post(host, port).getStatusCode())) {
            return false;
        }
        subscriber.incrementNotifyCount();
        return true;
    }

    /**
     * Puts every change under a single InstanceID with val "0", with each variable as an element
     * whose val attribute holds its escaped current value. Values are read when the XML is built,
     * so the latest value of each queued object is sent.
     */
    private static String buildEventXml(StateVariableList changes, String ns) {
        // Build LastChange XML with changed variables.
        com.torletro.dms.spark.xml.XmlNode event = new com.torletro.dms.spark.xml.XmlNode("Event");
        event.setAttribute("xmlns", ns);
        com.torletro.dms.spark.xml.XmlNode firstInstance = new com.torletro.dms.spark.xml.XmlNode("InstanceID");
        firstInstance.setAttribute("val", "0");
        event.addChild(firstInstance);

        for (int i = 0; i < changes.size(); ++i) {
            StateVariable changed = changes.get(i);
            String strVal = changed.argument.getValue().text;
            StringBuilder escValue = new StringBuilder(strVal);
            escValue = com.torletro.dms.spark.util.XmlUtil.escape(escValue);
            com.torletro.dms.spark.xml.XmlNode changedElem = new com.torletro.dms.spark.xml.XmlNode(changed.name);
            changedElem.setAttribute("val", escValue.toString());
            firstInstance.addChild(changedElem);
        }
        String xml = event.toString();
        // Escape() the <Event> fragment again for notification.
        StringBuilder escXml = new StringBuilder(xml);
        escXml = com.torletro.dms.spark.util.XmlUtil.escape(escXml);
        return escXml.toString();
    }
}
