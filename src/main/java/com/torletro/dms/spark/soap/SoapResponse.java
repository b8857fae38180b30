/*
 * Builds an HTTP response whose body is a SOAP envelope. The constructor sets the XML content type
 * and an empty EXT header, and subclasses pass their body XML through setEnvelope.
 */
package com.torletro.dms.spark.soap;

import com.torletro.dms.spark.http.HttpResponse;

/**
 * An HTTP response carrying a SOAP envelope.
 */
public class SoapResponse extends HttpResponse {
    public static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    public static final String ENVELOPE_END = "</s:Body></s:Envelope>";

    public SoapResponse() {
        setContentType("text/xml; charset=\"utf-8\"");
        setHeader("EXT", "");
    }

    /** Wraps the body XML in a SOAP envelope and makes it the content. */
    protected final void setEnvelope(String bodyXml) {
        // bodyXml is inserted as is, so it must already be well-formed XML.
        setContent(ENVELOPE_START + bodyXml + ENVELOPE_END);
    }
}
