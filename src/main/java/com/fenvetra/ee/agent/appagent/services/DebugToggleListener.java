/*
 * Logs each event it receives at debug level and, when the static flag
 * CacheKey.dataByTransactionId is set, flips the static AFastMethodInterceptor.toggleState that
 * all code in the process shares, so the flag gates a process-wide switch.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.collections.EventListener;

class DebugToggleListener implements EventListener
{
    private DebugToggleListener() { }

    /**
     * The access argument is ignored; construction only runs the private no-argument constructor.
     */
    DebugToggleListener(AgentConfigManagerAccess access) {
        this();
    }

    public void handleEvent(Object dto) {
        boolean flag = CacheKey.dataByTransactionId;
        AgentConfigManager.getLogger().debug(strings[0] + dto + strings[1]);
        if (flag) {
          // Each qualifying event inverts the shared state, so two events in a row restore the
          // starting value.
          AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
        }
    }

    private static final String[] strings = new String[] {
            decode("".toCharArray()), 
            decode("".toCharArray())};

    /**
     * XORs each character in place with one of five keys chosen by index mod 5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 124; break;
                case 1: key = 85; break;
                case 2: key = 26; break;
                case 3: key = 14; break;
                default: key = 77; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
