/*
 * Builds XML element trees in memory and serializes them recursively. Attributes are written in
 * the order they were first set, then the element's own text, then each child in the order it was
 * added. A namespace is just another attribute, and getNode looks only at direct children.
 */
package com.torletro.dms.spark.xml;

import com.torletro.dms.spark.util.XmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XML element built in memory and written out by toString(). Text values are escaped on
 * output; attribute values are written as given, so callers escape them where needed.
 */
public class XmlNode {
    private final String name;
    /**
     * LinkedHashMap keeps first-insertion order: setting a name again replaces its value but
     * leaves it in its old place.
     */
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    private final ArrayList<XmlNode> children = new ArrayList<XmlNode>();
    private String value = null;

    public XmlNode(String name) {
        this.name = name;
    }

    /** An element with a namespace prefix, e.g. ("dc", "title") for dc:title. */
    public XmlNode(String prefix, String name) {
        this(prefix + ":" + name);
    }

    public final String getName() {
        return name;
    }

    public final void setAttribute(String attributeName, String attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    /** Sets the default namespace attribute, e.g. ("xmlns", uri). */
    public final void setNamespace(String attributeName, String uri) {
        setAttribute(attributeName, uri);
    }

    /** Declares a prefixed namespace, e.g. ("dc", uri) gives xmlns:dc="uri". */
    public final void addNamespace(String prefix, String uri) {
        setAttribute("xmlns:" + prefix, uri);
    }

    public final void setValue(String text) {
        value = text;
    }

    public final String getValue() {
        return value;
    }

    public final void addNode(XmlNode child) {
        children.add(child);
    }

    public final void addChild(XmlNode child) {
        addNode(child);
    }

    public final int getNodeCount() {
        return children.size();
    }

    /** The first child element of that name, or null. */
    public final XmlNode getNode(String childName) {
        // Linear search over direct children only, matching the full name with any prefix, such as
        // "dc:title".
        for (XmlNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
        }
        // An element with no children and null or empty text is written self-closing, e.g. <res
        // id="1"/>.
        if (children.isEmpty() && (value == null || value.length() == 0)) {
            out.append("/>");
            return;
        }
        out.append('>');
        // The text always comes before the children: value "a" with child b gives <x>a<b/></x>.
        if (value != null) {
            out.append(XmlUtil.escape(new StringBuilder(value)));
        }
        for (XmlNode child : children) {
            child.write(out);
        }
        out.append("</").append(name).append('>');
    }
}
