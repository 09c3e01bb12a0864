/*
 * Applies a bounded addition or subtraction to an Integer value and reports any rejection through
 * the caller's UpdateResult. Each method unboxes its arguments, computes the new value with plain
 * int arithmetic, checks it against the limit, then checks the direction of change, which also
 * catches int wrap-around. On rejection it sets success to false, stores a message formatted from
 * the static messages table and returns null. On acceptance it returns the new value and leaves
 * the result untouched. The static initializer fills messages once, before either method can run.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public class IntegerAdjuster
implements NumericOperation {
    /**
     * Four two-argument format strings: add uses indices 3 and 2, subtract uses 0 and 1.
     */
    private static final String[] messages;

    /**
     * All arguments must be non-null, since unboxing a null throws NullPointerException. Example:
     * current 10, delta 5, max 12 gives 15, which is above 12, so the method returns null; with
     * max 20 it returns 15.
     */
    public static Integer add(Integer currentValue, Integer delta, Integer maxValue, UpdateResult result) {
        int value = currentValue;
        // int addition wraps silently: Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE, which
        // passes the max check below but is then rejected for being smaller than value.
        int newValue = value + delta;
        if (newValue > maxValue) {
            String msg = String.format(messages[3], newValue, maxValue);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        // Only a result no smaller than the start is accepted, so a negative delta is rejected
        // here too; a zero delta returns the value unchanged.
        if (newValue >= value) return newValue;
        String msg = String.format(messages[2], value, newValue);
        result.setSuccess(false);
        result.setMessage(msg);
        return null;
    }

    /**
     * Example: current 10, delta 3, min 5 returns 7; with delta 8 the result is 2, below 5, so the
     * method returns null with messages[0] set.
     */
    public static Integer subtract(Integer currentValue, Integer delta, Integer minValue, UpdateResult result) {
        int value = currentValue;
        int newValue = value - delta;
        if (newValue < minValue) {
            String msg = String.format(messages[0], newValue, minValue);
            result.setSuccess(false);
            result.setMessage(msg);
            return null;
        }
        // Integer.MIN_VALUE - 1 wraps to Integer.MAX_VALUE, which passes the min check but is
        // rejected here for being greater than value.
        if (newValue <= value) return newValue;
        String msg = String.format(messages[1], value, newValue);
        result.setSuccess(false);
        result.setMessage(msg);
        return null;
    }

    static {
        // Builds entries 0 to 3 in order, each with the same per-character XOR loop, and publishes
        // the array only at the end.
        char[] chars;
        int length;
        String[] decoded = new String[4];
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; i < length; ++i) {
            int key;
            char ch = chars[i];
            // The key depends only on i % 5, so positions 0, 5 and 10 share the first key,
            // positions 1, 6 and 11 the second, and so on.
            switch (i % 5) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 71;
                    break;
                }
                case 2: {
                    key = 64;
                    break;
                }
                case 3: {
                    key = 70;
                    break;
                }
                default: {
                    key = 60;
                }
            }
            // XOR with a key below 128 keeps each character within the char range, and applying it
            // twice with the same key restores the input.
            chars[i] = (char)(ch ^ key);
        }
        String string = new String(chars);
        // Interning makes equal strings share one pooled instance.
        decoded[0] = string.intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; i < length; ++i) {
            int key;
            char ch = chars[i];
            switch (i % 5) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 71;
                    break;
                }
                case 2: {
                    key = 64;
                    break;
                }
                case 3: {
                    key = 70;
                    break;
                }
                default: {
                    key = 60;
                }
            }
            chars[i] = (char)(ch ^ key);
        }
        String string2 = new String(chars);
        decoded[1] = string2.intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; i < length; ++i) {
            int key;
            char ch = chars[i];
            switch (i % 5) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 71;
                    break;
                }
                case 2: {
                    key = 64;
                    break;
                }
                case 3: {
                    key = 70;
                    break;
                }
                default: {
                    key = 60;
                }
            }
            chars[i] = (char)(ch ^ key);
        }
        String string3 = new String(chars);
        decoded[2] = string3.intern();
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; i < length; ++i) {
            int key;
            char ch = chars[i];
            switch (i % 5) {
                case 0: {
                    key = 15;
                    break;
                }
                case 1: {
                    key = 71;
                    break;
                }
                case 2: {
                    key = 64;
                    break;
                }
                case 3: {
                    key = 70;
                    break;
                }
                default: {
                    key = 60;
                }
            }
            chars[i] = (char)(ch ^ key);
        }
        String string4 = new String(chars);
        decoded[3] = string4.intern();
        // Assigned last, so messages never holds a partly built array.
        messages = decoded;
    }
}
