/*
 * Gives an exit-call context a display name read from a target object by a reflective path and
 * remembers the result. getDisplayName looks up the path in strings[1] through ReflectionHelper.
 * On failure it logs strings[0] with the caller's logger. Whatever it got, including null, is
 * stored in cachedName. Both strings are decoded in the static block before any instance can
 * exist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveNameSource extends ExitCallContext
{
    /**
     * May be null, in which case no lookup is attempted and the name is null.
     */
    private final Object target;
    /**
     * A null value here means either "never resolved" or "resolved to null"; the code does not
     * tell these apart.
     */
    private String cachedName;
    private static final String[] strings;
    
    public ReflectiveNameSource(final ExitCallInterceptor interceptor, final Object target) {
        super(interceptor);
        this.target = target;
    }
    
    public String getDisplayName(final Logger logger) {
        // Only a non-null name is served from the cache. A null target, a null path value or a
        // failed lookup leads to another lookup on every call.
        if (this.cachedName != null) {
            return this.cachedName;
        }
        String displayName = null;
        if (this.target != null) {
            try {
                // A path value that is not a String makes this cast throw ClassCastException,
                // which is not caught here.
                displayName = (String)ReflectionHelper.getPathValue(this.target, ReflectiveNameSource.strings[1]);
            }
            catch (ReflectionException2 e) {
                // Logs through the caller's logger and leaves displayName null, so the failure is
                // cached as null and retried next time.
                logger.error(ReflectiveNameSource.strings[0], e);
            }
        }
        this.cachedName = displayName;
        return displayName;
    }
    
    static {
        // Index 0 is the error message and index 1 is the reflective path.
        final String[] values = new String[2];
        values[0] = decode("".toCharArray());
        values[1] = decode("".toCharArray());
        strings = values;
    }
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Overwrites the caller's array, XORing index i with 49, 96, 102, 43 or 123 by i mod 5.
        // Index 6, for example, uses 96. The result is interned.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 49;
                    break;
                }
                case 1: {
                    length = 96;
                    break;
                }
                case 2: {
                    length = 102;
                    break;
                }
                case 3: {
                    length = 43;
                    break;
                }
                default: {
                    length = 123;
                    break;
                }
            }
            final int obfs_key = length;
            length = mangledChars[pos];
            mangledChars[pos] = (char)(length ^ obfs_key);
            i = i + 1;
        }
        return new String(mashedChars).intern();
    }
}
