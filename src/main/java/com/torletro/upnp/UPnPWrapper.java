/*
 * Lets JavaScript in a web page call native UPnP functions by name. callNativeUPnPMethod parses a
 * JSON array of arguments, and getUPnPNativeObj picks whichever of the request, discovery or
 * HTTP-server objects owns that name. invokeUPnPMethod then finds a public method with that name
 * and the arguments' runtime classes, calls it through reflection and returns the result as a
 * string. Any failure is printed and yields null.
 */
package com.torletro.upnp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.webkit.JavascriptInterface;

import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;
import com.torletro.upnp.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;

public class UPnPWrapper implements JsBridge {
    
    public UPnPManager mDMC = null;
    public UPnPHttpServer mHttpServer = null;
    public UPnPDiscovery mUPnPDiscovery = null;
    public UPnPHttpRequest mUPnPRequest = null;
    
    public UPnPWrapper(WebViewBridge controlPoint) 
    {
        mDMC = new UPnPManager(controlPoint);
        mUPnPRequest = mDMC.mUPnPRequest;
        mUPnPDiscovery = mDMC.mUPnPDiscovery;
        // Copied once here; getUPnPNativeObj reads the discovery object's field again at each call
        // instead.
        mHttpServer = mDMC.mUPnPDiscovery.m_HttpServer;
    }
    
    // Returns the object that implements the named function, or null.
    public Object getUPnPNativeObj(String funcName)
    {
    	// Names not listed below give null, which invokeUPnPMethod logs and turns into a null
    	// result.
    	Object result = null;
    	
    	if (funcName.equals("sendXmlHttpRequest")
            || funcName.equals("startPollingRequest")
            || funcName.equals("stopPollingRequest")
            || funcName.equals("setDeviceName")) {
            result = mUPnPRequest;
        } else if (funcName.equals("startDiscovery")
            || funcName.equals("stopDiscovery")
            || funcName.equals("addDeviceToAliveMonitor")
            || funcName.equals("removeDeviceFromAliveMonitor")
            || funcName.equals("enableHttpServerCallback")
            || funcName.equals("enableSSDPNotify")
            || funcName.equals("disableSSDPNotify")) {
            result = mUPnPDiscovery;
        } else if (funcName.equals("startHttpServer")
            || funcName.equals("stopHttpServer")) {
            // The discovery object creates its HTTP server only when discovery starts, so it is
            // looked up there at each call.
            result = mUPnPDiscovery.m_HttpServer;
        }	 
        return result;
    }
    
    // Parses the JSON argument array and invokes the named function.
    @JavascriptInterface
    public String callNativeUPnPMethod(String funcName, String strArgs)
    {
    	String result = null;
    	try {
    		JSONArray jsonArgs = new JSONArray(strArgs);
            int nArgs = jsonArgs.length();
            // With no arguments objArgs stays null; Method.invoke treats a null array as an empty
            // argument list.
            Object[] objArgs = null;
            if (nArgs > 0)
                objArgs = new Object[nArgs];
            
            for(int i=0; i<nArgs; i++) {
                // Elements keep the types org.json gives them, and those runtime classes become
                // the parameter types looked up.
                objArgs[i] = jsonArgs.get(i);
            }

            result = invokeUPnPMethod(funcName, objArgs, nArgs);
    	} catch (JSONException je) {
            je.printStackTrace();
    	}
    	
    	return result;
    }
    
    // Invokes the named function through reflection.
    public String invokeUPnPMethod(String funcName, Object[] objArgs, int nArgs)
    {
    	String result = null;
    	Method nativeMethod = null;
    	Object objNativeTarget = getUPnPNativeObj(funcName);
    	
        if (objNativeTarget != null) {
            try {
                Class<?>[] paramTypes = new Class<?>[nArgs];
                for(int i=0; i<nArgs; i++) {
                	// getMethod matches declared parameter types exactly, so a target must declare
                	// boxed or String parameters; a method taking int is not found for an Integer
                	// argument.
                	paramTypes[i] = objArgs[i].getClass();
                }
                nativeMethod = objNativeTarget.getClass().getMethod(funcName, paramTypes);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.log("UPnPDMCWrapper", "[invokeUPnPMethod] Cannot find mapped UPnP class! funcName = " + funcName);
        }

        if (nativeMethod != null) {
            Object returnValue = null;
            
            try {
                // Exceptions thrown by the target arrive wrapped in InvocationTargetException and
                // are only printed.
                returnValue = nativeMethod.invoke(objNativeTarget, objArgs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            if (returnValue != null) {
                // A void method or a null return gives a null result; any other value goes through
                // String.valueOf, e.g. true becomes "true".
                result = String.valueOf(returnValue);
            }
        }
        return result;
    }

    /**
     * Called when the page goes away: stops discovery, the alive monitor and the event server.
     */
    @Override
    public void release()
    {
        try {
            // An IOException from stopping discovery is printed and not passed on.
            mUPnPDiscovery.stopDiscovery();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
