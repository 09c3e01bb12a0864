/*
 * Holds two process-wide bounded caches from objects to strings, one for names and one for tags.
 * Both are built once in the static initializer and are reached only through static methods. Keys
 * are held weakly and compared by identity, and values are held strongly. A lookup therefore
 * succeeds only with the same key instance, and an entry can disappear once its key object is no
 * longer strongly referenced elsewhere. The two caches are built with identical arguments except
 * for their final string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundedPolicy;

import java.util.EnumSet;

public class StringTagCache
{
    /**
     * Backs put, get and remove.
     */
    private static Cache<Object, String> nameCache;
    /**
     * Backs putTag and getTag.
     */
    private static Cache<Object, String> tagCache;

    public static int pendingCount = 0;
    public static int flowControl;

    private static final String[] decodedStrings = new String[] {
            unscramble("".toCharArray()),
            unscramble("".toCharArray()),
            unscramble("".toCharArray()),
    };

    static
    {
        // IDENTITY_COMPARISONS means two equal but distinct key objects occupy separate entries.
        nameCache = new BoundedCache<Object, String>(16,
                                                        0.75f,
                                                            16, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, null,
                                                                                        EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS), 2000, BoundedPolicy.DEFAULT, decodedStrings[2], decodedStrings[0]
                    );

        tagCache = new BoundedCache<Object, String>(16,
                                                        0.75f,
                                                            16, ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, null,
                                                                                        EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS), 2000, BoundedPolicy.DEFAULT, decodedStrings[2], decodedStrings[1]
                    );
    }

    public static void put(Object key, String val)
    {
        nameCache.put(key, val);
    }

    public static String get(Object key)
    {
        return nameCache.get(key);
    }

    /**
     * Removes only the name entry; any tag for the same key stays in tagCache.
     */
    public static void remove(Object key)
    {
        nameCache.remove(key);
    }

    public static void putTag(Object key, String val)
    {
        tagCache.put(key, val);
    }

    public static String getTag(Object key)
    {
        return tagCache.get(key);
    }

    /**
     * The only method that clears both caches.
     */
    public static void clear()
    {
        nameCache.clear();
        tagCache.clear();
    }

    // Decodes an obfuscated string constant.
    private static String unscramble(char[] chars)
    {
        // XORs each char in place with toggles, cycling every five positions, and interns the
        // result.
        final int toggles[] = { 109, 113, 127, 94, 55 };

        for (int i = 0; i < chars.length; ++i)
            chars[i] ^= toggles[(i % 5)];

        return new String(chars).intern();
    }

}
