package com.fenvetra.matchrule;

public final class MetricNamespace {
    public static final MetricNamespace DEFAULT = new MetricNamespace("");
    public static final String HOTSPOT_CALL_COUNT = "Hotspot Calls";
    public static final String HOTSPOT_SNAP_COUNT = "Hotspot Snapshots";
    public static final String HOTSPOT_SNAP_SENT_COUNT = "Hotspot Snapshots Sent";
    public static final String HOTSPOT_SNAP_DROP_COUNT = "Hotspot Snapshots Dropped";

    private final String root;

    private MetricNamespace(String root) {
        this.root = root;
    }

    public String getRoot() {
        return this.root;
    }
}
