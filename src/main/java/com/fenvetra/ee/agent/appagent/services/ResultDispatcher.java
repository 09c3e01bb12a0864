/*
 * Hands a batch of pending results to a ResultHandler when run as a hook. An empty batch triggers
 * onEmpty. Otherwise the handler processes a new map filled from the pending results, and a
 * BciEngineException2 it throws is logged instead of being passed on.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.javaspecific.ValueHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

class ResultDispatcher
        implements JavaSpecificHook {
    private static final Logger log = Logger.getLogger(xorDecode(xorChars("")));
    private static final String message = xorDecode(xorChars(""));

    /**
     * Passed in by the caller; this class only reads it.
     */
    private CacheMap<String, ValueHolder<Integer>> pendingResults;
    private ResultHandler handler;

    ResultDispatcher(
            CacheMap<String, ValueHolder<Integer>> pendingResults,
            ResultHandler handler) {
        this.pendingResults = pendingResults;
        this.handler = handler;
    }

    public void run() {
        // Returning right after onEmpty means process is never called with an empty map.
        if (pendingResults.isEmpty()) {
            handler.onEmpty();
            return;
        }

        CacheMap<String, ValueHolder<Integer>> temp =
                new CacheMap<String, ValueHolder<Integer>>();

        // The handler gets this new map rather than pendingResults, so entries added to
        // pendingResults after putAll are not in this batch.
        temp.putAll(pendingResults);

        try {
            handler.process(temp);
        } catch (BciEngineException2 e) {
            // The log text is the class's simple name followed by a fixed message.
            e.log(log, getClass().getSimpleName() + message);
        }
    }

    private static char[] xorChars(String s) {
        char[] strChars = s.toCharArray();
        if (strChars.length == 1) {
            strChars[0] = (char) (strChars[0] ^ 66);
        }
        return strChars;
    }

    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
