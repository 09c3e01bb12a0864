/*
 * A periodic task that reports JdbcProviderDetector's hit and fallback counters. When both are
 * nonzero, it writes one info line through the detector's logger and resets both to zero.
 * Otherwise the counters are left to keep accumulating until a later run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

final class JdbcStatsLogger implements JavaSpecificHook
{
    /**
     * Message fragments built once in the static block; element 1 goes before the hit count and
     * element 0 between the two counts.
     */
    private static final String[] strings;

    static {
        // Each constant is XOR-decoded with a five-value rolling key.
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        // The key depends only on the index through i % 5, cycling 54, 112, 120, 36 and 79; for
        // example, index 4 uses 79.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[1] = new String(chars).intern();
        // Assigned only after both elements are built, so run never sees a partly filled array.
        strings = decoded;
    }

    public void run() {
        // If either counter is zero nothing is logged or reset; for example, 5 hits with 0
        // fallbacks carry over unchanged to the next run.
        if (JdbcProviderDetector.getHitCount() == 0 || JdbcProviderDetector.getFallbackCount() == 0) {
            return;
        }
        JdbcProviderDetector.getLog().info(JdbcStatsLogger.strings[1] + JdbcProviderDetector.getHitCount() + JdbcStatsLogger.strings[0] + JdbcProviderDetector.getFallbackCount() + "");
        // Both counters are reset only after the log line is written, so the next report counts
        // only later resolveUrl calls.
        JdbcProviderDetector.setHitCount(0);
        JdbcProviderDetector.setFallbackCount(0);
    }
}
