/*
 * Collects per-call statistics in TopSummaryCollector objects keyed by the variableLabel argument.
 * recordCall looks up or creates the collector for that key, then dispatchCall writes the call's
 * fields into the collector's NodeHashTable store, switching from put to insert once the store
 * reaches reportThreshold entries. The callStats map is the only state shared between recording
 * and draining: drainStats hands the current map to the caller and swaps in an empty HashMap, so
 * calls recorded afterwards land in fresh collectors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

import com.fenvetra.ee.agent.util.BoundedMapCache;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.FixedSizeLimit;

public class CallStatsCollector implements CallStatsSink {
    /**
     * Ten literals decoded once at class load; indexes 2 to 9 are interleaved with the argument
     * values in the debug message, and indexes 0 and 1 are passed to the BoundedMapCache
     * constructor.
     */
    private static final String[] strings = {decode(decodeCharArray("")),
            decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray("")), decode(decodeCharArray("")),
            decode(decodeCharArray(""))};
    private static final Logger log = Logger.getLogger(decode(decodeCharArray("")));
    /**
     * Store size at which dispatchCall switches from put to insert.
     */
    private static final int reportThreshold = 100;
    /**
     * Created with a limit of 1000 and handed to the BoundedMapCache below, so the first callStats
     * map is built on this registry.
     */
    private final FixedSizeLimit<String, TopSummaryCollector> statsRegistry = new FixedSizeLimit<String, TopSummaryCollector>(1000);
    /**
     * Replaced by drainStats, which installs a plain HashMap that is built without statsRegistry.
     */
    private Map<String, TopSummaryCollector> callStats = new BoundedMapCache<String, TopSummaryCollector>(statsRegistry, EnumUtils.enumConstantCount(TransactionEntryPointType.class), strings[1], strings[0]);

    public void recordCall(String namespace, String variableLabel, String traceLabel, int aggregateFlag, int remoteFlag,
            int inTxClusterMax, int errorFlag, String errorMsg) {
        // FlowControl.flag is read before any work; a nonzero value flips
        // AFastMethodInterceptor.flowToggle after the call has been dispatched.
        int flag = FlowControl.flag;
        final NodeHashTable summaryStore = getOrCreateStats(variableLabel).getSummaryStore();
        dispatchCall(summaryStore, reportThreshold, namespace, variableLabel, traceLabel, aggregateFlag, remoteFlag,
                inTxClusterMax, errorFlag, errorMsg);
        if (flag != 0) {
            AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
        }
    }

    private void dispatchCall(NodeHashTable audit, int auditSummaryThreshold, String namespace, String variableLabel,
            String traceLabel, int aggregateFlag, int remoteFlag, int inTxClusterMax, int errorFlag, String errorMsg) {
        if (log.isDebugEnabled()) {
            log.debug(strings[4] + namespace + strings[7] + variableLabel + strings[2] + traceLabel + strings[8] + aggregateFlag +
                    strings[9] + remoteFlag + strings[3] + inTxClusterMax + strings[5] + errorFlag + strings[6] + errorMsg + "");
        }
        // With the threshold at 100, a store that already holds 100 entries takes insert; when
        // FlowControl.flag is 0 the method then returns, otherwise it also falls through to put.
        if (audit.size() >= auditSummaryThreshold) {
            audit.insert(namespace, errorMsg, traceLabel, variableLabel, aggregateFlag, remoteFlag, inTxClusterMax, errorFlag);
            if (FlowControl.flag == 0) {
                return;
            }
        }
        audit.put(namespace, errorMsg, traceLabel, variableLabel, aggregateFlag, remoteFlag, inTxClusterMax, errorFlag);
    }

    /**
     * Missing keys get a new empty collector, which is stored before it is returned, so later
     * calls with the same key reuse it.
     */
    private TopSummaryCollector getOrCreateStats(String device) {
        TopSummaryCollector stats = callStats.get(device);
        if (null == stats) {
            stats = new TopSummaryCollector();
            callStats.put(device, stats);
        }
        return stats;
    }

    /**
     * The returned map is the one recording has filled so far; the caller owns it after the swap.
     */
    public Map<String, TopSummaryCollector> drainStats() {
        Map<String, TopSummaryCollector> curStats = callStats;
        callStats = new HashMap<String, TopSummaryCollector>();
        return curStats;
    }

    // First stage of the literal decoding: masks the first character of very short strings.
    private static char[] decodeCharArray(String in) {
        char[] c = in.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x3c;
        }
        return c;
    }

    // Second stage of the literal decoding: XORs each character with a five-step key.
    private static String decode(char[] in) {
        int len = in.length;
        char[] buf = in;
        // The key repeats every five characters, so index 7 uses the same key as index 2, which is
        // 114.
        for (int i = 0; (len = len) > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 60;
                    break;
            }
            buf[i] = (char) (buf[i] ^ key);
        }
        return new String(buf).intern();
    }
}
