package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class NumericAdjustersTest {

    @Test
    void adjustmentWithinTheLimitGivesTheNewValue() {
        UpdateResult result = new UpdateResult();
        assertEquals(Integer.valueOf(15), IntegerAdjuster.add(10, 5, 20, result));
        assertEquals(Long.valueOf(5L), LongAdjuster.subtract(10L, 5L, 0L, result));
    }

    @Test
    void adjustmentPastTheLimitFailsAndKeepsTheValue() {
        UpdateResult result = new UpdateResult();
        result.setSuccess(true);
        assertNull(IntegerAdjuster.add(18, 5, 20, result));
        assertFalse(result.isSuccess());
        UpdateResult below = new UpdateResult();
        assertNull(ShortAdjuster.subtract((short) 1, (short) 5, (short) 0, below));
        assertFalse(below.isSuccess());
    }

    @Test
    void onlyBoxedShortIntegerAndLongAttributesCanBeAdjusted() {
        assertSame(BoxedPrimitiveType.LONG, BoxedTypeResolver.fromClassName(Long.class.getCanonicalName()));
        assertNull(BoxedTypeResolver.fromClassName(Double.class.getCanonicalName()));
    }
}
