/*
 * Exposes one JavaScript-callable entry that runs renderer commands from the web page on a
 * DmrController built around the same WebViewBridge. callNativeUPnPMethod turns the JSON argument
 * array into Java objects. invokeUPnPMethod accepts only a fixed set of method names, finds a
 * public DmrController method whose parameter classes exactly match those objects, and calls it by
 * reflection. The result goes back to the page as a JSON-quoted string, and release runs stopDMR
 * and then uninit through the same entry.
 */
package com.torletro.dmr.avtransport;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;
import com.torletro.upnp.util.DebugLog;
import com.torletro.jsbridge.JsBridge;
import com.torletro.jsbridge.WebViewBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NativeUPnPWrapper implements JsBridge {
   private WebViewBridge bridge = null;
   /**
    * Created once per wrapper, and every accepted method name is dispatched to this same
    * controller.
    */
   private DmrController dmrHandler = null;

   public NativeUPnPWrapper(WebViewBridge webviewBridge) {
      this.bridge = webviewBridge;
      this.dmrHandler = new DmrController(this.bridge);
   }

   /**
    * Takes a method name and a JSON array string such as ["Living room"]. It returns Java null
    * when the string is not a JSON array, and otherwise whatever invokeUPnPMethod returns.
    */
   @JavascriptInterface
   public String callNativeUPnPMethod(String method, String jsonInArgsString) {
      try {
         JSONArray jsonArgs = new JSONArray(jsonInArgsString);
         int numInArgs = jsonArgs.length();
         Object[] inArgs = null;
         // With an empty array inArgs stays null, and Method.invoke treats a null argument array
         // as no arguments, so zero-parameter methods such as stopDMR still match.
         if(numInArgs > 0) {
            inArgs = new Object[numInArgs];
         }

         for(int i = 0; i < numInArgs; ++i) {
            inArgs[i] = jsonArgs.get(i);
         }

         String result = this.invokeUPnPMethod(method, inArgs, numInArgs);
         return result;
      } catch (JSONException e) {
         e.printStackTrace();
         return null;
      }
   }

   private String invokeUPnPMethod(String method, Object[] args, int numArgs) {
      Object instance = null;
      // Only the names tested here resolve to the controller. Any other name leaves instance null
      // and is only logged, so a new controller method cannot be reached from JavaScript until its
      // name is added to these tests.
      if(!method.equals("startDMR") && !method.equals("stopDMR") && !method.equals("uninit") && !method.equals("restartDMR")) {
         if(!method.equals("getDMRState") && !method.equals("modifyDMRName")) {
            if(!method.equals("setPlayState") && !method.equals("setPlayStatus") && !method.equals("setPlayStatusDetail") && !method.equals("setPlayMode") && !method.equals("setPlaySpeed") && !method.equals("setDuration") && !method.equals("setPosition")) {
               if(!method.equals("setMute") && !method.equals("setVolume")) {
                  if(!method.equals("getPlayState") && !method.equals("getPlayStatus") && !method.equals("getPlayStatusDetail") && !method.equals("getPlayMode") && !method.equals("getPlaySpeed") && !method.equals("getDuration") && !method.equals("getPosition")) {
                     if(!method.equals("getVolume") && !method.equals("getMute")) {
                        if(method.equals("allowRequest")) {
                           instance = this.dmrHandler;
                        }
                     } else {
                        instance = this.dmrHandler;
                     }
                  } else {
                     instance = this.dmrHandler;
                  }
               } else {
                  instance = this.dmrHandler;
               }
            } else {
               instance = this.dmrHandler;
            }
         } else {
            instance = this.dmrHandler;
         }
      } else {
         instance = this.dmrHandler;
      }

      Method upnpMethod = null;
      if(instance != null) {
         try {
            Class handlerClass = instance.getClass();
            Class[] paramTypes = new Class[numArgs];

            for(int i = 0; i < numArgs; ++i) {
               // getMethod matches declared parameter classes exactly, so each JSON element's
               // runtime class decides the lookup. A JSON string gives String and a JSON number
               // arrives boxed, for example as Integer, so a target declared with primitive int is
               // not found.
               paramTypes[i] = args[i].getClass();
            }

            upnpMethod = handlerClass.getMethod(method, paramTypes);
         } catch (SecurityException e) {
            e.printStackTrace();
         } catch (NoSuchMethodException e) {
            e.printStackTrace();
         }
      } else {
         DebugLog.log("UPnPDMRWrapper", "[invokeUPnPMethod] Cannot find mapped UPnP class!");
      }

      // A failed lookup, an exception from the call, or a void or null result leaves result null,
      // and JSONObject.quote(null) then yields the JSON empty string "" rather than null.
      Object result = null;
      if(upnpMethod != null) {
         try {
            result = upnpMethod.invoke(instance, args);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         } catch (IllegalAccessException e) {
            e.printStackTrace();
         } catch (InvocationTargetException e) {
            e.printStackTrace();
         }

         if(result != null) {
            result = result.toString();
         }
      }

      return JSONObject.quote((String)result);
   }

   /**
    * Called when the page goes away: stops the renderer, then drops its network receiver and
    * threads as "uninit" does.
    */
   @Override
   public void release() {
      // Both results are discarded, and each name passes through the same allowlist and reflective
      // lookup as a page call, with an empty argument array.
      this.callNativeUPnPMethod("stopDMR", "[]");
      this.callNativeUPnPMethod("uninit", "[]");
   }
}
