package com.fenvetra.ee.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectHashtableTest {

    @Test
    void entriesSurviveRehashingWithNegativeKeys() {
        ObjectHashtable table = new ObjectHashtable(2, 0.75f);
        for (int i = -50; i < 50; i++) {
            table.put(i, "v" + i);
        }
        assertEquals(100, table.size());
        for (int i = -50; i < 50; i++) {
            assertEquals("v" + i, table.get(i));
        }
        assertTrue(table.containsKey(-50));
        assertFalse(table.containsKey(50));
    }
}
