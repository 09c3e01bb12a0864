/*
 * Holds snapshot settings: four values fixed at construction, plus mutable flags and limits with
 * plain setters. Two getters apply fallbacks. A sample limit of zero reads as DEFAULT_DEPTH, and a
 * thread limit of zero or less reads as unlimited.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SnapshotConfig
{

    public static int globalCounter;
    public static final int DEFAULT_DEPTH = 30;

    private int minDepth;
    private int maxDepth;

    private boolean captureCpu;
    private boolean captureMemory;

    private int sampleLimit;

    private int queueDepth;
    private int threadLimit;

    private boolean dumpEnabled;

    private int stackDepth;
    private int snapshotSize;


    public SnapshotConfig(int minDepth, int maxDepth, int stackDepth, int snapshotSize)
    {
        this.minDepth = minDepth;
        this.maxDepth = maxDepth;
        this.stackDepth = stackDepth;
        this.snapshotSize = snapshotSize;
    }

    public int getMinDepth()
    {
        return minDepth;
    }

    public int getMaxDepth()
    {
        return maxDepth;
    }

    public boolean isCaptureCpu()
    {
        return captureCpu;
    }

    public void setCaptureCpu(boolean captureCpu)
    {
        this.captureCpu = captureCpu;
    }

    public boolean isCaptureMemory()
    {
        return captureMemory;
    }

    public void setCaptureMemory(boolean captureMemory)
    {
        this.captureMemory = captureMemory;
    }

    public int getStackDepth()
    {
        return stackDepth;
    }

    public void setStackDepth(int stackDepth)
    {
        this.stackDepth = stackDepth;
    }

    public int getSnapshotSize()
    {
        return snapshotSize;
    }

    public void setSnapshotSize(int snapshotSize)
    {
        this.snapshotSize = snapshotSize;
    }

    public boolean isDumpEnabled()
    {
        return dumpEnabled;
    }

    public void setDumpEnabled(boolean dumpEnabled)
    {
        this.dumpEnabled = dumpEnabled;
    }

    public int getQueueDepth()
    {
        return queueDepth;
    }

    public void setQueueDepth(int queueDepth)
    {
        this.queueDepth = queueDepth;
    }

    public int getThreadLimit()
    {
        return threadLimit;
    }

    public void setThreadLimit(int threadLimit)
    {
        this.threadLimit = threadLimit;
    }

    /**
     * Zero means unset and yields DEFAULT_DEPTH (30); negative values are returned as stored.
     */
    public int getSampleLimit()
    {
        return sampleLimit == 0 ? DEFAULT_DEPTH : sampleLimit;
    }

    public void setSampleLimit(int sampleLimit)
    {
        this.sampleLimit = sampleLimit;
    }

    /**
     * Returns the minDepth value passed to the constructor.
     */
    public int getMaxCalls()
    {
        return minDepth;
    }

    /**
     * Returns the maxDepth value passed to the constructor.
     */
    public int getWindowMinutes()
    {
        return maxDepth;
    }

    public int getMaxSamples()
    {
        return getSampleLimit();
    }

    /**
     * Any non-positive limit means no limit and is reported as Integer.MAX_VALUE, so both 0 and -1
     * give 2147483647.
     */
    public int getMaxConcurrency()
    {
        return threadLimit > 0 ? threadLimit : Integer.MAX_VALUE;
    }

    /**
     * True only for a positive stored limit, so it is false while getSampleLimit reports the
     * default of 30.
     */
    public boolean getTriggerMode()
    {
        return sampleLimit > 0;
    }
}
