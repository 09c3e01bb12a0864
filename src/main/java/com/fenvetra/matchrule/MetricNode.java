package com.fenvetra.matchrule;

import java.util.ArrayList;
import java.util.List;

public class MetricNode {
    static final String SEPARATOR = "|";
    static final String VALUE_SEPARATOR = ":";

    private final List<String> segments = new ArrayList<String>();

    public MetricNode(MetricNamespace namespace) {
        addSegment(namespace.getRoot());
    }

    public MetricNode(MetricNodeType type) {
    }

    public MetricNode(String root) {
        addSegment(root);
    }

    protected MetricNode(List<String> segments) {
        this.segments.addAll(segments);
    }

    public MetricNode addSegment(String segment) {
        if (segment != null && segment.length() > 0) {
            this.segments.add(segment);
        }
        return this;
    }

    public MetricNode append(String segment) {
        return addSegment(segment);
    }

    public MetricNode addLabel(String label) {
        return addSegment(label);
    }

    public MetricNode addProperty(String name, String value) {
        if (value == null) {
            return addSegment(name);
        }
        return addSegment(name + VALUE_SEPARATOR + value);
    }

    public MetricNode add(String name, String value) {
        return addProperty(name, value);
    }

    public MetricNode addKeyValue(String key, String value) {
        return addProperty(key, value);
    }

    public MetricNode copy() {
        return new MetricNode(this.segments);
    }

    public String getPath() {
        StringBuilder sb = new StringBuilder();
        for (String segment : this.segments) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(segment);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
