/*
 * Class matcher that accepts whatever AlwaysMatcher accepts, except two exact class names fixed in
 * excludedNames at class load. Equality and hash code depend only on the type, so any two
 * instances count as the same key in a set or map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AlwaysMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;

class ExcludedNamesMatcher extends AlwaysMatcher {
    final PojoMatchPointConfigurer configurer;

    private ExcludedNamesMatcher(PojoMatchPointConfigurer configurer) {
        this.configurer = configurer;
    }

    @Override
    public boolean matches(ClassContext classContext) {
        String className = classContext.getClassName();
        // The comparison is exact and case-sensitive. A null class name from the context would
        // throw NullPointerException here.
        if (className.equals(excludedNames[0]) || className.equals(excludedNames[1])) {
            return false;
        } else {
            return super.matches(classContext);
        }
    }

    @Override
    public int hashCode() {
        // Uses the Class object's hash so it stays consistent with equals, which ignores
        // configurer.
        return ExcludedNamesMatcher.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ExcludedNamesMatcher;
    }

    private static final char[] key9 = {94, 78, 47, 4, 53};
    private static final String[] excludedNames;

    static {
        // decodes the XOR-encoded string constants
        excludedNames = new String[2];
        // Each character is XORed with key9[i % 5]. Unlike the one-character case elsewhere, there
        // is no extra pre-XOR step.
        char[] excludedNames_c0 = "".toCharArray();
        for (int i = 0, n = excludedNames_c0.length; i < n; i++) {
            excludedNames_c0[i] = (char) (excludedNames_c0[i] ^ key9[i % 5]);
        }
        excludedNames[0] = new String(excludedNames_c0).intern();
        char[] excludedNames_c1 = "".toCharArray();
        for (int i = 0, n = excludedNames_c1.length; i < n; i++) {
            excludedNames_c1[i] = (char) (excludedNames_c1[i] ^ key9[i % 5]);
        }
        excludedNames[1] = new String(excludedNames_c1).intern();
    }
}
