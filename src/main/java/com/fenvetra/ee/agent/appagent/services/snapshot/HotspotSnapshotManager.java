/*
 * Keeps one hotspot data object per thread and offers static entry points that start, query, feed
 * and detach it. The data sits in a shared array indexed by thread id when the id fits, and in a
 * thread-local store otherwise. track decides whether the current transaction gets a hotspot, and
 * startHotspot creates a HotspotTracker on first use and starts the transaction on it. The
 * exit-call recorders and query methods look up the current thread's data through currentHotspot,
 * and do nothing or return a default when none is attached. detach and onThreadEnd clear the slot,
 * which flushes its stats first. As an interceptor, onCallMatch records samples on hotspot entries
 * matched by class and method name.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.INonBootHotspotData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorFactory2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallstackPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ThreadArrayCleaner;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Keeps the per-thread hotspot data used for snapshots and acts as the
 * hotspot interceptor.
 */
public abstract class HotspotSnapshotManager extends BaseInterceptor {
    /**
     * Message fragments for the log calls below, looked up by index; each entry is built by
     * passing a literal through toXorChars and then fromXorChars.
     */
    private static final String[] strings = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
    };
    private static final Logger logger = Logger.getLogger(fromXorChars(toXorChars("")));
    private static final boolean ENABLED = false;
    /**
     * Volatile because resetHotspots replaces the whole array, and every lookup reads the field
     * again. It starts with 500 slots, so thread ids 0 to 499 use the array and higher ids fall
     * back to threadLocal.
     */
    private static volatile BootHotspotData[] hotspotArray = new BootHotspotData[500];
    private static final ThreadLocalStore<BootHotspotData> threadLocal = new ThreadLocalStore<BootHotspotData>();


    static {
        // The same array and thread-local are handed to BootHotspotData so that both sides see the
        // same slots, and the array is registered with ThreadArrayCleaner. resetHotspots repeats
        // the array steps for its replacement array.
        BootHotspotData.setHotspotArray(hotspotArray);
        ThreadArrayCleaner.getInstance().register(hotspotArray);
        BootHotspotData.setHotspotThreadLocal(threadLocal);
    }

    /**
     * The interceptor callbacks carry no per-call state: begin returns null and end ignores
     * everything it is given.
     */
    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] parms, int instrumentationPointIndex) {
        return null;
    }

    @Override
    public void onMethodEnd(Object invokedObject, Object returnVal, String className, String methodName, Object[] parms, Throwable thrownException, Object stashedState, int instrumentationPointIndex) {
    }

    public static void track(TransactionContext2 ctx) {
        // default to non-records-only mode
        track(ctx, false);
    }

    /**
     * track the given context, in-process for the purpose of snapshot generation
     */
    public static void track(TransactionContext2 ctx, boolean recordsOnly) {
        // Tracking is keyed by the request id, which the snapshot manager uses for its running and
        // candidate checks.
        long reqid = ctx.getRequestContext().getRequestId();

        SnapshotManager2 snapshotManager = TransactionMonitorService.getTransactionMonitor().getSnapshotService().getSnapshotManager();

        // Since && binds tighter than ||, tracking starts when the request is a candidate that is
        // not already running, or when the snapshot is forced, or when track-all is on. For
        // example, a running request still gets a hotspot if it is forced.
        if (!snapshotManager.isRunning(reqid) && snapshotManager.isCandidate(reqid)
                || ctx.isForcedSnapshot() || HotspotSnapshotController.isTrackingAll()) {
            TransactionContext3 ctx2 = ctx.getExtendedContext();
            // Both callstack flags come from the callstack policy applied to the extended context,
            // and deepCapture is passed on as the collectCallStack argument.
            boolean deepCapture = CallstackPolicy.isDeepCapture(ctx2);
            boolean singleBT = CallstackPolicy.isSingleBTStacks(ctx2);
            boolean ccd = ctx.isCollectCallDetails();
            // The timestamp comes from SnapshotClock, so all hotspot start times share one clock.
            startHotspot(reqid, ctx.getName(), SnapshotClock.currentTime(), recordsOnly, deepCapture, singleBT, ccd);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + reqid + strings[13]);
            }
            // Returning here skips the logging below, which only explains why a request was not
            // tracked.
            return;
        }

        if (logger.isDebugEnabled()) {
            // Separates the already-running case from the case where the request is not a
            // candidate.
            if (snapshotManager.isRunning(reqid)) {
                logger.debug(strings[10] + reqid + strings[11]);
            } else {
                logger.debug(strings[10] + reqid + strings[9]);
            }
        }
    }

    /**
     * returns true if snapshotting is currently on for the given snapshot
     * id.
     */
    public static boolean shouldSnapshot(long requestid) {
        // The snapshot service is asked only while CPU snapshotting is active; otherwise the
        // answer is false without any lookup.
        if (HotspotSnapshotController.isCpuSnapshotActive()) {
            return TransactionMonitorService.getTransactionMonitor().getSnapshotService().isSnapshotting(requestid);
        }
        return false;
    }

    /**
     * returns the hotspot data of the current thread. Threads whose id fits
     * into the array are kept there, all others in the thread local.
     */
    private static BootHotspotData currentHotspot() {
        // Example: a thread with id 42 reads slot 42 of the array, while a thread with id 700
        // reads threadLocal while the array has its initial 500 slots.
        long hindex = Thread.currentThread().getId();
        if (hindex < hotspotArray.length) {
            return hotspotArray[(int) hindex];
        }
        return threadLocal.get();
    }

    /**
     * Must use the same array-or-thread-local choice as currentHotspot, so that a value set here
     * is found there for the same thread.
     */
    private static void setCurrentHotspot(BootHotspotData hotspot) {
        long hindex = Thread.currentThread().getId();
        if (hindex < hotspotArray.length) {
            // flush the stats of the outgoing hotspot when clearing it
            if (hotspotArray[(int) hindex] != null && hotspot == null) {
                hotspotArray[(int) hindex].getNonBootHotspotData().updateHotspotStats();
            }

            // A non-null value overwrites the slot without flushing the previous hotspot's stats;
            // only clearing flushes.
            hotspotArray[(int) hindex] = hotspot;
            return;
        }

        BootHotspotData d = threadLocal.get();
        if (d != null) {
            // flush the stats of the outgoing hotspot when clearing it
            if (d != null && hotspot == null) {
                d.getNonBootHotspotData().updateHotspotStats();
            }
        }

        // For high thread ids the thread-local is overwritten in the same way, with the stats
        // flushed only when clearing.
        threadLocal.set(hotspot);
    }

    /**
     * Starts hotspot tracking for the current thread with all options off.
     */
    public static void startHotspot(long txid, String name,
                                    long timestamp) {
        final boolean recordsOnly = false;
        startHotspot(txid, name, timestamp, false, recordsOnly, false, false);
    }

    /**
     * Starts hotspot tracking for the current thread, creating its hotspot
     * data if it has none yet.
     */
    public static void startHotspot(long txid, String name, long timestamp, boolean recordsOnly, boolean collectCallStack, boolean singleBTStacks, boolean collectCallDetails) {
        INonBootHotspotData hotspot = null;
        // An existing tracker on this thread is reused, so repeated calls restart transactions on
        // the same object rather than allocating new ones.
        BootHotspotData bhsd = currentHotspot();

        if (bhsd != null) {
            hotspot = (INonBootHotspotData) bhsd.getNonBootHotspotData();
        }

        if (hotspot == null) {
            // start it if not available
            hotspot = new HotspotTracker(SnapshotService3.hotspotConfig);
            // The new tracker is attached through its BootHotspotData, which is what
            // currentHotspot returns later.
            setCurrentHotspot(hotspot.getBootHotspotData());
            if (logger.isDebugEnabled()) {
                    logger.debug(strings[1] +
                            txid + strings[3] + name + strings[2] + SnapshotService3.hotspotConfig + strings[0] + recordsOnly
                        + strings[4] + collectCallDetails
                );
            }
        }
        // Runs both for a reused and for a new tracker, so each call starts a fresh transaction
        // with the given options.
        hotspot.startTransaction(txid, name, timestamp, recordsOnly, collectCallStack, singleBTStacks, collectCallDetails);
    }

    /**
     * Detaches the hotspot data from the current thread.
     *
     * @return the hotspot data the current thread owned, or null.
     */
    public static HotspotTracker detach() {
        // The tracker is read before the slot is cleared, because clearing flushes its stats and
        // drops the thread's reference; the caller then holds the only reference kept here.
        BootHotspotData bhsd = currentHotspot();
        HotspotTracker hotspot = null;
        if (bhsd != null) {
            hotspot = (HotspotTracker) bhsd.getNonBootHotspotData();
        }
        setCurrentHotspot((BootHotspotData) null);
        return hotspot;
    }

    /**
     * Tracks the transaction monitor's current transaction with the given recordsOnly flag; txn is
     * used only in the debug message when there is no current transaction.
     */
    public static void takeSnapshot(TransactionContext txn, boolean recordsOnly) {
        TransactionContext2 current = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (current != null) {
            track(current, recordsOnly);
        } else if (logger.isDebugEnabled()) {
            logger.debug(String.valueOf(txn));
        }
    }

    /**
     * capture, register and registerTransaction all call track with recordsOnly false.
     */
    public static void capture(TransactionContext2 ctx) {
        track(ctx);
    }

    public static void register(TransactionContext2 ctx) {
        track(ctx);
    }

    public static void registerTransaction(TransactionContext2 ctx) {
        track(ctx);
    }

    public static void reset() {
        resetHotspots();
    }

    /**
     * Returns null when the thread has no hotspot data attached.
     */
    public static HotspotTracker getTracker() {
        BootHotspotData bhsd = currentHotspot();
        return bhsd != null ? (HotspotTracker) bhsd.getNonBootHotspotData() : null;
    }

    public static boolean isHotspot(long btId) {
        HotspotTracker hotspot = getTracker();
        // True only when a tracker exists, is ready and belongs to the given business transaction
        // id.
        return hotspot != null && hotspot.isReady() && hotspot.getBootHotspotData().getBtId() == btId;
    }

    public static HotspotTracker getCurrentSettings() {
        return getTracker();
    }

    public static int getCurrentIndex() {
        HotspotTracker hotspot = getTracker();
        // Returns -1 when there is no tracker or it is not ready yet.
        return hotspot != null && hotspot.isReady() ? hotspot.getSnapshotIndex() : -1;
    }

    public static int getCount() {
        BootHotspotData bhsd = currentHotspot();
        HotspotTracker hotspot = null;
        if (bhsd != null) {
            hotspot = (HotspotTracker) bhsd.getNonBootHotspotData();
        }

        // Unlike getCurrentIndex, this does not check isReady; it returns -1 only when there is no
        // tracker.
        return hotspot != null ? hotspot.getCount() : -1;
    }

    /**
     * record the given exitcall for the hotspot data attached to the current
     * thread.
     */
    public static void recordExitCall(ExitCallContext xd) {
        // While global CPU collection is on, exit calls are not recorded on the thread's hotspot
        // at all.
        if (BootHotspotData.isGlobalCollectCPU()) {
            return;
        }

        BootHotspotData bhsd = currentHotspot();
        HotspotTracker hotspot = null;
        if (bhsd != null) {
            hotspot = (HotspotTracker) bhsd.getNonBootHotspotData();
        }

        // Exit calls are recorded only when the tracker exists and reports that it is tracking.
        if (hotspot != null && hotspot.isTracking()) {
            hotspot.recordExitCall(xd);
        }
    }

    /**
     * Records a pair of exit calls under the same conditions as the single-call variants.
     */
    public static void recordExitCalls(SnapshotExitCall xd, SnapshotExitCall xd2) {
        if (BootHotspotData.isGlobalCollectCPU()) {
            return;
        }

        BootHotspotData bhsd = currentHotspot();
        HotspotTracker hotspot = null;
        if (bhsd != null) {
            hotspot = (HotspotTracker) bhsd.getNonBootHotspotData();
        }

        if (hotspot != null && hotspot.isTracking()) {
            hotspot.recordExitCalls(xd, xd2);
        }
    }

    /**
     * Same checks as the ExitCallContext variant, for a SnapshotExitCall.
     */
    public static void recordExitCall(SnapshotExitCall xd) {
        if (BootHotspotData.isGlobalCollectCPU()) {
            return;
        }

        BootHotspotData bhsd = currentHotspot();
        HotspotTracker hotspot = null;
        if (bhsd != null) {
            hotspot = (HotspotTracker) bhsd.getNonBootHotspotData();
        }

        if (hotspot != null && hotspot.isTracking()) {
            hotspot.recordExitCall(xd);
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // onMethodEnd is requested, but neither parameters nor return values are passed to the
        // callbacks.
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    /**
     * Acts on the calling thread, not on the thread argument; clearing the slot flushes the
     * outgoing hotspot's stats.
     */
    public static void onThreadEnd(Thread thread) {
        setCurrentHotspot((BootHotspotData) null);
    }

    /**
     * Drops all per-thread data: thread-local entries are cleared, and data in the old array is no
     * longer reachable once the new array replaces it. The new array has 5000 slots, so after a
     * reset, thread ids below 5000 use the array. Any exception is logged as a warning.
     */
    public static void resetHotspots() {
        try {
            threadLocal.clearAll();
            ThreadArrayCleaner.getInstance().unregister(hotspotArray);
            hotspotArray = new BootHotspotData[5000];
            // The new array must be published to BootHotspotData and registered with
            // ThreadArrayCleaner, as in the static initializer, so that all three keep using the
            // same array.
            BootHotspotData.setHotspotArray(hotspotArray);
            ThreadArrayCleaner.getInstance().register(hotspotArray);
        } catch (Exception e) {
            logger.warn(strings[8], e);
        }
    }

    /**
     * Asks the hotspot data of the current thread, if it is tracking;
     * returns true otherwise.
     */
    public static boolean isActive() {
        BootHotspotData bhsd = currentHotspot();
        HotspotTracker hotspot = null;
        if (bhsd != null) {
            hotspot = (HotspotTracker) bhsd.getNonBootHotspotData();
        }
        // When no tracking tracker is attached, the answer is true, so callers proceed by default.
        return hotspot != null && hotspot.isTracking() ? hotspot.shouldProceed() : true;
    }

    @Override
    public int getPriority() {
        return 8000;
    }

    @Override
    public InterceptorInfo getInterceptorInfo() {
        return InterceptorFactory2.create(this);
    }

    /**
     * Finds the hotspot entry for the class and method. If none exists yet, the snapshot manager
     * is asked to match one and the lookup is repeated. Returns true when there is still no entry.
     */
    @Override
    public boolean onCallMatch(int hookid, int count, long cpu, long wallClock, String cname, String mname, String signature) {
        boolean changed = true;
        SnapshotManager2 snapshotManager = TransactionMonitorService.getTransactionMonitor().getSnapshotService().getSnapshotManager();
        HotspotEntry hotspotEntry = snapshotManager.findHotspot(cname, mname);
        if (hotspotEntry == null) {
            snapshotManager.matchHotspot(hookid, cname, mname);
            hotspotEntry = snapshotManager.findHotspot(cname, mname);
        }

        if (hotspotEntry != null) {

            // The hook id is stored as a positive call site, so -17 becomes 17.
            if (hookid < 0) {
                hookid = -hookid;
            }

            // set the callsite for this class/method
            hotspotEntry.setCallSite(hookid);

            // The entry reports whether the sample changed it.
            changed = hotspotEntry.recordSample(cpu, wallClock);

            // When the manager's sample limit check fails, the change is reported as false and the
            // method is logged at info level.
            if (changed && !snapshotManager.checkSampleLimit()) {
                changed = false;
                logger.info(strings[6] + cname + strings[7] + mname + strings[5]);
            }
        }

        return changed;
    }

    public static boolean collectsCpu() {
        return BootHotspotData.isGlobalCollectCPU();
    }

    /**
     * Alters only one-character strings, by XOR with 0x1F; empty and longer strings are returned
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        int n = cs.length;

        if (n == 1) {
            cs[0] ^= 0x1F;
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys chosen by its index mod 5; index 7, for example,
     * gets the third key. The result is interned.
     */
    private static String fromXorChars(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x57;
                    break;
                case 1:
                    chars[i] ^= 0x03;
                    break;
                case 2:
                    chars[i] ^= 0x47;
                    break;
                case 3:
                    chars[i] ^= 0x6B;
                    break;
                default:
                    chars[i] ^= 0x1F;
            }
        }
        return new String(chars).intern();
    }

}
