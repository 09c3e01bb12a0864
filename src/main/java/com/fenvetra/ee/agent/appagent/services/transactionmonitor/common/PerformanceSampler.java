/*
 * Measures the elapsed time of one business transaction along with two sampled time values, and
 * keeps running network and disk byte totals. It reports all of these as sampled counts to the
 * agent's metric reporter. The expected order is start, stop, then finish. start stores the start
 * time and first sample, stop stores the elapsed nanoseconds and second sample, and finish turns
 * the differences into three CPU-related counters and flushes the byte totals. The started and
 * stopped flags make a second start or stop, or a stop before start, do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.util.ClockProvider;
import com.fenvetra.ee.util.spi.TimeSource;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class PerformanceSampler {
    public static final String LOGGER_NAME = PerformanceSampler.xorDecode(PerformanceSampler.xorChars(""));
    private static final Logger logger = Logger.getLogger(LOGGER_NAME);
    /**
     * Separate logger used for the start-time trace and for the negative elapsed-time message.
     */
    private static final Logger debugLogger = Logger.getLogger(PerformanceSampler.xorDecode(PerformanceSampler.xorChars("")));
    private final AgentContext agentContext;
    private final BusinessTransaction2 transaction;
    private final TransactionContext2 context;
    private final List<ComponentEntry> componentEntries;
    private long startNanos;
    private long elapsedNanos;
    /**
     * Two-slot samples filled by takeSample; finish subtracts the start sample from the end sample
     * slot by slot.
     */
    private long[] startSample;
    private long[] endSample;
    /**
     * Running totals grown by the add methods and reported by finish only when positive; they are
     * not cleared after flushing, so a second finish reports them again.
     */
    private int bytesRead;
    private int bytesWritten;
    private int diskBytesRead;
    private int diskBytesWritten;
    private boolean started;
    private boolean stopped;
    /**
     * Clock used for both currentTimeNanos and sample, taken from ClockProvider when the object is
     * created.
     */
    TimeSource timeSource = ClockProvider.getTimeSource();
    private static final String tag = PerformanceSampler.xorDecode(PerformanceSampler.xorChars(""));
    /**
     * Static, so the over-limit warning in finish is logged once across all instances, not once
     * per sampler.
     */
    private static boolean warned = false;
    private static final String[] strings = {
            PerformanceSampler.xorDecode(PerformanceSampler.xorChars("")),
            PerformanceSampler.xorDecode(PerformanceSampler.xorChars("")),
            PerformanceSampler.xorDecode(PerformanceSampler.xorChars("")),
            PerformanceSampler.xorDecode(PerformanceSampler.xorChars("")),
            PerformanceSampler.xorDecode(PerformanceSampler.xorChars(""))};

    /**
     * Only stores collaborators and clears both flags; nothing is measured until start.
     */
    public PerformanceSampler(AgentContext agentContext, BusinessTransaction2 transaction, TransactionContext2 context, List<ComponentEntry> componentEntries) {
        this.agentContext = agentContext;
        this.transaction = transaction;
        this.context = context;
        this.componentEntries = componentEntries;
        this.started = false;
        this.stopped = false;
    }

    public void start() {
        // Ignored contexts are never timed, and a second start does nothing, so the first start
        // time stands.
        if (this.started || this.context.isIgnored()) {
            return;
        }
        // When a snapshot exists and is not skipped, timing always starts; otherwise it needs CPU
        // timing enabled plus either transaction sampling or a sampling request on the context.
        // Example: no snapshot, CPU timing on, transaction sampling off and the context's request
        // on, so timing starts.
        if (!canSample()) {
            if (!this.agentContext.isCpuTimingEnabled() || (!this.transaction.isSamplingEnabled() && !this.context.isSamplingRequested())) {
                return;
            }
        }
        this.startNanos = this.timeSource.currentTimeNanos();
        this.started = true;
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug(strings[0] + Long.toString(this.startNanos));
        }
        // The start time is read before the first sample, and stop reads its clock and sample in
        // the same order.
        this.startSample = takeSample();
    }

    private boolean canSample() {
        return this.context.getSnapshot() != null && !this.context.isSnapshotSkipped();
    }

    public void stop() {
        // Requires a prior start; only the first stop counts, so the elapsed time and end sample
        // are fixed once set.
        if (!this.started || this.stopped || this.context.isIgnored()) {
            return;
        }
        this.elapsedNanos = this.timeSource.currentTimeNanos() - this.startNanos;
        this.stopped = true;
        this.endSample = takeSample();
    }

    /**
     * A maxElapsedMs above zero turns on the elapsed-time limit; zero or less reports zero for all
     * three CPU counters whenever the sampler was stopped. Byte totals are flushed in every case,
     * including ignored or never-started samplers.
     */
    public void finish(int maxElapsedMs) {
        if (this.stopped && !this.context.isIgnored()) {
            if (maxElapsedMs > 0) {
                // A negative difference between the two clock readings is logged, at trace level
                // when the kernel asks for quiet logging, and then treated as zero elapsed time.
                if (this.elapsedNanos < 0) {
                    String message = strings[1] + Long.toString(this.elapsedNanos) + strings[2] + Long.toString(this.startNanos);
                    if (AgentKernel.getInstance().isQuietLogging()) {
                        debugLogger.trace(message);
                        if (TransactionMonitor.pc) {
                            debugLogger.warn(message);
                        }
                    } else {
                        debugLogger.warn(message);
                    }
                    this.elapsedNanos = 0L;
                    this.stopped = true;
                }
                // Integer division drops the sub-millisecond part, so 2,750,000 ns becomes 2 ms.
                int elapsedMs = (int) (this.elapsedNanos / 1000000);
                sampling:
                if (this.startSample != null && this.endSample != null) {
                    // Within the limit, the elapsed milliseconds and the per-slot sample
                    // differences are reported. Example: a start sample of {10, 4}, an end sample
                    // of {25, 9}, 7 ms elapsed and a limit of 100 report 7, 15 and 5, then leave
                    // the labeled block.
                    if (elapsedMs <= maxElapsedMs) {
                        recordCpuSamples(elapsedMs, this.endSample[0] - this.startSample[0], this.endSample[1] - this.startSample[1]);
                        if (!TransactionMonitor.pc) {
                            break sampling;
                        }
                    }
                    // Over the limit the CPU counters are not reported; the debug line repeats on
                    // every call, while the warning appears only once because of the static flag.
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[3] + elapsedMs + strings[4] + maxElapsedMs);
                    }
                    if (!warned) {
                        logger.warn(strings[3] + elapsedMs + strings[4] + maxElapsedMs);
                        warned = true;
                    }
                }
                if (TransactionMonitor.pc) {
                    recordCpuSamples(0, 0, 0);
                }
            } else {
                recordCpuSamples(0, 0, 0);
            }
        }
        flushBytesRead();
        flushBytesWritten();
        flushDiskBytesRead();
        flushDiskBytesWritten();
    }

    /**
     * A fresh two-slot array is wrapped in a TimeSampleCallback and passed to the time source;
     * finish reads slots 0 and 1 of it.
     */
    private long[] takeSample() {
        long[] sample = new long[2];
        this.timeSource.sample(new TimeSampleCallback(sample));
        return sample;
    }

    /**
     * Zero until stop runs, and zero after finish replaces a negative difference.
     */
    public long getElapsedNanos() {
        return this.elapsedNanos;
    }

    /**
     * Plain int addition with no synchronization; the total is only reported later, by finish.
     */
    public void addBytesRead(int numBytes) {
        this.bytesRead += numBytes;
    }

    public void addBytesWritten(int numBytes) {
        this.bytesWritten += numBytes;
    }

    public void addDiskBytesRead(int numBytes) {
        this.diskBytesRead += numBytes;
    }

    public void addDiskBytesWritten(int numBytes) {
        this.diskBytesWritten += numBytes;
    }

    private void flushBytesRead() {
        if (this.bytesRead > 0) {
            recordCounter(BTPerformanceCounterType.NETWORK_BYTES_READ, this.bytesRead);
        }
    }

    private void flushBytesWritten() {
        if (this.bytesWritten > 0) {
            recordCounter(BTPerformanceCounterType.NETWORK_BYTES_WRITTEN, this.bytesWritten);
        }
    }

    private void flushDiskBytesRead() {
        if (this.diskBytesRead > 0) {
            recordCounter(BTPerformanceCounterType.DISK_BYTES_READ, this.diskBytesRead);
        }
    }

    private void flushDiskBytesWritten() {
        if (this.diskBytesWritten > 0) {
            recordCounter(BTPerformanceCounterType.DISK_BYTES_WRITTEN, this.diskBytesWritten);
        }
    }

    /**
     * With no transaction nothing is recorded; otherwise a counter is obtained for this
     * component's id, the type and the component entries, and value is added to it as a sampled
     * count.
     */
    private void recordCounter(BTPerformanceCounterType type, int value) {
        if (this.transaction != null) {
            BTPerformanceCounter counter = BTPerformanceCounter.obtain(TransactionMonitorService.getComponentId(), type, this.componentEntries);
            this.agentContext.getMetricReporter().recordSampledCount(this.transaction, counter, value);
        }
    }

    /**
     * Reports three counters in a fixed order, each obtained the same way as in recordCounter; a
     * null transaction skips all three.
     */
    private void recordCpuSamples(long cpuUsed, long blockTime, long waitTime) {
        if (this.transaction != null) {
            MetricReporter reporter = this.agentContext.getMetricReporter();
            long componentId = TransactionMonitorService.getComponentId();
            BTPerformanceCounter ctrCPUUsed = BTPerformanceCounter.obtain(componentId, BTPerformanceCounterType.AVERAGE_CPU_USED, this.componentEntries);
            reporter.recordSampledCount(this.transaction, ctrCPUUsed, cpuUsed);
            BTPerformanceCounter ctrBlockTime = BTPerformanceCounter.obtain(componentId, BTPerformanceCounterType.AVERAGE_BLOCK_TIME, this.componentEntries);
            reporter.recordSampledCount(this.transaction, ctrBlockTime, blockTime);
            BTPerformanceCounter ctrWaitTime = BTPerformanceCounter.obtain(componentId, BTPerformanceCounterType.AVERAGE_WAIT_TIME, this.componentEntries);
            reporter.recordSampledCount(this.transaction, ctrWaitTime, waitTime);
        }
    }

    // First step of decoding an obfuscated string constant: single-character strings get an extra XOR.
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xc;
        }
        return chars;
    }

    // Second step: XOR each character with a repeating five-value key.
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
