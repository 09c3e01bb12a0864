/*
 * Chooses and builds the one KernelService used by the agent, during class initialization. The
 * choice comes from AgentKernel's singleton: with no agent info it uses the default kernel class,
 * otherwise it maps the agent type to a class name. loadKernel instantiates that name by
 * reflection and falls back in two stages. Class names and log messages are kept XOR-encoded and
 * decoded in the static block before any loading begins. getInstance and getKernel both return the
 * cached instance.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentKernelLoader {

    /**
     * Assigned once in the static block, before any caller can reach getInstance or getKernel.
     */
    private static com.fenvetra.ee.agent.appagent.kernel.spi.KernelService kernelInstance;
    private static final Logger log;
    private static final String pojoKernelClassName;
    private static final String servletKernelClassName;
    private static final String defaultKernelClassName;
    private static final String standaloneKernelClassName;
    private static final String jmsKernelClassName;
    private static final String webServiceKernelClassName;
    private static final String springKernelClassName;
    private static final String remotingKernelClassName;
    /**
     * Log messages for loadKernel's fallback path: 0 and 2 for the first failure, 1 and 3 for the
     * second.
     */
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[4];
        // Every name is decoded before the kernel is chosen, because the switch and loadKernel's
        // fallback both read these fields.
        springKernelClassName = decodeString(prepareChars(""));
        remotingKernelClassName = decodeString(prepareChars(""));
        servletKernelClassName = decodeString(prepareChars(""));
        jmsKernelClassName = decodeString(prepareChars(""));
        webServiceKernelClassName = decodeString(prepareChars(""));
        pojoKernelClassName = decodeString(prepareChars(""));
        defaultKernelClassName = decodeString(prepareChars(""));
        standaloneKernelClassName = decodeString(prepareChars(""));
        strings[0] = decodeString(prepareChars(""));
        strings[1] = decodeString(prepareChars(""));
        strings[2] = decodeString(prepareChars(""));
        strings[3] = decodeString(prepareChars(""));
        decodedStrings = strings;

        // log is assigned before any loadKernel call because loadKernel's catch blocks log through
        // it; a null log there would throw out of class initialization.
        log = Logger.getLogger(decodeString(prepareChars("")));
        // Without agent info the agent type is never asked for, and the default kernel class is
        // loaded directly.
        if (AgentKernel.getInstance().getAgentInfo() == null) {
            kernelInstance = loadKernel(defaultKernelClassName);
        } else {
            AgentType currAgentType = AgentKernel.getInstance().getAgentType();
            switch (currAgentType) {
                case POJO:
                    kernelInstance = loadKernel(pojoKernelClassName);
                    break;
                case SERVLET:
                    kernelInstance = loadKernel(servletKernelClassName);
                    break;
                case STANDALONE:
                    kernelInstance = loadKernel(standaloneKernelClassName);
                    break;
                case JMS:
                    kernelInstance = loadKernel(jmsKernelClassName);
                    break;
                case WEB_SERVICE:
                    kernelInstance = loadKernel(webServiceKernelClassName);
                    break;
                case SPRING:
                    kernelInstance = loadKernel(springKernelClassName);
                    break;
                case REMOTING:
                    kernelInstance = loadKernel(remotingKernelClassName);
                    break;
                default:
                    kernelInstance = loadKernel(defaultKernelClassName);
            }
        }
    }

    /**
     * Two-stage fallback: a failure on className is logged and the default class is tried, and if
     * that fails too a DefaultPojoAgentKernel is built with new, skipping reflection. Failures
     * outside Exception, such as Errors, are not caught here. A ClassCastException from the cast
     * is an Exception, so a loaded class that is not a KernelService also falls back. Example: if
     * the servlet kernel class is missing, messages 0 and 2 are logged and the default kernel is
     * returned.
     */
    private static com.fenvetra.ee.agent.appagent.kernel.spi.KernelService loadKernel(String className){
        try {
            return (com.fenvetra.ee.agent.appagent.kernel.spi.KernelService) ReflectionHelper.instantiate(ReflectionHelper.loadClass(className));
        }catch(Exception e){
            log.error(decodedStrings[0], e);
            try{
                log.error(decodedStrings[2]);
                return (com.fenvetra.ee.agent.appagent.kernel.spi.KernelService) ReflectionHelper.instantiate(ReflectionHelper.loadClass(defaultKernelClassName));
            }catch(Exception ee){
                log.error(decodedStrings[1], ee);
                log.error(decodedStrings[3]);
                return new DefaultPojoAgentKernel();
            }
        }
    }

    public static com.fenvetra.ee.agent.appagent.kernel.spi.KernelService getInstance() {
        return kernelInstance;
    }

    public static com.fenvetra.ee.agent.appagent.kernel.spi.KernelService getKernel() {
        return kernelInstance;
    }

    /**
     * Only a one-char array gets this extra XOR with 49. Longer arrays are returned unchanged, and
     * the array is a fresh copy from toCharArray.
     */
    private static char[] prepareChars(String s){
        char[] c = s.toCharArray();
        if(c.length == 1)
            c[0] = (char)(c[0]^49);
        return c;
    }

    /**
     * XORs each char with a key chosen by its position mod 5 (89, 47, 79, 27, 49, repeating).
     * Example: the char at index 7 uses key 79. A one-char input already XORed with 49 in
     * prepareChars ends up XORed with 49^89 = 104.
     */
    private static String decodeString(char[] c){
        // k is recomputed after i is incremented, so it always equals i%5 for the current index.
        for (int i=0,k=0;i<c.length;i++,k=i%5){
            int decodeChar;
            switch (k) {
                case 0:
                    decodeChar = 89;
                    break;
                case 1:
                    decodeChar = 47;
                    break;
                case 2:
                    decodeChar = 79;
                    break;
                case 3:
                    decodeChar = 27;
                    break;
                case 4:
                    decodeChar = 49;
                    break;
                default:
                    decodeChar = c[i];
            }
            c[i] = (char)(c[i]^decodeChar);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(c).intern();
    }
}
