package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

/**
 * Response time statistics of a business transaction: count, mean and standard deviation.
 */
public class BusinessTransactionMetrics extends TimedMetricAggregator {

    private double mean;
    private double squares;

    @Override
    public synchronized void record(long newValue) {
        super.record(newValue);
        double delta = newValue - mean;
        mean += delta / count;
        squares += delta * (newValue - mean);
    }

    @Override
    public synchronized void reset() {
        super.reset();
        mean = 0;
        squares = 0;
    }

    public synchronized int getCount() {
        return (int) count;
    }

    public synchronized float getMean() {
        return (float) mean;
    }

    public synchronized float getStdDev() {
        return count < 2 ? 0f : (float) Math.sqrt(squares / (count - 1));
    }
}
