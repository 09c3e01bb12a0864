/*
 * Keeps one process-wide RequestFactory in a static field, which is filled when the class
 * initializes. A system property may name an implementation class, which is created reflectively,
 * and RequestFactoryImpl is used when the property is absent or creation fails. Callers read the
 * factory with getKernel, may replace it with setKernel, and resetKernel repeats the property
 * lookup.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory;

public final class AgentKernelHolder {
    private static RequestFactory instance;
    private static final String strings;

    static {
        // This must be assigned before loadKernel runs, because loadKernel uses it as the property
        // key, and System.getProperty throws NullPointerException on a null key.
        strings = decodeString("");
        loadKernel();
    }

    private AgentKernelHolder() {
    }

    private static void loadKernel() {
        String kernelImplClassName = System.getProperty(strings);
        if (kernelImplClassName != null) {
            try {
                // The class needs an accessible no-argument constructor and must be a
                // RequestFactory. Otherwise the failure is caught below and printed to stderr.
                instance = ((RequestFactory) Class.forName(kernelImplClassName)
                        .newInstance());
            } catch (Throwable e) {
                e.printStackTrace(System.err);
            }
        }
        if (instance == null) {
            instance = new RequestFactoryImpl();
        }
    }

    public static RequestFactory getKernel() {
        return instance;
    }

    public static void setKernel(RequestFactory instance) {
        AgentKernelHolder.instance = instance;
    }

    public static void resetKernel() {
        // Clearing the field first means a missing or failing property yields a fresh
        // RequestFactoryImpl instead of keeping a factory installed through setKernel.
        instance = null;
        loadKernel();
    }

    /**
     * XORs each char with a repeating five-value key, indexed by position modulo 5, and returns
     * the interned result.
     */
    private static String decodeString(String x) {
        char[] chars = x.toCharArray();
        int count = chars.length;
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (chars[i] ^ (new int[]{65, 2, 34, 82, 33})[(i % 5)]);
        }
        return new String(chars).intern();
    }
}
