package com.fenvetra.ee.util;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NamedNodeMap;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.ls.DOMImplementationLS;
import com.appdynamics.org.w3c.dom.ls.LSSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class ElementNameUtil {
    private final Document document;

    public ElementNameUtil() throws ParserConfigurationException {
        this.document = XmlUtils.getDocumentBuilder().newDocument();
    }

    public Document getDocument() {
        return document;
    }

    public Element createElement(String name) {
        return document.createElement(name);
    }

    public Element createChildElement(String name, Element parent) {
        Element child = document.createElement(name);
        parent.appendChild(child);
        return child;
    }

    public Element addChild(Element parent, String name, Map<String, String> attributes) {
        Element child = createChildElement(name, parent);
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                if (e.getValue() != null) {
                    child.setAttribute(e.getKey(), e.getValue());
                }
            }
        }
        return child;
    }

    public Element addChildValue(Element parent, String name, String value) {
        Element child = createChildElement(name, parent);
        if (value != null) {
            child.appendChild(document.createTextNode(value));
        }
        return child;
    }

    public void addMappedAttribute(Element element, String key, String value, Map<String, String> names) {
        if (value == null) {
            return;
        }
        String name = names != null && names.containsKey(key) ? names.get(key) : key;
        element.setAttribute(name, value);
    }

    public void save(String fileName) throws XmlConfigException {
        writeToFile(document.getDocumentElement(), fileName);
    }

    public static String getElementName(Element element) {
        return element == null ? null : element.getTagName();
    }

    public static String getName(Element element) {
        return getElementName(element);
    }

    public static String describe(Element element) {
        if (element == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("<").append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
        }
        return sb.append('>').toString();
    }

    public static String describe(org.w3c.dom.Element element) {
        if (element == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("<").append(element.getTagName());
        org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            org.w3c.dom.Node a = attributes.item(i);
            sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
        }
        return sb.append('>').toString();
    }

    private static LSSerializer serializer(Node node) {
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
        return serializer;
    }

    /**
     * The node as XML text; when it can't be serialized, an element is described by its tag and attributes.
     */
    public static String toXmlString(Node node) {
        try {
            return serialize(node);
        } catch (XmlConfigException e) {
            return node instanceof Element ? describe((Element) node) : String.valueOf(node);
        }
    }

    private static String serialize(Node node) throws XmlConfigException {
        try {
            return serializer(node).writeToString(node);
        } catch (RuntimeException e) {
            throw new XmlConfigException(e);
        }
    }

    public static void writeToFile(Element element, File file) throws XmlConfigException {
        writeToFile(element, file.getPath());
    }

    public static void writeToFile(Element element, String fileName) throws XmlConfigException {
        String xml = serialize(element);
        Writer out = null;
        try {
            File file = new File(fileName);
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.write(xml);
            out.write('\n');
        } catch (IOException e) {
            throw new XmlConfigException(fileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the write has already failed or succeeded
                }
            }
        }
    }
}
