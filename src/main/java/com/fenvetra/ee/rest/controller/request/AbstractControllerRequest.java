package com.fenvetra.ee.rest.controller.request;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NamedNodeMap;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestRequestException;
import com.fenvetra.ee.rest.RestXmlNode;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractControllerRequest implements ServerRequest {
    public static int controlFlag;
    static final String ROOT = "request";
    static final String ENABLED = "enabled";
    static final String DEFAULT_KEY_ATTRIBUTE = "name";
    static final String DEFAULT_VALUE_ATTRIBUTE = "value";
    static final String PATH_SEPARATOR = "/";

    protected final AgentLogger logger;
    protected String requestPath;
    protected String label;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<RestXmlNode> children = new ArrayList<RestXmlNode>();
    private String keyAttribute = DEFAULT_KEY_ATTRIBUTE;
    private String valueAttribute = DEFAULT_VALUE_ATTRIBUTE;

    protected AbstractControllerRequest(AgentLogger logger) {
        this.logger = logger;
        this.requestPath = "";
    }

    protected AbstractControllerRequest(String name, int uniqueValue, String path, AgentLogger logger) {
        this.logger = logger;
        this.requestPath = PATH_SEPARATOR + name + PATH_SEPARATOR + uniqueValue + PATH_SEPARATOR + path;
    }

    protected AbstractControllerRequest(HttpServletRequest request, AgentLogger logger) throws RestRequestException {
        this.logger = logger;
        this.requestPath = request.getRequestURI();
        parseRequest(request);
    }

    protected abstract void parseRequest(HttpServletRequest request) throws RestRequestException;

    public String getAttribute(String name) {
        return this.attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (value == null) {
            this.attributes.remove(name);
        } else {
            this.attributes.put(name, value);
        }
    }

    public void setEnabled(boolean enabled) {
        setAttribute(ENABLED, String.valueOf(enabled));
    }

    public void setKeyValueAttributes(String keyAttribute, String valueAttribute) {
        this.keyAttribute = keyAttribute;
        this.valueAttribute = valueAttribute;
    }

    public void addChild(String name, Map<String, String> childAttributes) {
        this.children.add(new RestXmlNode(name, childAttributes));
    }

    public List<RestXmlNode> getChildren() {
        return this.children;
    }

    public Map<String, String> getChildMap(String childName, RESTArgumentType type) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (RestXmlNode child : this.children) {
            if (child.getName().equals(childName)) {
                map.put(child.getAttributes().get(this.keyAttribute), child.getAttributes().get(this.valueAttribute));
            }
        }
        return map;
    }

    public void load(Document document) {
        Element root = document.getDocumentElement();
        readAttributes(root, this.attributes);
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Map<String, String> childAttributes = new LinkedHashMap<String, String>();
                readAttributes((Element) node, childAttributes);
                addChild(node.getNodeName(), childAttributes);
            }
        }
    }

    private static void readAttributes(Element element, Map<String, String> target) {
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Node attribute = map.item(i);
            target.put(attribute.getNodeName(), attribute.getNodeValue());
        }
    }

    public String toXmlString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(ROOT);
        appendAttributes(sb, this.attributes);
        sb.append('>');
        for (RestXmlNode child : this.children) {
            sb.append('<').append(child.getName());
            appendAttributes(sb, child.getAttributes());
            sb.append("/>");
        }
        sb.append("</").append(ROOT).append('>');
        return sb.toString();
    }

    private static void appendAttributes(StringBuilder sb, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
            }
        }
    }

    private static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public ControllerContext getControllerContext() {
        return null;
    }

    public ResponsePiggyBackObject getPiggyBackObject() {
        return null;
    }

    public String getSummary() {
        return getClass().getSimpleName() + " " + this.requestPath;
    }
}
