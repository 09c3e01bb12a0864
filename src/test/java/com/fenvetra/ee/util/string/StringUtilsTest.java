package com.fenvetra.ee.util.string;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringUtilsTest {

    @Test
    void splitsOnEveryDelimiterCharacterAndSkipsEmptyTokens() {
        assertArrayEquals(new int[]{1, 22, 3}, StringUtils.splitToInts("1, 22;;3", ",;"));
        assertEquals(Arrays.asList("a", "b"), StringUtils.splitToList(" a |b||", "|"));
    }

    @Test
    void wildcardsAndCommasFollowTheirRules() {
        assertTrue(StringUtils.matches("com.acme.Service", "com.*.Serv?ce"));
        assertFalse(StringUtils.matches("com.acme.Service", "com.*.Other"));
        assertEquals("1,234,567", StringUtils.formatWithCommas(1234567L));
        assertEquals(7, StringUtils.getInt(" 7 ", -1));
        assertEquals(-1, StringUtils.getInt("x", -1));
    }

    @Test
    void splitterKeepsEmptyPartsAndHonoursTheLimit() {
        assertArrayEquals(new String[]{"a", "", "b,c"}, StringSplitter.split("a,,b,c", ",", 3));
        assertTrue(StringSplitter.toPattern(Arrays.asList("java.*", "sun.misc.Unsafe"), false)
                .matcher("java.util.List").matches());
    }
}
