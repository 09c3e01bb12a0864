/*
 * Holds snapshot collection settings: an enabled flag, a value string, and an optional
 * SnapshotPolicy, TriggerState and tag. Each constructor fills a different subset and leaves the
 * rest null or false. Several accessors are alternate names for the same fields: shouldCollect for
 * enabled, getTriggerInfo for value, getCollectionOptions for tag. getPolicyDetails reads through
 * to the TriggerState's description. A shared defaults instance, built with the no-argument
 * constructor, is disabled and has every field null.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

public class SnapshotSettings
{
    private boolean enabled;
    private String value;
    private SnapshotPolicy policy;
    /**
     * There is no setter, so only constructors set it; the constructors without a TriggerState
     * parameter leave it null.
     */
    private TriggerState state;
    private String tag;
    /**
     * Assigned in the static block to a disabled instance; it is public and non-final, so any
     * caller can replace it.
     */
    public static SnapshotSettings defaults;
    public static boolean debugEnabled;
    public static boolean infoPointTrackingEnabled;

    public SnapshotSettings() {
    }
    
    public SnapshotSettings(final boolean enabled, final String value) {
        this.enabled = enabled;
        this.value = value;
    }
    
    public SnapshotSettings(final boolean enabled, final String value, final String tag) {
        this.enabled = enabled;
        this.value = value;
        this.tag = tag;
    }
    
    public SnapshotSettings(final boolean enabled, final String value, final TriggerState state) {
        this.enabled = enabled;
        this.value = value;
        this.state = state;
    }
    
    /**
     * Only constructor that sets policy; the others leave it null until setPolicy is called.
     */
    public SnapshotSettings(final boolean enabled, final String value, final SnapshotPolicy policy, final TriggerState state, final String tag) {
        this.enabled = enabled;
        this.value = value;
        this.policy = policy;
        this.state = state;
        this.tag = tag;
    }
    
    public boolean getEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setValue(final String value) {
        this.value = value;
    }
    
    public TriggerState getState() {
        return this.state;
    }
    
    public SnapshotPolicy getPolicy() {
        return this.policy;
    }
    
    public void setPolicy(final SnapshotPolicy policy) {
        this.policy = policy;
    }
    
    public String getTag() {
        return this.tag;
    }

    public boolean shouldCollect() {
        return this.enabled;
    }

    public String getTriggerInfo() {
        return this.value;
    }

    /**
     * Returns null when no TriggerState was supplied, instead of throwing.
     */
    public String getPolicyDetails() {
        return this.state != null ? this.state.getDescription() : null;
    }

    public String getCollectionOptions() {
        return this.tag;
    }
    
    /**
     * Only value appears in the enabled form; the disabled form ignores every field.
     */
    @Override
    public String toString() {
        if (this.enabled) {
            return SnapshotSettings.strings[1] + this.value;
        }
        return SnapshotSettings.strings[0];
    }
    
    private static final String[] strings;
    
    static {
        final char[] first = "".toCharArray();
        for (int length = first.length, i = 0; i < length; ++i) {
            first[i] ^= ((i % 5 == 0) ? 'L' : ((i % 5 == 1) ? 'l' : ((i % 5 == 2) ? 'D' : ((i % 5 == 3) ? '_' : '@'))));
        }
        final char[] second = "".toCharArray();
        for (int length = second.length, j = 0; j < length; ++j) {
            second[j] ^= ((j % 5 == 0) ? 'L' : ((j % 5 == 1) ? 'l' : ((j % 5 == 2) ? 'D' : ((j % 5 == 3) ? '_' : '@'))));
        }
        // defaults is created after strings is assigned, so toString on it works as soon as class
        // initialisation ends.
        strings = new String[] { new String(first).intern(), new String(second).intern() };
        SnapshotSettings.defaults = new SnapshotSettings();
    }
}
