package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * Shared buffer of metric deltas, filled by reporting threads with whole
 * batches and emptied by the background reporter.
 * <p>
 * The buffer holds at most {@link #getSampleSize()} deltas. Deltas which do not
 * fit are not lost: they are reported straight to their measure in the calling
 * thread and counted as overflow. The overflow share since the last look is
 * the {@link #getSamplingRate() sampling rate}, which the reporter uses to grow
 * the buffer.
 */
public class ReportBuffer {

    private long[] deltas;
    private MetricAggregator[] measures;
    private int size;
    private int sampleSize;

    /** deltas offered since the last sampling-rate read */
    private long offered;
    /** deltas which overflowed since the last sampling-rate read */
    private long overflowed;

    public ReportBuffer(int sampleSize) {
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        this.sampleSize = sampleSize;
        this.deltas = new long[sampleSize];
        this.measures = new MetricAggregator[sampleSize];
    }

    /**
     * Add the first {@code count} entries of a thread batch.
     */
    public void add(long[] batchDeltas, MetricAggregator[] batchMeasures, int count) {
        int overflowFrom = count;
        synchronized (this) {
            offered += count;
            for (int i = 0; i < count; i++) {
                if (size >= sampleSize) {
                    overflowFrom = i;
                    break;
                }
                deltas[size] = batchDeltas[i];
                measures[size] = batchMeasures[i];
                size++;
            }
            overflowed += count - overflowFrom;
        }
        // report what did not fit directly, outside the lock
        for (int i = overflowFrom; i < count; i++) {
            MetricAggregator m = batchMeasures[i];
            if (m != null) {
                m.report(batchDeltas[i]);
            }
        }
    }

    /**
     * Move all held deltas into the supplied arrays, which must be longer than
     * {@link #getSize()}; the slot after the last entry is left null.
     *
     * @return the number of entries moved
     */
    public synchronized int drainTo(long[] toDeltas, MetricAggregator[] toMeasures) {
        int n = Math.min(size, Math.min(toDeltas.length, toMeasures.length));
        System.arraycopy(deltas, 0, toDeltas, 0, n);
        System.arraycopy(measures, 0, toMeasures, 0, n);
        if (n < toMeasures.length) {
            toMeasures[n] = null;
        }
        // keep anything which did not fit, at the front
        int rest = size - n;
        if (rest > 0) {
            System.arraycopy(deltas, n, deltas, 0, rest);
            System.arraycopy(measures, n, measures, 0, rest);
        }
        for (int i = rest; i < size; i++) {
            measures[i] = null;
        }
        size = rest;
        return n;
    }

    public synchronized int getSize() {
        return size;
    }

    public synchronized int getSampleSize() {
        return sampleSize;
    }

    /**
     * Change the number of deltas the buffer holds; held deltas are kept.
     */
    public synchronized void setSampleSize(int newSize) {
        if (newSize < 1) {
            newSize = 1;
        }
        if (newSize < size) {
            newSize = size;
        }
        if (newSize != deltas.length) {
            long[] d = new long[newSize];
            MetricAggregator[] m = new MetricAggregator[newSize];
            System.arraycopy(deltas, 0, d, 0, size);
            System.arraycopy(measures, 0, m, 0, size);
            deltas = d;
            measures = m;
        }
        sampleSize = newSize;
    }

    /**
     * Share (0..1) of the deltas offered since the last call which overflowed
     * the buffer. Reading the rate starts a new window.
     */
    public synchronized float getSamplingRate() {
        float rate = offered == 0 ? 0f : (float) overflowed / (float) offered;
        offered = 0;
        overflowed = 0;
        return rate;
    }

    public synchronized void clear() {
        for (int i = 0; i < size; i++) {
            measures[i] = null;
        }
        size = 0;
        offered = 0;
        overflowed = 0;
    }
}
