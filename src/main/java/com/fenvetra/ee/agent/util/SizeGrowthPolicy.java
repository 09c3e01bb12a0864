package com.fenvetra.ee.agent.util;

/**
 *  Strategy for calculating a new size when a collection needs to allocate and copy all items.
 *
 */
@SuppressWarnings ("WeakerAccess")
public final class SizeGrowthPolicy implements SizePolicy {

    public static final int DEFAULT_MIN_CAPACITY = 10;

    public static final int DEFAULT_MAX_CAPACITY = Integer.MAX_VALUE;

    /** The default growth factor is currently chosen to 1.5 */
    public static final float DEFAULT_GROWTH_FACTOR = 1.5f;

    public final int minCapacity;
    public final int maxCapacity;

    // The growthFraction is one less than the desired growth factor,
    // so that (size * growthFraction) gives the increase in size.
    public final float growthFraction;


    /**
     * Use defaults for min, max and growth factor.
     */
    public SizeGrowthPolicy() {
        this(DEFAULT_MIN_CAPACITY, DEFAULT_MAX_CAPACITY, DEFAULT_GROWTH_FACTOR);
    }


    /**
     * Create a size policy calculator object.
     * @param minCapacity The minimum amount by which the capacity grows.
     *       An assert validates the value is at least one.
     * @param maxCapacity The maximum amount by which the capacity grows.
     *       An assert validates the value is at least minCapacity.
     * @param growthFactor The factor for growing the array each time.  For example,
     *                 2.0 means to double the size of the array.  An assert
     *                 validates the factor is at least 1.0.
     */
    public SizeGrowthPolicy(int minCapacity, int maxCapacity, float growthFactor) {
        assert minCapacity >= 1 : messages[4];
        assert maxCapacity >= minCapacity : messages[2];
        assert growthFactor >= 1.0 : messages[3] + growthFactor + messages[5] ;
        this.minCapacity = minCapacity;
        this.maxCapacity = maxCapacity;
        this.growthFraction = growthFactor - 1.0f;
    }


    /**
     * {@inheritDoc}.
     */
    public int computeCapacity(int currentCapacity, int currentSize, int itemsToAdd) {
        assert (((long) currentSize) + itemsToAdd <= Integer.MAX_VALUE) : messages[1] + (currentSize + itemsToAdd) + "";

        // calculate the increase in size based on growth factor
        long delta = (long)(currentCapacity * growthFraction);

        // cap the delta at the maximum
        delta = Math.min(delta, Integer.MAX_VALUE);

        // delta should be at least minCapacity
        delta = Math.max(minCapacity, (int) delta);

        // delta should be capped at maxCapacity
        delta = Math.min(maxCapacity, (int)delta);

        // the new capacity should be at least current size + items to add
        long newCapacity = Math.max(currentSize + itemsToAdd,
            // and (current capacity plus delta)
            currentCapacity + (int) delta);

        return (int)newCapacity;
    }


    public int requireNonNegative(int index) {
        assert index >= 0 : messages[0];
        return index;
    }

    /**
     * Decodes an encoded string
     * @param s the encoded string
     * @return the decoded string
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // string table
    private static final String[] messages;
	static {
        messages = new String[]{
            	decodeString(""),
            	decodeString(""),
            	decodeString(""),
        		decodeString(""),
        		decodeString(""),
        		decodeString("")
        };
	}
}
