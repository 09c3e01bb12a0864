/*
 * Implements the HOTSPOT snapshot policy. It accepts configuration without storing any of it, and
 * it answers every snapshot request with settings whose flag is true and whose name is one fixed
 * string. No state changes after class load, so one instance can serve every caller.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class HotSpotSnapshotProvider implements SnapshotPolicyHandler
{
    @Override
    public SnapshotPolicy getSnapshotPolicy()
    {
        return SnapshotPolicy.HOTSPOT;
    }

    /**
     * This handler keeps no configurable state, so there is nothing to apply.
     */
    @Override
    public void applyConfiguration(BTConfigurations btConfig) {
    }

    @Override
    public SnapshotSettings createSnapshot(ExitCallContext exitCallContext, long startTime)
    {
        // Neither the exit call context nor the start time affects the result; each call builds a
        // new settings object with the same values.
        return new SnapshotSettings(true, snapshotName);

    }

    /**
     * Computed once when the class is initialised and shared by every instance.
     */
    private static final String snapshotName = decode("".toCharArray());

    private static String decode(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 31; break;
                case 1: key = 98; break;
                case 2: key = 9; break;
                case 3: key = 102; break;
                default: key = 79; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
