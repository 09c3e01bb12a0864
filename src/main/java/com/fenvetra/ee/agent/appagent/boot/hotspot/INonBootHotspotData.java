package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * The agent-side owner of a thread's {@link BootHotspotData}.
 */
public interface INonBootHotspotData {

    BootHotspotData getBootHotspotData();

    void updateHotspotStats();

    /**
     * Starts recording the hotspots of a business transaction on the current thread.
     */
    void startTransaction(long btId, String txnName, long txnStartTime, boolean tolerateStackCorruption,
                          boolean captureCaller, boolean captureArgs, boolean keepCpuTime);
}
