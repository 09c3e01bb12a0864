/*
 * Scheduled task that logs two blocks per run: first the cumulative totals from a fresh snapshot,
 * then the change since the previous run. Each block follows three header lines taken from strings
 * unmasked at class load.
 */
package com.appdynamics.ee.agent.proxy;

import java.util.Map;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class ProxyHealthReporter implements JavaSpecificHook
{
    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    @Override
    public void run()
    {
        // takeSnapshot has to run first because diffSnapshot stores whatever map it is given. If
        // the snapshot is null, both reports come out empty, since diffSnapshot also returns null.
        final Map localSnap = ProxyHealthMonitor.takeSnapshot();
        final StringBuilder thisResult = ProxyHealthMonitor.formatReport(localSnap);
        ProxyHealthMonitor.LOGGER.info(messages[1]);
        ProxyHealthMonitor.LOGGER.info(messages[2]);
        ProxyHealthMonitor.LOGGER.info(messages[1]);
        ProxyHealthMonitor.LOGGER.info(thisResult);
        // Diffing after the totals are formatted keeps the cumulative block ahead of the interval
        // block in the log.
        final Map<Integer, MetricTotals> deltaCounts = ProxyHealthMonitor.diffSnapshot(localSnap);
        final StringBuilder lastResult = ProxyHealthMonitor.formatReport(deltaCounts);

        ProxyHealthMonitor.LOGGER.info(messages[3]);
        ProxyHealthMonitor.LOGGER.info(messages[0]);
        ProxyHealthMonitor.LOGGER.info(messages[3]);
        ProxyHealthMonitor.LOGGER.info(lastResult);
    }

    // Decodes a string masked with a repeating five-value XOR key.
    private static String decode(String masked)
    {
        // Same scheme as the other decoders, but with its own five keys.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
