package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * The agent-side owner of a thread's {@link BootHotspotData}.
 */
public interface INonBootHotspotData {

    BootHotspotData getBootHotspotData();

    void updateHotspotStats();
}
