/*
 * Shared settings for log monitoring: two string keys computed when the interface is initialized,
 * plus a no-id sentinel, a timeout and a poll interval.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface LogMonitorConstants {

    /**
     * Computed once by initLogDirKey when the interface is initialized.
     */
    static final String LOG_DIR_KEY = initLogDirKey();

    /**
     * XORs each character with a key chosen by its index modulo 5. Private static methods in an
     * interface need Java 9 or later.
     */
    private static String initLogDirKey() {
        char[] encrypted = "".toCharArray();
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int key = 0;
            switch (i % 5) {
            case 0:
                key = 0x11;
                break;
            case 1:
                key = 0x37;
                break;
            case 2:
                key = 0x4a;
                break;
            case 3:
                key = 0x53;
                break;
            case 4:
                key = 0x06;
                break;
            }
            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    /**
     * Built by the same key cycle as LOG_DIR_KEY, from its own literal.
     */
    static final String LOG_FILE_KEY = initLogFileKey();

    private static String initLogFileKey() {
        char[] encrypted = "".toCharArray();
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int key = 0;
            switch (i % 5) {
            case 0:
                key = 0x11;
                break;
            case 1:
                key = 0x37;
                break;
            case 2:
                key = 0x4a;
                break;
            case 3:
                key = 0x53;
                break;
            case 4:
                key = 0x06;
                break;
            }
            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    /**
     * The same -1 value that LogOperationTask checks before it records an operation status.
     */
    int NO_ID = -1;

    /**
     * One minute, in seconds.
     */
    static final int DEFAULT_TIMEOUT_SECONDS = 1 * 60;

    /**
     * One second, in milliseconds.
     */
    static final int POLL_INTERVAL_MS = 1 * 1000;

}
