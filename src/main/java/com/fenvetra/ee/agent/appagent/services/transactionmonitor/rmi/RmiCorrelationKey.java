/*
 * Builds and caches a correlation key for one RMI exit call from the request object given at
 * construction. buildKey joins a static prefix, the source name and the source id. The name and id
 * are each read once by reflection through RmiReflectionValues and then kept in a field, so later
 * calls reuse the same strings without touching the target again. All three fields are tested for
 * null before use, so a read that returned null is retried on the next call. No field is
 * synchronized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiCorrelationKey extends ExitCallContext {
    private final Object target;
    private static final String prefix = xorToString("".toCharArray());
    private static final String separator = xorToString("".toCharArray());

    private String sourceName;
    private String sourceId;
    private String cachedKey;

    public RmiCorrelationKey(ExitCallInterceptor exitCallInterceptor, Object wlsReqObj) {
        super(exitCallInterceptor);
        this.target = wlsReqObj;
    }

    /**
     * The key is put together on the first call and kept, so later changes to the target object do
     * not show up in the string returned.
     */
    public String buildKey(Logger logger) {
        if (this.cachedKey == null) {
            this.cachedKey = prefix + getSourceName(logger) + "" + getSourceId(logger);
        }
        return this.cachedKey;
    }

    public String getSourceName(Logger logger) {
        if (this.sourceName == null) {
            this.sourceName = RmiReflectionValues.getStringField(this.target, logger);
        }
        return this.sourceName;
    }

    public String getSourceId(Logger logger) {
        if (this.sourceId == null) {
            this.sourceId = RmiReflectionValues.getIntFieldAsString(this.target, logger);
        }
        return this.sourceId;
    }

    // Decodes the obfuscated string constants.
    private static String xorToString(char[] c) {
        // Each character is XORed in place with one of five keys chosen by its index modulo 5. For
        // example, index 7 gives 7 % 5 = 2, which uses key 74. The result is interned, so equal
        // constants share one String instance.
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 104;
                    break;
            }
            c[i] ^= key;
        }
        return new String(c).intern();
    }
}
