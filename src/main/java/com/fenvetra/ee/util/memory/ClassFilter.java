/*
 * Decides whether a class is instrumentable by running checks in a fixed order. Always-accepted
 * supertypes, exact names, parent names, parent-name prefixes and configured include prefixes
 * accept the class; a combined name pattern and the skip prefixes then reject it, and whatever
 * remains is accepted. Each decision goes into one of two static caches shared by every instance.
 * Later calls for the same Class skip the checks, so changing the include or skip sets does not
 * affect classes already cached. The built-in name lists and log messages are produced during
 * class initialization by an XOR routine.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for class filtering
 * 
 *
 */
public class ClassFilter {

    /**
     * Types whose instances, including those of subtypes, are always accepted
     */
    private static Class[] immutableTypes =
            {StackTraceElement.class, Throwable.class, String.class,
                    Number.class, Boolean.class, AtomicBoolean.class, StringBuilder.class, StringBuffer.class,
                    WeakReference.class, SoftReference.class, PhantomReference.class,
                    AtomicReference.class, Cache.class, Map.class, Collection.class};


    /**
     * Each built-in name list is produced at class load by passing a literal through toChars and
     * decode.
     */
    private static String[] exactNames =
            {decode(toChars(""))};


    private static String[] simpleNames =
            {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    private static String[] packagePrefixes =
            {decode(toChars(""))};


    private static String[] namePatternStrings =
        {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
         decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    private static Pattern ignoredNamePattern;

    static {
        Set<String> names = new HashSet<String>();
        for (String s : namePatternStrings) {
            names.add(s);
        }

        // Collecting the strings into a set first drops duplicates before they are merged into one
        // Pattern.
        ignoredNamePattern = StringSplitter.toPattern(names, false);
    }


    /**
     * Until a setter runs, both sets are empty and only the built-in rules apply.
     */
    private Set<String> defaultSkipSet = Collections.emptySet();
    private Set<String> defaultIncludeSet = Collections.emptySet();
    /**
     * The sets are swapped atomically so readers always see a whole set. A null set would fail
     * later at includes.size() or the skip loop.
     */
    private AtomicReference<Set <String>>skipPackages = new AtomicReference(defaultSkipSet);
    private AtomicReference<Set <String>> includePackages = new AtomicReference(defaultIncludeSet);

    /**
     * These are assigned in the later static block, which runs before any instance can call
     * isInstrumentable.
     */
    private static ConcurrentMap< Class, Object > nonInstrumentableCache;
    private static ConcurrentMap< Class, Object > instrumentableCache;
    /**
     * Only the keys matter; every entry stores this single marker.
     */
    private static Object marker;

    private AgentLogger logger;


    ClassFilter(AgentLogger logger) {
        this.logger = logger;
    }


    /**
     * The set is used as given, not copied, so later changes to it are seen by future checks.
     */
    public void setSkipPackages(Set<String> skipPackages) {
        this.skipPackages.set(skipPackages);
    }


    public void setIncludePackages(Set<String> includePackages) {
        this.includePackages.set(includePackages);
    }


    public boolean isInstrumentable(Class type) {

        String typeName = type.getName();
        // The simpleNames and packagePrefixes checks compare against this parent name, not the
        // full type name.
        String typeParentName = StringUtils.getParentName(typeName);

        boolean isInstrumentable = false;

        // The positive cache is consulted first, so a class can never be reported as both accepted
        // and rejected.
        if (instrumentableCache.containsKey(type)) {
            isInstrumentable = true;
        } else if (nonInstrumentableCache.containsKey(type)) {
            isInstrumentable = false;
        } else {
            try {
                // always accepted types
                for (Class immutableType : immutableTypes) {
                    if (immutableType.isAssignableFrom(type)) {
                        isInstrumentable = true;
                        break;
                    }
                }

                // Returning from inside try still runs the finally block, which records the true
                // result in instrumentableCache.
                if (isInstrumentable) {
                    return true;
                }

                for (String name : exactNames) {
                    if (typeName.equals(name)) {

                        isInstrumentable = true;
                        break;
                    }
                }


                if (isInstrumentable) {
                    return true;
                }

                for (String name : simpleNames) {
                    if (typeParentName.equals(name)) {
                        isInstrumentable = true;

                        break;
                    }
                }

                if (isInstrumentable) {
                    return true;
                }

                for (String name : packagePrefixes) {
                    if (typeParentName.startsWith(name)) {
                        isInstrumentable = true;
                        break;
                    }
                }

                if (isInstrumentable) {
                    return true;
                }

                Set <String>includes = includePackages.get();
                // Include prefixes are matched against the full type name, whereas the earlier
                // prefix check used the parent name.
                if (includes.size() > 0) {
                    for (String name : includes) {
                        if (typeName.startsWith(name)) {
                            isInstrumentable = true;
                            break;
                        }
                    }
                }

                if (isInstrumentable) {
                    return true;
                }

                // matches() requires the whole name to match the pattern, not just a substring.
                // This rejection runs only after every accepting check has failed.
                Matcher matcher = ignoredNamePattern.matcher(typeName);

                if (matcher.matches()) {
                    return false;
                }

                // When no skip set has been set, this loop does nothing and the class falls
                // through to acceptance.
                Set <String>skips = skipPackages.get();
                for (String name : skips) {

                    if (typeName.startsWith(name)) {
                        return false;
                    }
                }

                // Setting the flag before returning makes the finally block cache the class as
                // accepted; without it the class would be cached as rejected.
                isInstrumentable = true;
                return true;
            } finally {
                // remember the decision, tracing only the first time a type is cached
                if (isInstrumentable) {
                    // putIfAbsent returns null only for the thread that inserts first. As a
                    // result, a type is traced once even when several threads decide it at the
                    // same time.
                    if (instrumentableCache.putIfAbsent(type, marker) == null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(messages[1] + type);
                        }
                    }
                } else {
                    if (nonInstrumentableCache.putIfAbsent(type, marker) == null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(messages[0] + type);
                        }
                    }
                }
            }
        }
        return isInstrumentable;
    }

    static {
        nonInstrumentableCache = new Cache<Class, Object>();
        instrumentableCache = new Cache<Class, Object>();
        marker = new Object();
    }


    /**
     * Index 0 is logged for rejected types and index 1 for accepted ones.
     */
    private final static String[] messages = {decode(toChars("")), decode(toChars(""))};

    /**
     * Only single-character strings get this extra XOR with 0xb; empty and longer strings pass
     * through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    /**
     * The array is changed in place. Each character is XORed with one of five keys that repeat by
     * index, so index 7 uses key 87, and the result is interned.
     */
    private static String decode(char[] chars) {
        final int charCount = chars.length;
        for( int j = 0; charCount > j; j++ ) {
            final int key;
            switch( j % 5 ) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 11;
            }
            chars[j] ^= key;
        }
        return new String( chars ).intern();
    }
}
