/*
 * Keeps three bounded concurrent caches that map arbitrary key objects to transaction entries,
 * registration requests and transaction states. Each cache is built to compare keys by identity,
 * to hold keys as WEAK references and to hold values as STRONG references. The public methods are
 * one-line delegations, one put and one remove per cache. takeInterceptor can either read a
 * request or take it out. The constructor reads the static strings array, and class initialization
 * fills that array before any instance can be created.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RegistrationRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionEntry;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import com.fenvetra.ee.util.collections.bounded.BoundPolicy;

import java.util.EnumSet;

public class TransactionStateCache2 {
    /**
     * Written by putEntry and removeEntry. It is built with the same arguments as interceptorCache
     * except for the last string.
     */
    Cache<Object, TransactionEntry> entryCache;

    Cache<Object, RegistrationRequest> interceptorCache;

    /**
     * The only cache built with 100 where the other two pass 10000.
     */
    Cache<Object, TransactionState> handlerCache;

    public TransactionStateCache2() {
        // All three caches share the leading arguments and strings[1], and differ only in the
        // final string and, for handlerCache, the 100. Identity comparison means two keys that are
        // equal() but are different objects get separate mappings.
        entryCache = new BoundedCache<Object,TransactionEntry>(
              16, .75F, 16, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, null,
              EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS),10000, BoundPolicy.DEFAULT,
                        strings[1],
                        strings[0]);

        interceptorCache = new BoundedCache<Object,RegistrationRequest>(
              16, .75F, 16, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, null,
              EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS),10000, BoundPolicy.DEFAULT,
                        strings[1],
                        strings[3]);


        handlerCache = new BoundedCache<Object,TransactionState>(
              16, .75F, 16, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, null,
              EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS),100, BoundPolicy.DEFAULT,
                        strings[1],
                        strings[2]);

    }

    /**
     * Unlike putInterceptor and putHandler, this returns to the caller whatever entryCache.put
     * returns.
     */
    public TransactionEntry putEntry(Object key, TransactionEntry value) {
        return entryCache.put(key, value);
    }

    public TransactionEntry removeEntry(Object key) {
        return entryCache.remove(key);
    }

    public void putInterceptor(Object key, RegistrationRequest value) {
        interceptorCache.put(key, value);
    }


    public void putHandler(Object key, TransactionState value) {
        handlerCache.put(key, value);
    }
    public TransactionState removeHandler(Object key) {
        return handlerCache.remove(key);
    }
    /**
     * Delegates with remove=true, so removal and lookup go through the single access point in
     * takeInterceptor.
     */
    public RegistrationRequest removeInterceptor(Object key) {
        return takeInterceptor(key, true);
    }


    /**
     * With remove false the mapping stays, and the same request can be read again. With true it is
     * taken out, so a later call with that key no longer finds it unless it is put again.
     */
    public RegistrationRequest takeInterceptor(Object key, boolean remove) {
        return remove ? interceptorCache.remove(key) : interceptorCache.get(key);
    }
    /**
     * Four strings, indices 0 to 3, used as the trailing constructor arguments. Index 1 is shared
     * by all three caches.
     */
    private static final String[] strings;

    /**
     * Decodes the array of strings.
     */
    static {
        // Each of the four blocks below turns one literal into a char array and XORs each
        // character in place with a key chosen by its index modulo 5. For example, index 7 gives 7
        // % 5 = 2 and uses 0x8.
        final String[] s = new String[4];
        char[] ac;
        int i = (ac = "".toCharArray()).length;
        char[] cipher = ac;
        for (int j = 0; j < i; j++) {
            switch (j % 5) {
            case 0:
                cipher[j] ^= 0x13;
                break;
            case 1:
                cipher[j] ^= 0x6d;
                break;
            case 2:
                cipher[j] ^= 0x8;
                break;
            case 3:
                cipher[j] ^= 0x57;
                break;
            default:
                cipher[j] ^= 0x7;
                break;
            }
        }
        // intern() stores the pooled canonical instance, so equal strings produced here are the
        // same object.
        s[0] = new String(cipher).intern();
        i = (ac = "".toCharArray()).length;
        cipher = ac;
        for (int j = 0; j < i; j++) {
            switch (j % 5) {
            case 0:
                cipher[j] ^= 0x13;
                break;
            case 1:
                cipher[j] ^= 0x6d;
                break;
            case 2:
                cipher[j] ^= 0x8;
                break;
            case 3:
                cipher[j] ^= 0x57;
                break;
            default:
                cipher[j] ^= 0x7;
                break;
            }
        }
        s[1] = new String(cipher).intern();
        i = (ac = "".toCharArray()).length;
        cipher = ac;
        for (int j = 0; j < i; j++) {
            switch (j % 5) {
            case 0:
                cipher[j] ^= 0x13;
                break;
            case 1:
                cipher[j] ^= 0x6d;
                break;
            case 2:
                cipher[j] ^= 0x8;
                break;
            case 3:
                cipher[j] ^= 0x57;
                break;
            default:
                cipher[j] ^= 0x7;
                break;
            }
        }
        s[2] = new String(cipher).intern();
        i = (ac = "".toCharArray()).length;
        cipher = ac;
        for (int j = 0; j < i; j++) {
            switch (j % 5) {
            case 0:
                cipher[j] ^= 0x13;
                break;
            case 1:
                cipher[j] ^= 0x6d;
                break;
            case 2:
                cipher[j] ^= 0x8;
                break;
            case 3:
                cipher[j] ^= 0x57;
                break;
            default:
                cipher[j] ^= 0x7;
                break;
            }
        }
        s[3] = new String(cipher).intern();
        // Assigned only after all four slots are set, which satisfies the single assignment that a
        // static final field requires.
        strings = s;
    }
}
