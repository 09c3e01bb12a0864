/*
 * A serializable, mutable holder for one metric reading: a value, an optional min/max range, the
 * current value, a sum, a count, a standard deviation and an occurrence count. Each constructor
 * fills a different subset of fields and leaves the rest at zero or false, and the setters allow
 * any later change without checks. The copy constructor and copy() duplicate all nine fields.
 * equals and hashCode both cover every field, comparing the standard deviation through Doubles and
 * hashing it through its DoubleBits bit pattern.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.util.DoubleBits;
import com.fenvetra.ee.util.collections.Doubles;

import java.io.Serializable;

public class MetricValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private long value;
    private long min;
    private long max;
    private long current;
    private long sum;
    private long count;
    /**
     * Only the six-argument constructor forces this to true; the four- and five-argument ones take
     * it from the caller, and the rest leave it false.
     */
    private boolean useRange;
    private double standardDeviation;
    /**
     * No constructor takes this; it changes only through the setter or the copy constructor.
     */
    private int occurances;
    private static final String[] STRINGS;

    static {
        // Built once at class load; toString reads indexes 0 to 6, so the array must keep seven
        // entries in this order.
        STRINGS = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    // Reverses the XOR mask applied to the stored text
    private static String decode(String text) {
        // The key cycles through five values by index modulo 5, so index 7 uses key 118. XOR
        // undoes itself, and interning lets equal results share one instance.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public MetricValue() {
    }

    public MetricValue(long aValue, long aMin, long aMax, boolean aUseRange) {
        // Delegates with a standard deviation of 0; current, sum, count and occurances stay zero.
        this(aValue, aMin, aMax, aUseRange, 0);
    }

    public MetricValue(long aValue) {
        this(aValue, 0, 0, false, 0);
    }

    public MetricValue(long aValue, long aCount) {
        // Only value and count are set; min and max stay 0 and useRange stays false.
        this.value = aValue;
        this.count = aCount;
    }

    public MetricValue(long aValue, long aMin, long aMax, boolean aUseRange, double aStandardDeviation) {
        this.value = aValue;
        this.min = aMin;
        this.max = aMax;
        this.useRange = aUseRange;
        this.standardDeviation = aStandardDeviation;
    }

    public MetricValue(long aValue, long aMin, long aMax, long aCurrent, long aSum, long aCount) {
        this.value = aValue;
        this.min = aMin;
        this.max = aMax;
        this.current = aCurrent;
        this.sum = aSum;
        this.count = aCount;
        // This is the only constructor that sets current and sum, and it always turns the range
        // on; standard deviation stays 0.
        this.useRange = true;
    }

    public MetricValue(MetricValue aMV) {
        // aMV must be non-null. Every field is a primitive, so the new object shares no state with
        // the source.
        this.count = aMV.count;
        this.current = aMV.current;
        this.max = aMV.max;
        this.min = aMV.min;
        this.occurances = aMV.occurances;
        this.standardDeviation = aMV.standardDeviation;
        this.sum = aMV.sum;
        this.useRange = aMV.useRange;
        this.value = aMV.value;
    }

    public long getValue() {
        return this.value;
    }

    public void setValue(long value) {
        this.value = value;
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

    public long getCurrent() {
        return this.current;
    }

    public void setCurrent(long aCurrent) {
        this.current = aCurrent;
    }

    public long getSum() {
        return this.sum;
    }

    public void setSum(long aSum) {
        this.sum = aSum;
    }

    public long getCount() {
        return this.count;
    }

    public void setCount(long aCount) {
        this.count = aCount;
    }

    public boolean isUseRange() {
        return this.useRange;
    }

    public void setUseRange(boolean aUseRange) {
        this.useRange = aUseRange;
    }

    public String toString() {
        // Interleaves STRINGS entries with value, min, max, sum, count, standard deviation and
        // occurances, in that order.
        return STRINGS[5] + this.value + STRINGS[0] + this.min + STRINGS[3] + this.max + STRINGS[1] + this.sum
                + STRINGS[6] + this.count + STRINGS[4] + getStandardDeviation() + STRINGS[2] + getOccurances();
    }

    public void setStandardDeviation(double aStandardDeviation) {
        this.standardDeviation = aStandardDeviation;
    }

    public double getStandardDeviation() {
        return this.standardDeviation;
    }

    public int getOccurances() {
        return this.occurances;
    }

    public void setOccurances(int aOccurances) {
        this.occurances = aOccurances;
    }

    public MetricValue copy() {
        return new MetricValue(this);
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof MetricValue == false) return false;
        MetricValue that = (MetricValue) o;
        // All nine fields must match. The double is compared through Doubles rather than ==.
        return (this.value == that.value) &&
                (this.min == that.min) &&
                (this.max == that.max) &&
                (this.current == that.current) &&
                (this.sum == that.sum) &&
                (this.count == that.count) &&
                (this.useRange == that.useRange) &&
                (Doubles.equal(this.standardDeviation, that.standardDeviation)) &&
                (this.occurances == that.occurances);
    }

    public int hashCode() {
        int hash = 0;
        // >>> binds tighter than ^, so each long folds its high half into its low half; for value
        // 1L<<32, 0x1_0000_0001 casts to the int 1.
        hash = 31 * hash + (int) (this.value ^ this.value >>> 32);
        hash = 31 * hash + (int) (this.min ^ this.min >>> 32);
        hash = 31 * hash + (int) (this.max ^ this.max >>> 32);
        hash = 31 * hash + (int) (this.current ^ this.current >>> 32);
        hash = 31 * hash + (int) (this.sum ^ this.sum >>> 32);
        hash = 31 * hash + (int) (this.count ^ this.count >>> 32);
        hash = 31 * hash + (this.useRange ? 1 : 0);
        // The double is hashed through its long bit pattern and then folded the same way as the
        // long fields.
        long temp = DoubleBits.toLongBits(this.standardDeviation);
        hash = 31 * hash + (int) (temp ^ temp >>> 32);
        hash = 31 * hash + this.occurances;
        return hash;
    }
}
