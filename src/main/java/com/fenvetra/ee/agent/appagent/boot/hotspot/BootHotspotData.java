package com.fenvetra.ee.agent.appagent.boot.hotspot;

/**
 * Per-thread record of the hotspot methods that a business transaction ran through: for each call, the hotspot id
 * (stored negated) with its start and end time relative to the transaction start, kept as triples in a run data
 * array. Time is the clock tick in milliseconds, or the thread's CPU time in nanoseconds when CPU is collected.
 */
public class BootHotspotData {

    public static volatile BootHotspotData[] hotspots = new BootHotspotData[0];

    @SuppressWarnings("rawtypes")
    public static volatile ThreadLocal hotspotThreadLocal = new ThreadLocal();

    public static volatile int maxDepth = 100;

    private static volatile boolean globalCollectCPU;

    private static volatile boolean hotspotEnabled;

    private static volatile long currentTime = System.currentTimeMillis();

    private static volatile INonBootThreadCPUGetter threadCPUGetter;

    private static final int MAX_RUN_DATA = 3 * 10000;

    public long btId = -1L;
    public boolean corrupted;
    public int stackPtr;
    public int dataPtr;
    public boolean collectCPU;
    public long txnStartTime;
    public long mostRecentTime;

    private final INonBootHotspotData owner;
    private int[] stack;
    private int[] runData;
    private int callCount;
    private int exitPointPtr = -1;
    private String txnName;
    private boolean tolerateStackCorruption;
    private boolean initialized;

    public BootHotspotData(INonBootHotspotData owner, int initialStackSize) {
        this.owner = owner;
        int size = Math.max(1, initialStackSize);
        this.stack = new int[size];
        this.runData = new int[3 * size];
    }

    public static void setHotspotArray(BootHotspotData[] array) {
        hotspots = array;
    }

    @SuppressWarnings("rawtypes")
    public static void setHotspotThreadLocal(ThreadLocal threadLocal) {
        hotspotThreadLocal = threadLocal;
    }

    public static void setMaxDepth(int depth) {
        maxDepth = depth;
    }

    public static boolean isGlobalCollectCPU() {
        return globalCollectCPU;
    }

    public static void setGlobalCollectCPU(boolean collect) {
        globalCollectCPU = collect;
    }

    public static void setHotspotEnabled(boolean enabled) {
        hotspotEnabled = enabled;
    }

    public static void setCurrentTime(long time) {
        currentTime = time;
    }

    public static void setThreadCPUGetter(INonBootThreadCPUGetter getter) {
        threadCPUGetter = getter;
    }

    public INonBootHotspotData getNonBootHotspotData() {
        return owner;
    }

    private long now() {
        INonBootThreadCPUGetter getter = threadCPUGetter;
        if (collectCPU && getter != null) {
            return getter.getCPUTimeForCurrentThread();
        }
        return currentTime;
    }

    /**
     * Records the begin of a call of the hotspot method with the given id.
     */
    public void methodStart(int hotspotId) {
        if (corrupted || stackPtr >= maxDepth) {
            return;
        }
        if (dataPtr + 3 > runData.length) {
            if (runData.length >= MAX_RUN_DATA) {
                return;
            }
            int[] grown = new int[Math.min(MAX_RUN_DATA, runData.length * 2)];
            System.arraycopy(runData, 0, grown, 0, dataPtr);
            runData = grown;
        }
        if (stackPtr >= stack.length) {
            int[] grown = new int[stack.length * 2];
            System.arraycopy(stack, 0, grown, 0, stackPtr);
            stack = grown;
        }
        long time = now();
        mostRecentTime = time;
        stack[stackPtr++] = dataPtr;
        runData[dataPtr++] = -hotspotId;
        runData[dataPtr++] = (int) (time - txnStartTime);
        runData[dataPtr++] = 0;
        callCount++;
    }

    /**
     * Records the end of the innermost open call, which must be of the hotspot method with the given id.
     */
    public void methodEnd(int hotspotId) {
        if (corrupted) {
            return;
        }
        if (stackPtr <= 0) {
            corrupted = !tolerateStackCorruption;
            return;
        }
        int index = stack[stackPtr - 1];
        if (runData[index] != -hotspotId) {
            if (!tolerateStackCorruption) {
                corrupted = true;
            }
            return;
        }
        stackPtr--;
        long time = now();
        mostRecentTime = time;
        runData[index + 2] = (int) (time - txnStartTime);
    }

    public void markStackPointerAsExit() {
        if (stackPtr > 0) {
            exitPointPtr = stack[stackPtr - 1];
        }
    }

    public boolean isLastHotspotAnExitPoint() {
        return dataPtr >= 3 && exitPointPtr == dataPtr - 3;
    }

    public void resetData() {
        stackPtr = 0;
        dataPtr = 0;
        callCount = 0;
        exitPointPtr = -1;
        corrupted = false;
        btId = -1L;
        txnName = null;
        initialized = false;
    }

    public long getBtId() {
        return btId;
    }

    public void setBTid(long btId) {
        this.btId = btId;
        this.initialized = true;
    }

    public String getTxnName() {
        return txnName;
    }

    public void setTxnName(String txnName) {
        this.txnName = txnName;
    }

    public long getTxnStartTime() {
        return txnStartTime;
    }

    public void setCollectCPU(boolean collectCPU) {
        this.collectCPU = collectCPU;
    }

    public void setTolerateStackCorruption(boolean tolerate) {
        this.tolerateStackCorruption = tolerate;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    public int getCallCount() {
        return callCount;
    }

    public int getDataPtr() {
        return dataPtr;
    }

    public int getStackPtr() {
        return stackPtr;
    }

    public int[] getRunData() {
        return runData;
    }

    public int size() {
        return dataPtr;
    }

    @Override
    public String toString() {
        return "btId=" + btId + " txn=" + txnName + " calls=" + callCount + " stackPtr=" + stackPtr
                + " dataPtr=" + dataPtr + (corrupted ? " corrupted" : "");
    }
}
