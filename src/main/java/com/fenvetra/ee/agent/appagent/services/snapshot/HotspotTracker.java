/*
 * Records one transaction's hotspot (method) calls by wrapping a BootHotspotData buffer, and acts
 * as that buffer's non-boot callback through INonBootHotspotData. startTransaction resets the
 * buffer and picks the time base. While CPU collection is off, exit calls are tagged with the
 * offset of the latest hotspot record. endTransaction reports the call count and resets again. The
 * buffer holds three ints per hotspot: the negated hotspot id, a start time and an end time, and
 * createCallGraph and updateHotspotStats both walk it in steps of three. The time source is
 * static, so every tracker shares it, and it is created on the first CPU-timed transaction.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ResolvedCallFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.util.ClockProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.TimeSource;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Used to track a call graph
 */
public class HotspotTracker implements INonBootHotspotData {
    private final static Logger logger = Logger.getLogger(decodeString(toObfuscatedChars("")));

    /**
     * Message fragments for the exception and log texts below, built once at class load through
     * decodeString; each index is read at a fixed call site.
     */
    private final static String[] encodedStrings = new String[] 
        { decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),
     decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")), decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars("")),  decodeString(toObfuscatedChars(""))
    };
    /**
     * Shared by all trackers; createCallGraph always calls it with null as the third argument.
     */
    private static final ResolvedCallFactory callFactory =
        new ResolvedCallFactory();

    private boolean captureCaller;
    private boolean captureArgs;
    /**
     * Cached log level, refreshed by startTransaction, so createCallGraph uses the level read when
     * the transaction began.
     */
    private boolean traceEnabled = logger.isTraceEnabled();

    private final BootHotspotData hotspotData;
    /**
     * Static and set at most once by initTimeSource; if ClockProvider yields null, CPU-timed
     * transactions start at 0.
     */
    private static TimeSource timeSource;

    public HotspotTracker(int initialStackSize) {
        // Sizes of Short.MAX_VALUE (32767) or more are rejected, and 32766 is the largest
        // accepted; hotspot offsets handed to exit calls below are narrowed to short.
        if (initialStackSize >= Short.MAX_VALUE) {
            throw new IllegalArgumentException(encodedStrings[0] + initialStackSize +
                     encodedStrings[1] + Short.MAX_VALUE + encodedStrings[2]);
        }

        hotspotData = new BootHotspotData(this, initialStackSize);
    }

    public void startTransaction(long btId, String txnName, long txnStartTime, boolean tolerateStackCorruption, boolean captureCaller,
                                 boolean captureArgs, boolean keepCpuTime) {
        // Clears the buffer and both capture flags before the new flags are stored, so nothing
        // carries over from the previous transaction on this tracker.
        resetState();

        this.captureCaller = captureCaller;
        this.captureArgs = captureArgs;

        // Use wall clock by default
        if (keepCpuTime) {
            // initTimeSource checks for null again, so a repeated call leaves an existing source
            // in place.
            if (timeSource == null) {
                initTimeSource();
            }

            hotspotData.setCollectCPU(true);
            // In CPU mode the start comes from the shared source, or 0 if there is none;
            // createCallGraph divides these times by 1,000,000, treating them as nanoseconds.
            hotspotData.txnStartTime = (timeSource != null) ? timeSource.getTime() : 0;

            // When the controller's deferredSnapshot flag is set, the caller's txnStartTime
            // replaces the source reading even in CPU mode.
            if (HotspotSnapshotController.deferredSnapshot) {
                hotspotData.txnStartTime = txnStartTime;
            }
        } else {
            hotspotData.txnStartTime = txnStartTime;
        }

        // Seeding mostRecentTime with the start makes the debug duration in createCallGraph zero
        // until the buffer moves it forward.
        hotspotData.mostRecentTime = hotspotData.txnStartTime;
        hotspotData.setTxnName(txnName);
        hotspotData.setBTid(btId);
        hotspotData.setTolerateStackCorruption(tolerateStackCorruption);

        traceEnabled = logger.isTraceEnabled();
    }

    /**
     * Static and unsynchronized; the null check inside means only the first successful lookup is
     * kept.
     */
    private static void initTimeSource() {
        if (timeSource == null) {
            timeSource = ClockProvider.getTimeSource();
        }
    }

    private void resetState() {
        hotspotData.resetData();

        captureCaller = false;
        captureArgs = false;
    }

    public int endTransaction() {
        // Read before resetState clears the buffer; this count is what the caller receives.
        int rc = hotspotData.getCallCount();

        // More than 100000 calls disables snapshots for this business transaction id and name:
        // 100000 leaves them on, 100001 turns them off.
        if (rc > 100000) {
            SnapshotManager2 manager = TransactionMonitorService.getTransactionMonitor().getController().getSnapshotManager();

            manager.disableSnapshots(hotspotData.getBtId(), hotspotData.getTxnName());
        }

        resetState();

        return rc;
    }

    /**
     * Return 'true' if the hotspot data of this tracker has been initialized
     *
     * @return 'true' if the hotspot data of this tracker has been initialized
     */
    public boolean isInitialized() {
        return hotspotData.isInitialized();
    }

    /**
     * If the last call was an exit call, this method will return true.
     *
     * @return true if the last call was an exit call, false otherwise.
     */
    public boolean isLastHotspotAnExitPoint() {
        return hotspotData.isLastHotspotAnExitPoint();
    }

    /**
     * Sets the pointer to the hotspot in the passed in <code>exitCallContext</code>.
     * This is done only if CPU measurement is turned off.
     *
     * @param exitCallContext a not null instance of ExitCallContext
     */
    public void recordExit(ExitCallContext exitCallContext) {
        if (!hotspotData.collectCPU) {
            // dataPtr advances three ints per hotspot, so dataPtr - 3 is the int offset of the
            // latest record: with two records dataPtr is 6 and the offset is 3. The offset is
            // taken before markExit flags that record.
            exitCallContext.setHotspotIndex((short) (hotspotData.dataPtr - 3));
            markExit();
        }
    }

    /**
     * Sets the pointer to the hotspot in the passed in <code>latestCallState</code>.
     * This is done only if CPU measurement is turned off.
     *
     * @param latestCallState a not null instance of ExitCall
     * @param activeCallState a not null instance of ExitCall
     */
    public void recordExitCall(
        SnapshotExitCall latestCallState, SnapshotExitCall activeCallState
            ) {
        if (!hotspotData.collectCPU) {
            // The offset goes into latestCallState, while the time taken and the error details
            // come from activeCallState.
            latestCallState.addHotspotIndex((short) (hotspotData.dataPtr - 3),
                activeCallState.getTimeTakenInMillis(),
                activeCallState.getErrorDetails());
            markExit();
        }
    }

    /**
     * Sets the pointer to the hotspot in the passed in <code>callState</code>.
     * This is done only if CPU measurement is turned off.
     *
     * @param callState a not null instance of ExitCall
     */
    public void recordExitCall(SnapshotExitCall callState) {
        if (!hotspotData.collectCPU) {
            // Single-call form: the call state supplies its own time taken and error details
            // alongside the offset.
            callState.addHotspotIndex((short) (hotspotData.dataPtr - 3),
                callState.getTimeTakenInMillis(), callState.getErrorDetails());
            markExit();
        }
    }

    /**
     * Mark the last hotspot we register as an exit hotspot.
     */
    private void markExit() {
        hotspotData.markStackPointerAsExit();
    }

    /**
     * Same as recordExit; adds nothing to it.
     */
    public void recordExitCall(ExitCallContext exitCallContext) {
        recordExit(exitCallContext);
    }

    /**
     * Same as the two-argument recordExitCall.
     */
    public void recordExitCalls(SnapshotExitCall latestCallState, SnapshotExitCall activeCallState) {
        recordExitCall(latestCallState, activeCallState);
    }

    public HotspotCallGraph buildCallGraph(SnapshotIndex index, SnapshotExitCall[] exitCallSet) {
        return createCallGraph(index, exitCallSet);
    }

    public int getCount() {
        return getCallCount();
    }

    public boolean isTracking() {
        return hotspotData.isInitialized();
    }

    public boolean isReady() {
        // True only when the buffer has been initialized and is not flagged corrupted.
        return hotspotData.isInitialized() && !hotspotData.isCorrupted();
    }

    public boolean shouldProceed() {
        // Further recording is allowed only while the buffer is not corrupted and the stack depth
        // is below BootHotspotData.maxDepth.
        return !hotspotData.isCorrupted() && hotspotData.getStackPtr() < BootHotspotData.maxDepth;
    }

    public int getSnapshotIndex() {
        // Number of complete records: dataPtr 9 gives 3.
        return hotspotData.getDataPtr() / 3;
    }

    public int size() {
        return hotspotData.size();
    }

    @Override
    public String toString() {
        return encodedStrings[12] + hotspotData.toString();
    }

    /**
     * Create a model of this call graph
     *
     * @param index       interface for lookups
     * @param exitCallSet the exit calls for this graph
     * @return the generated call graph
     */
    public HotspotCallGraph createCallGraph(SnapshotIndex index, SnapshotExitCall[] exitCallSet) {
        boolean bad = HotspotSnapshotController.deferredSnapshot;

        HotspotEntry hotspotEntry = null;
        // One slot per three-int record; all three arrays share this size.
        int dataSize = hotspotData.getDataPtr() / 3;

        int[] hotspotIds = new int[dataSize];
        int[] startTimes = new int[dataSize];
        int[] endTimes = new int[dataSize];

        int[] dataSnap = hotspotData.getRunData();
        int nextPtr = 0;

        // Unpacks the interleaved triples (id, start, end) into parallel arrays; nextPtr ends at
        // dataSize * 3.
        for (int i = 0; i < dataSize; i++) {
            hotspotIds[i] = dataSnap[nextPtr++];
            startTimes[i] = dataSnap[nextPtr++];
            endTimes[i] = dataSnap[nextPtr++];

            if (hotspotData.collectCPU) {
                // While we store nano time, we always return milliseconds
                startTimes[i] = startTimes[i] / 1000000;
                // Integer division truncates: 5,999,999 ns becomes 5 ms.
                endTimes[i] = endTimes[i] / 1000000;
            }

            if (bad) {
                break;
            }
        }

        // Note that the stored hotspot ids are negative numbers
        HotspotCallGraph callGraph =
            new HotspotCallGraph(hotspotIds, startTimes, endTimes, dataSize, exitCallSet);

        // Second pass resolves each stored id through the index; an id with no index entry makes
        // the whole method return null after a warning.
        for (int j = 0; j < dataSize; j++) {
            // Make it positive again
            int hotspotId = ~hotspotIds[j] + 1;

            HotspotEntry entry = index.findEntry(hotspotId);

            if (entry != null) {
                // The ResolvedCall uses the capture flags set by startTransaction.
                ResolvedCall resolvedCall =
                    callFactory.create(entry.className,
                        entry.methodName, null, captureCaller,
                        captureArgs);
                // Registered under the stored negative id, not under the positive one used for the
                // lookup.
                callGraph.addTransformationIdInfo(hotspotIds[j],
                    entry.className,
                    entry.methodName,
                    resolvedCall);

                // Remember the first hotspot of the graph
                if (j == 0) {
                    // The first record's entry is kept for the trace message after the loop.
                    hotspotEntry = entry;
                    if (traceEnabled) {
                        logger.trace(encodedStrings[10] + entry.className +
                             "" + entry.methodName);
                    }
                }

                if (!bad) {
                    continue;
                }
            }

            logger.warn(encodedStrings[7] + hotspotId +
                 encodedStrings[6] + hotspotIds[j] +
                 encodedStrings[8] + index.toString());

            return null;
        }

        if (traceEnabled & (hotspotEntry != null)) {
            logger.trace(encodedStrings[11] + hotspotEntry.className +
                 "" + hotspotEntry.methodName);
        }

        if (logger.isDebugEnabled()) {
            // Elapsed time from nanoseconds to milliseconds: a span of 250,000,000 gives 250.
            int duration =
                (int) ((hotspotData.mostRecentTime -
                hotspotData.txnStartTime)
                / 1000 / 1000);
            logger.debug(encodedStrings[9] + Integer.toString(duration));
        }

        // All transformation resolution was successful..
        if (AFastMethodInterceptor.crossActivated) {
            HotspotSnapshotController.deferredSnapshot = !bad;
        }


        return callGraph;
    }


    /**
     * A graph is valid only if the buffer is not corrupted, the stack pointer has returned to 0
     * (every entered call has exited), and at least one record was written; the first two failures
     * log the transaction name and start time.
     */
    public boolean isValid() {
        if (hotspotData.isCorrupted()) {
            logger.warn(encodedStrings[4] + hotspotData.getTxnName()
                + encodedStrings[3] + hotspotData.getTxnStartTime());

            return false;
        } else if (hotspotData.getStackPtr() != 0) {
            logger.warn(encodedStrings[5] + hotspotData.getTxnName()
                + encodedStrings[3] + hotspotData.getTxnStartTime());

            return false;
        }

        if (hotspotData.getDataPtr() <= 0) {
            return false;
        }

        return true;
    }

    public boolean isCorrupted() {
        return hotspotData.isCorrupted();
    }

    public int getCallCount() {
        return hotspotData.getCallCount();
    }

    public boolean isTracingEnabled() {
        // Check every time
        return logger.isTraceEnabled();
    }

    public void trace(Object o) {
        logger.trace(o);
    }

    public void logError(Throwable t) {
        logger.error(t.toString(), t);
    }

    public void info(Object o) {
        logger.info(o);
    }

    public int getTrimThreshold() {
        // Reports the controller's snapshotIntervalSeconds as the trim threshold.
        return HotspotSnapshotController.snapshotIntervalSeconds;
    }

    public BootHotspotData getBootHotspotData() {
        return hotspotData;
    }

    public boolean isDebugEnabled() {
        // Check every time
        return HotspotSnapshotController.isCollectingCpu();
    }

    public void updateHotspotStats() {
        boolean bad = HotspotSnapshotController.deferredSnapshot;

        SnapshotManager2 manager =
            TransactionMonitorService.getTransactionMonitor()
                .getController().getSnapshotManager();

        // Counts are updated only while the snapshot manager has polling enabled.
        if (manager.isPollingEnabled()) {
            int[] arr = hotspotData.getRunData();
            int limit = hotspotData.size();

            // Walks the records three ints at a time: i holds the id, i + 1 the start and i + 2
            // the end. A record {-7, 12, 40} adds 1 to hotspot 7, while {-7, 0, 40} is skipped.
            for (int i = 0; i < limit; i += 3) {
                int hotspotId = arr[i];

                // Only hotspots with positive start and end times are counted
                if ((arr[i + 1] > 0) && (arr[i + 2] > 0)) {
                    // Make it positive again
                    hotspotId = ~hotspotId + 1;

                    // Hotspots unknown to the manager are ignored.
                    HotspotEntry entry = manager.getHotspot(hotspotId);

                    if (entry != null) {
                        entry.addCount(1);
                    }
                }

                if (bad) {
                    break;
                }
            }
        }
    }

    public boolean collectsCpu() {
        // The field is final and set in the constructor, but the check keeps this usable during
        // construction.
        return (hotspotData != null) ? hotspotData.collectCPU : false;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static char[] toObfuscatedChars(String s) {
        // Returns the string's characters, XOR-ing the first with a fixed constant only when the
        // string has exactly one character; empty and longer strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x73;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // Each character is XOR-ed with one of five keys chosen by its position mod 5; the result
        // is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
