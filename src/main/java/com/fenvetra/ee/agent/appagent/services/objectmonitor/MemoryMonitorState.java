package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * What the object monitor currently watches: memory, collections, instance counts. The detailed and trace settings
 * have no reader in the agent, so they are not kept.
 */
public final class MemoryMonitorState {

    private static volatile boolean enabled = true;
    private static volatile boolean memoryEnabled;
    private static volatile boolean collectionsEnabled;
    private static volatile boolean instanceCountEnabled;
    private static volatile boolean restartNeeded;

    private MemoryMonitorState() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling the monitor while collections are watched makes a restart of the collection watch needed on enable.
     */
    public static void setEnabled(boolean value) {
        if (!value && collectionsEnabled) {
            restartNeeded = true;
        }
        enabled = value;
    }

    public static boolean isActive() {
        return enabled && (memoryEnabled || collectionsEnabled || instanceCountEnabled);
    }

    public static boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    public static void setMemoryEnabled(boolean value) {
        memoryEnabled = value;
    }

    public static boolean isCollectionsEnabled() {
        return collectionsEnabled;
    }

    public static void setCollectionsEnabled(boolean value) {
        collectionsEnabled = value;
    }

    public static boolean isInstanceCountEnabled() {
        return instanceCountEnabled;
    }

    public static void setInstanceCountEnabled(boolean value) {
        instanceCountEnabled = value;
    }

    public static void setDetailedEnabled(boolean value) {
    }

    public static void setTraceEnabled(boolean value) {
    }

    /**
     * True once after the collection watch was interrupted while enabled.
     */
    public static boolean isRestartNeeded() {
        boolean needed = restartNeeded && collectionsEnabled;
        restartNeeded = false;
        return needed;
    }
}
