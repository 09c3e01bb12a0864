/*
 * Class loader that runs its whole parent-first fallback lookup while holding the loader
 * instance's own monitor. It supplies a two-entry array of bootstrap field names, decoded when the
 * class initializes.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.net.URL;

class SynchronizedAgentClassLoader extends AgentClassLoader {
    private static final String names[] = { decode(""), decode(""), };

    SynchronizedAgentClassLoader(URL[] urls, ClassLoader parent, String name) {
        super(urls, parent, name);
    }

    SynchronizedAgentClassLoader(URL[] urls, String name) {
        super(urls, name);
    }

    // The whole parent-first lookup runs under the loader's own lock
    @Override
    protected synchronized Class<?> loadClassFallback(String name, boolean resolve) throws ClassNotFoundException {
        // Because the method is synchronized, concurrent fallback loads through one loader run one
        // at a time, whatever the class name.
        return this.loadClassParentFirst(name, resolve);
    }

    @Override
    protected String[] getBootstrapFieldNames() {
        return SynchronizedAgentClassLoader.names;
    }

    // Decodes an encoded string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same position-cycled XOR as the other decoders, but with keys 96, 31, 55, 51 and 88
            // and with no single-character pre-step; interning makes equal results share one
            // instance.
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
