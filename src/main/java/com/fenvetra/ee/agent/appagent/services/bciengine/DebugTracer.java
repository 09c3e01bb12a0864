/*
 * Prints fixed texts to standard output, looked up by index in a three-entry table that decode
 * builds when the class loads. printAndCreate also hands back a fresh Object on each call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class DebugTracer
    implements ClassLoaderHook
{
    /**
     * Index 0 is printed by printAndCreate, 1 by printStart and 2 by printMessage as a prefix.
     */
    private static final String[] messages = new String[] {
            decode("".toCharArray()),
            decode("".toCharArray()), decode("".toCharArray()) };

    public void printStart()
    {
        System.out.println(messages[1]);
    }

    public Object printAndCreate() {
        System.out.println(messages[0]);
        // Each call returns a new instance, so two results are never the same object.
        return new Object();
    }

    public void printMessage(String msg)
    {
        // String concatenation prints a null msg as the text null.
        System.out.println(messages[2] + msg);
    }

    /**
     * Same loop as the engine's decode but with its own five keys, chosen by position modulo 5; it
     * changes the array it receives.
     */
    private static String decode(char[] s) {
        int limit = s.length;

        for (int counter = 0; counter < limit; counter++) {
            int type = counter % 5;
            switch (type) {
            case 0:
                s[counter] = (char)(s[counter] ^ 'c');
                break;
            case 1:
                s[counter] = (char)(s[counter] ^ 'q');
                break;
            case 2:
                s[counter] = (char)(s[counter] ^ 's');
                break;
            case 3:
                s[counter] = (char)(s[counter] ^ 'o');
                break;
            default:
                s[counter] = (char)(s[counter] ^ 'm');
            }

        }

        return new String(s).intern();
    }
}
