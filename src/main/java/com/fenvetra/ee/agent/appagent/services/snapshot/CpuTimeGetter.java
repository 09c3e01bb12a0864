/*
 * Answers the current-thread CPU time query with a reading from the ClockProvider time source,
 * returning 0 when there is no source or when reading it throws, in which case the error is
 * logged.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootThreadCPUGetter;
import com.fenvetra.ee.agent.util.ClockProvider;
import com.fenvetra.ee.util.spi.TimeSource;

class CpuTimeGetter implements
		INonBootThreadCPUGetter {

	TimeSource timeSource = ClockProvider.get();

	public long getCPUTimeForCurrentThread() {
		try {
			return timeSource != null ? timeSource.getTime() : 0L;
		} catch (Throwable t) {
			HotspotSnapshotController.getLogger().error(t.toString(), t);
			return 0L;
		}
	}
}
