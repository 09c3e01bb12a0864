/*
 * Opens a class-path resource whose name is computed once in the static block, using the class
 * loader of the given handler's class. getResourceAsStream returns null when no such resource
 * exists.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.InputStream;

class ConfigResourceLoader {
    private static final String resourceName;

    static InputStream openResource(ConfigUpdateHandler handler) {
        ClassLoader cl = handler.getClass().getClassLoader();
        return cl.getResourceAsStream(resourceName);
    }

    static {
        // Each character is XORed with a key chosen by its index modulo 5: 76, 117, 71, 74 or 38;
        // for example, index 6 uses 117.
        char[] decodedUnicode = "".toCharArray();
        int size = decodedUnicode.length;
        int index = 0;
        while (size > index) {
            int decoderKey = 24;
            switch (index % 5) {
                case 0:
                    decoderKey = 76;
                    break;
                case 1:
                    decoderKey = 117;
                    break;
                case 2:
                    decoderKey = 71;
                    break;
                case 3:
                    decoderKey = 74;
                    break;
                default:
                    decoderKey = 38;
            }
            decodedUnicode[index] = (char)(decodedUnicode[index] ^ decoderKey);
            index++;
        }
        resourceName = new String(decodedUnicode).intern();
    }
}
