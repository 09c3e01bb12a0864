package com.fenvetra.ee.controller.api.dto;

public class RawMetricValue implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long sum;
    private long count;
    private long min;
    private long max;
    private long current;

    public long getSum() {
        return this.sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public long getCount() {
        return this.count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getMin() {
        return this.min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return this.max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public RawMetricValue() {
    }

    public RawMetricValue(long sum, long count, long min, long max, long current) {
        this.sum = sum;
        this.count = count;
        this.min = min;
        this.max = max;
        this.current = current;
    }

    @Override
    public String toString() {
        return "sum=" + this.sum + " count=" + this.count + " min=" + this.min + " max=" + this.max + " current=" + this.current;
    }
}
