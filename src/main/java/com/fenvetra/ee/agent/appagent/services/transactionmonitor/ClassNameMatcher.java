/*
 * Decides whether a class should be matched: a ClassContext matches only when its class name
 * starts with strings[0] and the name of its class loader's class equals strings[1]. Every
 * instance equals every other instance of the same class and all share one hash code, so a
 * hash-based collection keeps at most one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;

class ClassNameMatcher extends TransactionMatcher {

    final InterceptorSettings owner;

    ClassNameMatcher(InterceptorSettings owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean matches(ClassContext context) {
        return context.getClassName().startsWith(strings[0]) && context.getClassLoader().getClass().getName().equals(strings[1]);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && getClass().equals(other.getClass());
    }

    private static final String[] strings = new String[]{decodeString("".toCharArray()), decodeString("".toCharArray())};

    /**
     * Rewrites each character in place by XOR with a key that repeats every five positions, then
     * interns the result so equal decoded texts share one String instance.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 0x61 : (i % 5 == 1 ? 0x6A : (i % 5 == 2 ? 0x45 : (i % 5 == 3 ? 0x4E : 0x1C)))));
        }
        return new String(chars).intern();
    }


}
