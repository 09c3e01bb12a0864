package com.fenvetra.ee.util;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;

import java.util.List;

public final class XmlUtil {
    private XmlUtil() {
    }

    public static Document parseXml(File file) throws IOException, SAXException, ParserConfigurationException {
        return XmlUtils.parseFile(file);
    }

    public static String getChildElementText(Element parent, String name) {
        return XmlUtils.getChildText(parent, name);
    }

    public static Element getChildElement(Node parent, String name) {
        return XmlUtils.getChildElement(parent, name);
    }

    public static List<Element> getChildElements(Node parent, String name) {
        return XmlUtils.getChildElementsByName(parent, name);
    }
}
