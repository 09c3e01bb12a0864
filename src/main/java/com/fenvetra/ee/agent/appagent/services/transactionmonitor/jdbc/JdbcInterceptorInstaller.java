/*
 * Registers four class-interceptor bindings with an instrumentation context. Each binding pairs a
 * ClassMatcher built from one decoded name with a console hook or listener. The names are decoded
 * once in the static initializer, and register uses them in the order 0, 2, 3, 1. The constructor
 * accepts a context but stores nothing, so all work goes through the static register method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

public class JdbcInterceptorInstaller implements ClassModule
{
    /**
     * Filled in the static block; index i here is not the i-th binding added, since register reads
     * the entries as 0, 2, 3, 1.
     */
    private static final String[] strings;

    static
    {
        String[] decoded = new String[4];
        decoded[0] = decode("".toCharArray());

        decoded[1] = decode("".toCharArray());

        decoded[2] = decode("".toCharArray());

        decoded[3] = decode("".toCharArray());

        strings = decoded;
    }

    public JdbcInterceptorInstaller(InstrumentationContext paramInstrumentationContext)
    {
    }

    /**
     * Each call adds four bindings to the context's binding registry.
     */
    public static void register(InstrumentationContext instrumentationContext) {
        ClassMatcher firstMatcher = new ClassMatcher(strings[0]);

        instrumentationContext.getBindingRegistry().addBinding(new ClassInterceptorBinding(firstMatcher, new ConsolePrintHookAlt(null)));

        ClassMatcher secondMatcher = new ClassMatcher(strings[2]);

        instrumentationContext.getBindingRegistry().addBinding(new ClassInterceptorBinding(secondMatcher, new ConsolePrintHook(null)));

        ClassMatcher thirdMatcher = new ClassMatcher(strings[3]);

        instrumentationContext.getBindingRegistry().addBinding(new ClassInterceptorBinding(thirdMatcher, new ConsolePrintListener(null)));

        ClassMatcher fourthMatcher = new ClassMatcher(strings[1]);

        instrumentationContext.getBindingRegistry().addBinding(new ClassInterceptorBinding(fourthMatcher, new ConsoleTraceListener(null)));
    }

    /**
     * XORs each char in place with 113, 64, 61, 48 or 58, cycling by index; for example, index 6
     * gives 6 mod 5 = 1 and uses key 64. The result is interned.
     */
    private static String decode(char[] string)
    {
        int size = string.length;
        char[] token = string;
        for (int i = 0; i < size; i++)
            switch (i % 5) {
            case 0:
                token[i] ^= 113;
                break;
            case 1:
                token[i] ^= 64;
                break;
            case 2:
                token[i] ^= 61;
                break;
            case 3:
                token[i] ^= 48;
                break;
            case 4:
                token[i] ^= 58;
                break;
            }
        return new String(token).intern();
    }
}
