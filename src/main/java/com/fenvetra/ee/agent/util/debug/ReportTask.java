/*
 * Runs MethodTimers.report() as the task MethodTimers schedules every 60 seconds, and catches any
 * Throwable from it so the error is logged through MethodTimers' shared logger instead of escaping
 * the scheduled run.
 */
package com.fenvetra.ee.agent.util.debug;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class ReportTask implements JavaSpecificHook
{

    private static final String errorMessage;

    static {
        char[] chars = "".toCharArray();
        final int length = chars.length;
        // Each character is XORed in place with a key chosen by its position modulo 5; index 7,
        // for example, takes the case 2 key.
        for (int i = 0; length > i; i++) {
            final char c = chars[i];
            final char xor;
            switch (i % 5) {
                case 4:
                    xor = '=';
                    break;
                case 3:
                    xor = '\b';
                    break;
                case 2:
                    xor = 'Z';
                    break;
                case 1:
                    xor = '\u0018';
                    break;
                case 0:
                    xor = '\u0018';
                    break;
                default:
                    // Unreachable, since i is never negative and i % 5 is always 0 to 4.
                    throw new AssertionError();
            }
            chars[i] = (char) (c^xor);
        }
        errorMessage = new String(chars).intern();
    }

    public void run()
    {
        try
        {
            MethodTimers.report();
        }
        catch(Throwable e)
        {
            MethodTimers.getLogger().error( errorMessage, e );
        }

    }
}
