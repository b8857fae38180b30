/*
 * Adds UPnP error replies to a SOAP response: status 500 with a SOAP Fault whose detail holds the
 * UPnPError code and its escaped description.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.soap.SoapResponse;
import com.torletro.dms.spark.upnp.UpnpError;
import com.torletro.dms.spark.util.XmlUtil;

/**
 * A SOAP control response; an error is sent as status 500 with a UPnPError fault.
 */
public class ControlResponse extends SoapResponse {

    public final void setError(int errorCode, String description) {
        // Only the description is XML-escaped; the code is an int and needs no escaping.
        statusCode = 500;
        setEnvelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + errorCode + "</errorCode>"
                + "<errorDescription>" + XmlUtil.escape(new StringBuilder(description)) + "</errorDescription>"
                + "</UPnPError></detail></s:Fault>");
    }

    public final void setErrorCode(int errorCode) {
        // Looks up the standard text, e.g. 402 gives the description "Invalid Args".
        setError(errorCode, UpnpError.getDescription(errorCode));
    }
}
