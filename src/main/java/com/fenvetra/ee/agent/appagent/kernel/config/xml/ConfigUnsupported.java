/*
 * Both methods throw UnsupportedOperationException with one message built at class load, so
 * neither returns a value despite its String return type. AppAgentConfigManager calls the first
 * one in restricted mode, and that call fails configuration loading.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

public class ConfigUnsupported {
    private static final String decodedMessage;

    public static String unsupportedFirst() {
        throw new UnsupportedOperationException(decodedMessage);
    }

    public static String unsupportedSecond() {
        throw new UnsupportedOperationException(decodedMessage);
    }

    static {
        // The message is built by XORing each character with 109, 105, 111, 98 or 52 according to
        // its index modulo 5, and the result is then interned.
        char[] decodedUnicode = "".toCharArray();
        int size = decodedUnicode.length;
        int index = 0;
        while (size > index) {
            int decoderKey = 24;
            switch (index % 5) {
                case 0:
                    decoderKey = 109;
                    break;
                case 1:
                    decoderKey = 105;
                    break;
                case 2:
                    decoderKey = 111;
                    break;
                case 3:
                    decoderKey = 98;
                    break;
                default:
                    decoderKey = 52;
            }
            decodedUnicode[index] = (char)(decodedUnicode[index] ^ decoderKey);
            index++;
        }
        decodedMessage = new String(decodedUnicode).intern();
    }
}
