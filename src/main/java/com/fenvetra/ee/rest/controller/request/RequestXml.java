package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.RestXmlNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RequestXml {
    private final String root;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final StringBuilder body = new StringBuilder();

    RequestXml(String root) {
        this.root = root;
    }

    RequestXml attribute(String name, Object value) {
        if (value != null) {
            this.attributes.put(name, String.valueOf(value));
        }
        return this;
    }

    RequestXml child(String name, Map<String, ?> childAttributes) {
        this.body.append('<').append(name);
        for (Map.Entry<String, ?> entry : childAttributes.entrySet()) {
            if (entry.getValue() != null) {
                this.body.append(' ').append(entry.getKey()).append("=\"").append(escape(String.valueOf(entry.getValue()))).append('"');
            }
        }
        this.body.append("/>");
        return this;
    }

    RequestXml child(String name, String attribute, Object value) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(attribute, value);
        return child(name, map);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(this.root);
        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            sb.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
        }
        sb.append('>').append(this.body).append("</").append(this.root).append('>');
        return sb.toString();
    }

    static String escape(String value) {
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

    static Map<String, String> parseAttributes(String xml) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (xml == null) {
            return result;
        }
        int start = xml.indexOf('<');
        while (start >= 0 && start + 1 < xml.length() && (xml.charAt(start + 1) == '?' || xml.charAt(start + 1) == '!')) {
            start = xml.indexOf('<', start + 1);
        }
        if (start < 0) {
            return result;
        }
        int end = xml.indexOf('>', start);
        if (end < 0) {
            return result;
        }
        String tag = xml.substring(start + 1, end);
        int i = 0;
        while (i < tag.length() && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '/') {
            i++;
        }
        while (i < tag.length()) {
            int eq = tag.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = tag.substring(i, eq).trim();
            int q1 = tag.indexOf('"', eq);
            int q2 = q1 < 0 ? -1 : tag.indexOf('"', q1 + 1);
            if (q2 < 0) {
                break;
            }
            result.put(name, unescape(tag.substring(q1 + 1, q2)));
            i = q2 + 1;
        }
        return result;
    }

    static List<RestXmlNode> parseChildren(String xml) {
        List<RestXmlNode> children = new ArrayList<RestXmlNode>();
        if (xml == null) {
            return children;
        }
        int rootStart = xml.indexOf('<');
        while (rootStart >= 0 && rootStart + 1 < xml.length() && (xml.charAt(rootStart + 1) == '?' || xml.charAt(rootStart + 1) == '!')) {
            rootStart = xml.indexOf('<', rootStart + 1);
        }
        int position = rootStart < 0 ? -1 : xml.indexOf('>', rootStart);
        while (position >= 0) {
            int start = xml.indexOf('<', position);
            if (start < 0 || start + 1 >= xml.length() || xml.charAt(start + 1) == '/') {
                break;
            }
            int end = xml.indexOf('>', start);
            if (end < 0) {
                break;
            }
            String tag = xml.substring(start, end + 1);
            int nameEnd = 1;
            while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd)) && tag.charAt(nameEnd) != '/'
                    && tag.charAt(nameEnd) != '>') {
                nameEnd++;
            }
            children.add(new RestXmlNode(tag.substring(1, nameEnd), parseAttributes(tag)));
            position = end + 1;
        }
        return children;
    }

    private static String unescape(String value) {
        return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
