package com.fenvetra.ee.agent.appagent.boot.hotspot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BootHotspotDataTest {

    @Test
    void nestedCallsAreRecordedWithTheirTimesRelativeToTheTransactionStart() {
        BootHotspotData data = new BootHotspotData(null, 1);
        data.txnStartTime = 1000;
        BootHotspotData.setCurrentTime(1010);
        data.methodStart(7);
        BootHotspotData.setCurrentTime(1020);
        data.methodStart(8);
        BootHotspotData.setCurrentTime(1030);
        data.methodEnd(8);
        BootHotspotData.setCurrentTime(1045);
        data.methodEnd(7);

        assertFalse(data.isCorrupted());
        assertEquals(0, data.getStackPtr());
        assertEquals(2, data.getCallCount());
        int[] runData = new int[data.size()];
        System.arraycopy(data.getRunData(), 0, runData, 0, data.size());
        assertArrayEquals(new int[] {-7, 10, 45, -8, 20, 30}, runData);
    }

    @Test
    void anEndThatDoesNotCloseTheInnermostCallCorruptsTheRecordUnlessTolerated() {
        BootHotspotData strict = new BootHotspotData(null, 4);
        strict.methodStart(1);
        strict.methodEnd(2);
        assertTrue(strict.isCorrupted());

        BootHotspotData tolerant = new BootHotspotData(null, 4);
        tolerant.setTolerateStackCorruption(true);
        tolerant.methodStart(1);
        tolerant.methodEnd(2);
        assertFalse(tolerant.isCorrupted());
        tolerant.methodEnd(1);
        assertEquals(0, tolerant.getStackPtr());
    }
}
