/*
 * Provides entry and exit hooks for monitored business methods. Each call checks the config's
 * enabled flag, reads the guid from the transaction context, and passes control to GuidDispatcher
 * only when the flag is set and a guid is present. The GuidMonitorConfig is created from the
 * service context in the constructor. The same instance is passed to the dispatcher on every call,
 * so reloads are seen at once. The monitor stays inactive until that config has loaded and
 * validated a file. A missing context or a missing guid is logged at debug level, and the hook
 * simply returns.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidMonitor {
    private static final String[] MESSAGES = {decode(prepare("")),
            decode(prepare(""))};
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    /**
     * This is the only config instance. External code reaches it through getConfig to call
     * setDataConfig, which starts file watching.
     */
    private GuidMonitorConfig config;

    public GuidMonitor(ServiceContext serviceContext) {
        config = new GuidMonitorConfig(serviceContext);
    }

    public GuidMonitorConfig getConfig() {
        return config;
    }

    public void onEntry(Object bizMthd, TransactionContext2 context) {
        // enabled is volatile, so a reload on another thread takes effect on the next call.
        if (!config.isEnabled()) {
            // not enabled yet
            return;
        }
        String guid = getGuid(context);

        if (guid == null) {
            // no guid found
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[1]);
            }
            return;
        }
        dispatchEntry(bizMthd, guid);
    }

    public void onExit(Object bizMthd, TransactionContext2 context) {
        if (!config.isEnabled()) {
            // not enabled yet
            return;
        }
        String guid = getGuid(context);

        if (guid == null) {
            // no guid found
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[1]);
            }
            return;
        }
        dispatchExit(bizMthd, guid);
    }

    /**
     * Returns null in two cases, each with its own debug message. MESSAGES[0] is logged when there
     * is no context, and MESSAGES[1] when the context holds no guid.
     */
    private String getGuid(TransactionContext2 context) {
        if (context == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[0]);
            }
            return null;
        }
        String guid = context.getGuid();
        if (guid == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(MESSAGES[1]);
            }
            return null;
        }
        return guid;
    }

    /**
     * Runs only after the enabled check and a non-null guid have both passed.
     */
    private void dispatchEntry(Object bizMthd, String guid) {
        // this dispatcher will handle all the exceptions
        GuidDispatcher.dispatchEntry(config, bizMthd, guid);
    }

    private void dispatchExit(Object bizMthd, String guid) {
        // this dispatcher will handle all the exceptions
        GuidDispatcher.dispatchExit(config, bizMthd, guid);
    }

    /**
     * The char is XORed only for a one-char input; any other length is returned unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5, then interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
