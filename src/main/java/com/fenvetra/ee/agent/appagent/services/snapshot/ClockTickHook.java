/*
 * A scheduled task that stamps HotspotClock with the wall-clock time and copies that value into
 * BootHotspotData.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Class to setting the hotspot clock tick.
 *
 */
final class ClockTickHook implements JavaSpecificHook {

    public void run() {
        // Setting first means currentTick returns the time just written.
        HotspotClock.setLastTick(System.currentTimeMillis());
        BootHotspotData.setCurrentTime(HotspotClock.currentTick());
    }

}
