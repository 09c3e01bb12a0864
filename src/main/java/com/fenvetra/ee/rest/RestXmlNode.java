package com.fenvetra.ee.rest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestXmlNode {
    private final String name;
    private final Map<String, String> attributes;

    public RestXmlNode(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = attributes == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(attributes);
    }

    public String getName() {
        return this.name;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(this.attributes);
    }

    @Override
    public String toString() {
        return this.name + this.attributes;
    }
}
