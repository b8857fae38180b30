/*
 * Builds a DIDL-Lite item node with fixed id, parentID and restricted attributes, property child
 * elements and one res element. The res node is created up front but added as a child only the
 * first time a URL or a res attribute is set, so an item without a resource has no res element.
 */
package com.torletro.dms.spark.upnp.didl;

import com.torletro.dms.spark.xml.XmlNode;

/**
 * A DIDL-Lite item element with one res child. Properties named "res@x" become attributes of the
 * res element; other properties, e.g. "dc:title", become child elements.
 */
public final class DidlItem extends XmlNode {
    private final XmlNode resource = new XmlNode("res");
    /**
     * Guards addResource so that res is added only once, however many times it is changed.
     */
    private boolean hasResource = false;

    public DidlItem(String id, String parentId) {
        super("item");
        setAttribute("id", id);
        setAttribute("parentID", parentId);
        setAttribute("restricted", "1");
    }

    public final void setUpnpClass(String upnpClass) {
        setProperty("upnp:class", upnpClass);
    }

    public final void setResourceUrl(String url) {
        resource.setValue(url);
        addResource();
    }

    public final void setResourceAttribute(String attributeName, String attributeValue) {
        resource.setAttribute(attributeName, attributeValue);
        addResource();
    }

    /** A null value leaves the property out. */
    public final void setProperty(String property, String value) {
        if (value == null) {
            return;
        }
        if (property.startsWith("res@")) {
            // e.g. "res@size" becomes the size attribute of the res element.
            setResourceAttribute(property.substring(4), value);
            return;
        }
        // Setting an existing property again replaces its value instead of adding a duplicate
        // element.
        XmlNode node = getNode(property);
        if (node == null) {
            node = new XmlNode(property);
            addNode(node);
        }
        node.setValue(value);
    }

    private void addResource() {
        if (!hasResource) {
            hasResource = true;
            addNode(resource);
        }
    }
}
