/*
 * HttpClientMessage that stands for a response with no content. Message, payload and bytes are all
 * null, and it reports itself as neither closed nor enabled. Its name is decoded once at class
 * load with a per-position XOR key.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.httpclient.HttpClientMessage;

public class EmptyHttpClientResponse extends HttpClientMessage {

    public static int sharedCounter = 0;

    private static final String decodedStrings;

    static {
        // Each char is XORed with a key picked by index mod 5 (19, 64, 101, 11, 117). The interned
        // result is what getName returns.
        char[] c = "".toCharArray();
        for (int i=0,k=0;i<c.length;i++,k=i%5) {
            char curChar = c[i];
            int decodeChar;
            switch (k) {
                case 0:
                    decodeChar = 19;
                    break;
                case 1:
                    decodeChar = 64;
                    break;
                case 2:
                    decodeChar = 101;
                    break;
                case 3:
                    decodeChar = 11;
                    break;
                case 4:
                    decodeChar = 117;
                    break;
                default:
                    decodeChar = curChar;
            }
            c[i] = (char)(curChar^decodeChar);
        }
        decodedStrings = new String(c).intern();
    }

    @Override
    public String getMessage() {
        // Callers must handle null here; the other content getters also return null.
        return null;
    }

    @Override
    public Object getPayload() {
        return null;
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

    @Override
    public boolean isClosed() {
        // Reports open but disabled, so callers that check isEnabled can skip the null content.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return decodedStrings;
    }
}
