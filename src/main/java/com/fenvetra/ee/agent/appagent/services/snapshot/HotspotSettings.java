package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * When the hotspot method registrar sends its updates: after an interval or once enough hotspots were seen.
 */
final class HotspotSettings {

    static volatile long flushIntervalMs = 60000L;

    static volatile int flushThreshold = 50;

    static boolean singlePass;

    private HotspotSettings() {
    }
}
