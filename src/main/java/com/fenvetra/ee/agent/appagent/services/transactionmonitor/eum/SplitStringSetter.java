/*
 * Splits a string at a position into a prefix and a suffix, each stored as null when empty, for
 * callers that read them through getPrefix and getSuffix. setValue reflectively calls a
 * single-String method named by lookupName on the target, and parseValue returns its input
 * unchanged. The static block sets lookupName before any instance exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

class SplitStringSetter extends SettableValueBase<String> {
    private static final String lookupName;

    String prefix;
    String suffix;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0, len = chars.length; i < len; i++)
        {
            char c = chars[i];
            switch(i % 5)
            {
                case 0: c ^= 70; break;
                case 1: c ^= 13; break;
                case 2: c ^= 1; break;
                case 3: c ^= 65; break;
                default: c ^= 125;
            }
            chars[i] = c;
        }
        lookupName = new String(chars).intern();
    }

    /**
     * For "abcdef" and start 2, the prefix is "ab" and the suffix "cdef". A start of 0 makes the
     * prefix null, and a start equal to the length makes the suffix null. A start outside 0 to the
     * length throws StringIndexOutOfBoundsException.
     */
    public SplitStringSetter(String stringValue, int start) {
        int counter = SettableValueBase.counter;
        prefix = stringValue.substring(0, start);
        if (prefix.equals("")) prefix = null;
        suffix = stringValue.substring(start);
        if (suffix.equals("")) suffix = null;
        // Flips the shared toggleFlag once per construction whenever SettableValueBase.counter is
        // non-zero.
        if (counter != 0) AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
    }

    @Override
    public void setValue(Object context, String value) throws ReflectionException2 {
        int counter = SettableValueBase.counter;
        ReflectionHelper.invokeMethodChecked(context, lookupName, ReflectUtil.stringArgTypes, new String[] {
                value
        });
        if (AFastMethodInterceptor.toggleFlag) {
            counter++;
            SettableValueBase.counter = counter;
        }
    }

    @Override
    public String parseValue(String url) throws ReflectionException2 {
        return url;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }
}
