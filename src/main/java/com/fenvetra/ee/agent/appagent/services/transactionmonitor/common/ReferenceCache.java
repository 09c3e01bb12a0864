/*
 * Bounded map from arbitrary objects to async correlation contexts. Keys are held weakly and
 * compared by identity, so an entry does not keep its key alive and two equal but distinct objects
 * are separate keys. Values are held strongly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.EventListener;
import com.fenvetra.ee.util.collections.bounded.OverflowPolicy;

public class ReferenceCache {
    final Cache<Object, AsyncCorrelationContext> cache;
    private static final String[] strings;

    static {
        String[] stringArray = new String[2];
        char[] cArray = "".toCharArray();
        stringArray[0] = decodeString(cArray);
        cArray = "".toCharArray();
        stringArray[1] = decodeString(cArray);
        strings = stringArray;
    }

    public ReferenceCache(EventListener bse) {
        // Weak keys, strong values and identity comparison are combined with the limit 10000 and
        // OverflowPolicy.STANDARD. The listener is handed to the cache.
        this.cache = new BoundedCache<Object, AsyncCorrelationContext>(16, 0.75f, 16, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, bse, ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS, 10000, OverflowPolicy.STANDARD, strings[1], strings[0]);
    }

    public AsyncCorrelationContext put(Object key, AsyncCorrelationContext async) {
        return this.cache.put(key, async);
    }

    public AsyncCorrelationContext putIfAbsent(Object key, AsyncCorrelationContext async) {
        return this.cache.putIfAbsent(key, async);
    }

    public AsyncCorrelationContext remove(Object key) {
        AsyncCorrelationContext asyncCorrelationContext = this.cache.remove(key);
        // A context that still has pending work is put back, so a removal only takes effect once
        // its pending count reaches 0. For example, a context with pending count 2 is removed and
        // reinserted, and containsKey stays true. The caller gets the context either way, and
        // putIfAbsent keeps any entry another thread added in the meantime.
        if (asyncCorrelationContext != null && asyncCorrelationContext.getPendingCount() > 0) {
            this.putIfAbsent(key, asyncCorrelationContext);
        }
        return asyncCorrelationContext;
    }

    public boolean containsKey(Object key) {
        return this.cache.containsKey(key);
    }

    // XOR-decodes the characters in place with a repeating five-value key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
