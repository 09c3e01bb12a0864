/*
 * Keeps CacheKey entries in a bounded cache that is created lazily on the first add. clear
 * invalidates each stored key and then empties the cache. Both public methods are synchronized on
 * the instance, while creating the cache locks the AgentConfigManager class.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.Set;

class ReferenceCache {
    /**
     * Volatile so the unlocked null check in initCache sees a fully built cache.
     */
    private volatile BoundedCache<CacheKey, String> cache;

    private static final String[] MESSAGES = {decode(""), decode("")};

    private ReferenceCache() {}

    public synchronized void addEntry(CacheKey entry) {
        initCache();
        // Only keys matter; every value is the same empty-string placeholder.
        cache.put(entry, "");
    }

    public synchronized void clear() {
        final Set<CacheKey> _keys;
        // Calling clear before any add does nothing, because no cache exists yet.
        if(cache ==null) return;

        _keys = cache.keySet();
        for(CacheKey _key : _keys){
            // Null keys are skipped; each other key is invalidated with false before the cache is
            // emptied.
            if(_key != null) _key.invalidate(false);
        }
        cache.clear();
    }

    private void initCache(){
        if(cache ==null){
            // The lock is on AgentConfigManager.class, so it is shared with any other code locking
            // that class; the second null check stops two threads from building two caches.
            synchronized(AgentConfigManager.class){
                if(cache == null){
                    cache = new BoundedCache<CacheKey, String>(100, ConcurrentReferenceHashMap.ReferenceType.WEAK,ConcurrentReferenceHashMap.ReferenceType.STRONG,new DebugToggleListener(null),2000, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED,MESSAGES[1],MESSAGES[0]);
                }
            }
        }
    }

    /**
     * Delegates to the private constructor; the access argument is not stored.
     */
    ReferenceCache(AgentConfigManagerAccess access) {
        this();
    }

    // strings are stored XOR-masked
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
