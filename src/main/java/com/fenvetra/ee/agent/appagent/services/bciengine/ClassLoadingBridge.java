/*
 * Declares operations for transforming, defining, loading and resolving classes against a given
 * class loader, plus two name constants that are computed when the interface initializes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Set;

public interface ClassLoadingBridge {

    /**
     * Both constants are produced by the private helper below during interface initialization.
     */
    public static final String bootName = decodeChars("".toCharArray());
    public static final String[] aliases = { decodeChars("".toCharArray()) };

    boolean isAttachable(ClassLoader loader);

    ClassTransformResult transformClass(Class<?> source, byte[] bytecode);

    ClassTransformResult defineNamedClass(String bootName, byte[] bytecode, ClassLoader target);

    ClassTransformResult loadNamedClass(String bootName, ClassLoader loader);

    void setEnabled(boolean enabled);

    ClassTransformResult resolveClassFor(Object className, ClassLoader loader);

    Set<String> getClassNames();

    boolean isLoaderReady(ClassLoader loader);

    com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext getSpi();

    /**
     * A private interface helper that XORs each char in place with a key chosen by index modulo 5
     * and then interns the result.
     */
    private static String decodeChars(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; i++) {
            encoded[i] = (char) (encoded[i] ^ (char) switch (i % 5) {
                case 0:
                    yield 86;
                case 1:
                    yield 76;
                case 2:
                    yield 8;
                case 3:
                    yield 118;
                default:
                    yield 124;
            });
        }

        return new String(encoded).intern();
    }
}
