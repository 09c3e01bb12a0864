/*
 * Implements the three hooks of InterceptorContextBase by printing fixed messages from a static
 * table to standard output. start and probe only print, and probe returns a fresh Object on each
 * call. trace prints a message followed by its argument. When
 * AFastMethodInterceptor.trackingEnabled is set, trace also raises the counter that is shared
 * through InterceptorContextBase.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

public class InterceptorContext extends InterceptorContextBase
{
    @Override
    void start()
    {
        System.out.println(strings[1]);
    }

    @Override
    Object probe()
    {
        System.out.println(strings[2]);
        return new Object();
    }

    @Override
    void trace(String s)
    {
        // The shared counter is copied into a local and written back only when tracking is on, so
        // with tracking off the counter is left untouched.
        int lvl = InterceptorContextBase.counter;
        System.out.println(strings[0] + s);
        if (AFastMethodInterceptor.trackingEnabled)
        {
            lvl++;
            InterceptorContextBase.counter = lvl;
        }
    }

    /**
     * Holds three messages: index 0 is the trace prefix, 1 is used by start and 2 by probe. The
     * static block below fills it once, at class initialization.
     */
    private static final String strings[];
    static {
        String[] ret = new String[3];
        char[][] methods = {
                "".toCharArray(),
                        "".toCharArray(),
                        "".toCharArray()
        };

        /* strings[0] */
        {
            for (int i = 0, len = methods[0].length; i < len; i++)
            {
                // Each char is XORed with one of five values, chosen by its position modulo 5, so
                // the key repeats every five characters.
                methods[0][i] ^= (char) (i % 5 == 0 ? 0x22:((i%5 == 1 ? 0x1b:(i % 5 == 2 ? 0x4d: (i%5 ==3 ?0x1d: 0x4a)))));
            }

            // Interning makes equal message contents share one String instance.
            ret[0] = new String(methods[0]).intern();
        }

        /* strings[1] */
        {
            for (int i = 0, len = methods[1].length; i < len; i++)
            {
                methods[1][i] ^= (char) (i % 5 == 0 ? 0x22:((i%5 == 1 ? 0x1b:(i % 5 == 2 ? 0x4d: (i%5 ==3 ?0x1d: 0x4a)))));
            }

            ret[1] = new String(methods[1]).intern();
        }

        /* strings[2] */
        {
            for (int i = 0, len = methods[2].length; i < len; i++)
            {
                methods[2][i] ^= (char) (i % 5 == 0 ? 0x22:((i%5 == 1 ? 0x1b:(i % 5 == 2 ? 0x4d: (i%5 ==3 ?0x1d: 0x4a)))));
            }

            ret[2] = new String(methods[2]).intern();
        }

        strings = ret;
    }
}
