/*
 * Turns a reported failure into a one-time shutdown of the agent's method interception. A switch
 * built with an expected flag acts only when that flag differs from JavaAgent.agentFlag. It then
 * logs a warning through a console boot logger and marks interception as disabled.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;

public class AgentFailureSwitch {
    /**
     * Compared with JavaAgent.agentFlag on each failure; a failure is acted on only when the two
     * differ.
     */
    private final boolean expectedFlag;
    protected static final IAgentBootLogger logger;
    private static final String[] strings;

    static {
        strings = new String[]{xorToString("".toCharArray()), xorToString("".toCharArray())};
        logger = new SysOutAgentBootLogger();
    }

    public AgentFailureSwitch(boolean expected) {
        this.expectedFlag = expected;
    }

    public void onFailure(String msg) {
        if (this.expectedFlag != JavaAgent.agentFlag) {
            disableAgent(msg);
        }
    }

    /**
     * Returns at once if interception is already disabled, so repeated failures log one warning.
     * Otherwise it logs the message between strings[1] and strings[0], and only then sets the
     * disabled flag.
     */
    private void disableAgent(String msg) {
        if (BaseMethodInterceptorDelegatorBoot.isDisabled()) {
            return;
        }
        logger.warn(strings[1]
                + msg + strings[0]);

        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
    }

    // decodes an obfuscated string constant
    private static String xorToString(char[] chars) {
        char[] ac;
        // Works in place on the given array: each char is XORed with one of five keys chosen by
        // its index modulo 5, and the resulting string is interned.
        int j = (ac = chars).length;
        for (int i = 0; i < j; i++) {
            char c = ac[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 73;
                    break;
                case 1:
                    n = 123;
                    break;
                case 2:
                    n = 80;
                    break;
                case 3:
                    n = 121;
                    break;
                default:
                    n = 25;
                    break;
            }
            ac[i] = ((char) (c ^ n));
        }
        return new String(ac).intern();
    }
}
