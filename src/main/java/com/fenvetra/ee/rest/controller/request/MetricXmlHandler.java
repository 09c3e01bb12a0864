package com.fenvetra.ee.rest.controller.request;

import com.appdynamics.org.xml.sax.Attributes;
import com.appdynamics.org.xml.sax.helpers.DefaultHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricXmlHandler extends DefaultHandler {
    private final MetricConfigRequest request;
    private int depth;

    public MetricXmlHandler(MetricConfigRequest request) {
        this.request = request;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            values.put(attributes.getQName(i), attributes.getValue(i));
        }
        if (this.depth == 0) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                this.request.setAttribute(entry.getKey(), entry.getValue());
            }
        } else {
            this.request.addChild(qName, values);
        }
        this.depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        this.depth--;
    }
}
