package com.fenvetra.ee.agent.commonservices;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClockServiceTest {

    @Test
    void skewBelowToleranceIsIgnoredAndLargerSkewShiftsTimes() {
        ClockService clock = new ClockService();
        clock.setSkew(400L);
        assertEquals(1000L, clock.toServerTime(1000L));
        assertFalse(clock.getClockSkew().active);

        clock.setSkew(-5000L);
        assertEquals(5000L, clock.adjust(10000L));
        assertFalse(clock.getSkew().ahead);
        assertEquals(5000L, clock.getSkew().offset);
        assertTrue(clock.getClockSkew().active);
    }
}
