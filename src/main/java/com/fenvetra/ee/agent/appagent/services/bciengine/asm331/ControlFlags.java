package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

/**
 * Switch of the legacy engine's class definition cache: when active, lookups take the single-pass paths
 * (a loaded definition is not returned from the cache, and bootstrap lookups follow the loader lookups).
 * Off by default.
 */
public final class ControlFlags {

    public static volatile boolean active = Boolean.getBoolean("fenvetra.bci.legacy.singlepass");

    /** Second switch of the legacy transformer's loops; off by default. */
    public static volatile boolean flag;

    private ControlFlags() {
    }
}
