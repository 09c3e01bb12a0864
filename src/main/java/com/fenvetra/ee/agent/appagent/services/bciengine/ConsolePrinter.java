/*
 * Prints fixed console messages built at class initialisation from three stored strings, each
 * character XOR-ed with a mask repeating every five positions; printMessage uses the second string
 * as a prefix, and createObject prints the third before returning a new Object.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class ConsolePrinter
{
    private static final String[] strings;

    static
    {
        String[] encoded = new String[]{"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int maskByte;
                switch (i % 5)
                {
                    case 0: maskByte = 97; break;
                    case 1: maskByte = 100; break;
                    case 2: maskByte = 114; break;
                    case 3: maskByte = 53; break;
                    default:
                        maskByte = 5; break;
                }
                // The mask depends only on position, so index 5 reuses the mask of index 0.
                chars[i] = (char) (chars[i] ^ maskByte);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    void printDefault()
    {
        System.out.println(strings[0]);
    }

    Object createObject()
    {
        System.out.println(strings[2]);
        return new Object();
    }

    void printMessage(String message)
    {
        System.out.println(strings[1] + message);
    }


}
