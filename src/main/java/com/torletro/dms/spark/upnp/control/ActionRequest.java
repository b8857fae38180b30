/*
 * Parses the body of a SOAP control request once, during construction, into an action name, its
 * service type and its arguments. The XML is read with namespaces on; the envelope is taken to be
 * the document's first element, and the first element inside its Body child becomes the action.
 * Parse failures are logged, not thrown, and leave the name and service type empty and the
 * argument list empty or partly filled, so callers must check for an empty action name.
 */
package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.util.Log2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A SOAP action call: the first element in the envelope's Body names the action, its namespace
 * is the service type and its child elements are the arguments.
 */
public final class ActionRequest extends ControlRequest {
    /** The client's MAC address, when known. */
    public String macAddress = "";
    /**
     * Stays empty when no action element is found.
     */
    private String actionName = "";
    private String serviceType = "";
    private final ArgumentList arguments = new ArgumentList();

    public ActionRequest(HttpRequest request) {
        super(request);
        parse();
    }

    private void parse() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed so that getLocalName() and getNamespaceURI() return values; without namespace
            // awareness they return null.
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser; the entity resolver below still applies.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any external entity resolves to empty input, so nothing is fetched from elsewhere.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(new ByteArrayInputStream(content));
            Element action = null;
            Element envelope = firstElement(document);
            // Scans every child of the envelope, so if there are several Body elements the last
            // one wins.
            for (Node n = envelope == null ? null : envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "Body".equals(n.getLocalName())) {
                    action = firstElement(n);
                }
            }
            if (action == null) {
                return;
            }
            actionName = action.getLocalName();
            // An action element without a namespace gives an empty service type.
            serviceType = action.getNamespaceURI() == null ? "" : action.getNamespaceURI();
            for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    // Element children become arguments by local name, with their text content as
                    // the value; a repeated name overwrites the earlier value rather than adding a
                    // second argument.
                    arguments.setArgument(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            Log2.warn("ActionRequest", "[parse] " + e);
        }
    }

    /**
     * Returns the first element child, skipping text and comment nodes, or null when there is none
     * or the parent is null.
     */
    private static Element firstElement(Node parent) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    public String getActionName() {
        return actionName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public ArgumentList getArgumentList() {
        return arguments;
    }
}
