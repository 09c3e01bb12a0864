package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MBeanManagerTest {

    @Test
    void eldestKeyIsTheLeastRecentlyUsedOne() {
        MBeanManager<String, Object> keys = new MBeanManager<String, Object>();
        Object value = new Object();
        keys.put("a", value);
        keys.put("b", value);
        keys.put("a", value);
        keys.setLocked(true);
        try {
            keys.put("c", value);
            assertEquals("b", keys.pollEldestKey());
        } finally {
            keys.unlock();
        }
        assertEquals(2, keys.size());
        assertEquals("a", keys.pollEldestKey());
        assertEquals("c", keys.pollEldestKey());
        assertNull(keys.pollEldestKey());
    }
}
