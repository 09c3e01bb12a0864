/*
 * Keeps, per class name, a RegistryEntry holding the CallType and name seen for it. Entries come
 * from two paths: instrumentation matches reported by the shared SnapshotListener, and direct
 * recordCall calls. register wraps a CompositeMatcher in a ClassInterceptorBinding tied to that
 * listener, adds it to the InstrumentationLookup and stores its CallType, which the listener later
 * reads to build entries. recordCall flags an existing entry when a different name is reported for
 * the same key. Both maps are owned here and handed to the listener through static accessors.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CompositeMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationLookup;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class SnapshotRegistry
{
    private static final Logger logger;
    /**
     * One listener shared by every binding this registry builds; register and unregister both wrap
     * their matcher around it.
     */
    private final SnapshotListener listener;
    private final InstrumentationLookup hook;
    private final Instrumentation instrumentation;
    /**
     * Maps each binding made by register to the CallType that the listener copies into entries for
     * classes it matches.
     */
    private final CacheMap<ClassInterceptorBinding, CallType> callTypes;
    /**
     * Keyed by dotted class name when filled by the listener, or by whatever key recordCall
     * receives.
     */
    private final CacheMap<String, RegistryEntry> entries;
    public static boolean flipped;
    private static final String[] strings = { decode(prepare("")), decode(prepare("")),
            decode(prepare("")) };

    public SnapshotRegistry(final InstrumentationLookup hook, final Instrumentation instrumentation) {
        final boolean flag = SnapshotRegistry.flipped;
        this.listener = new SnapshotListener(this, null);
        this.callTypes = new CacheMap<ClassInterceptorBinding, CallType>();
        this.entries = new CacheMap<String, RegistryEntry>();
        this.hook = hook;
        this.instrumentation = instrumentation;
        if (flag) {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
    }
    
    /**
     * The binding is added to the lookup before its CallType is stored, so a class detected in
     * between gets no entry.
     */
    public void register(final CompositeMatcher compositeMatcher, final CallType callType) {
        final ClassInterceptorBinding classInterceptorBinding = new ClassInterceptorBinding(compositeMatcher, this.listener);
        this.hook.addBinding(classInterceptorBinding);
        this.callTypes.put(classInterceptorBinding, callType);
    }
    
    /**
     * A fresh binding with the same matcher and listener is built, so removal finds the one made
     * by register only if ClassInterceptorBinding treats bindings with equal matcher and listener
     * as equal.
     */
    public void unregister(final CompositeMatcher compositeMatcher) {
        final ClassInterceptorBinding classInterceptorBinding = new ClassInterceptorBinding(compositeMatcher, this.listener);
        this.hook.removeBinding(classInterceptorBinding);
        this.callTypes.remove(classInterceptorBinding);
    }
    
    public boolean hasEntry(final String key) {
        return this.entries.containsKey(key);
    }
    
    /**
     * A new key stores an entry and, with debug logging off, returns at once. An existing entry is
     * flagged with the key the first time a differing name arrives; names compare null-safely, so
     * two nulls match. Example: stored name "a", a call with "b" flags it, and a later call with
     * "c" does nothing because isFlagged is already true.
     */
    public void recordCall(final String key, final CallType callType, final String name) {
        final RegistryEntry entry = this.entries.get(key);
        if (entry == null) {
            this.entries.put(key, new RegistryEntry(callType, name));
            if (!SnapshotRegistry.logger.isDebugEnabled()) {
                return;
            }
            SnapshotRegistry.logger.debug(SnapshotRegistry.strings[0] + key + SnapshotRegistry.strings[1] + name);
            if (!SnapshotRegistry.flipped) {
                return;
            }
        }
        if (!entry.isFlagged() && !StringUtils.equalsNullSafe(entry.getName(), name)) {
            entry.flag(key);
            if (SnapshotRegistry.logger.isDebugEnabled()) {
                SnapshotRegistry.logger.debug(SnapshotRegistry.strings[2] + key);
            }
        }
    }
    
    public RegistryEntry getEntry(final String key) {
        return this.entries.get(key);
    }
    
    /**
     * Raw CacheMap return, so callers must cast the values they read.
     */
    static CacheMap getCallTypes(final SnapshotRegistry snapshotRegistry) {
        return snapshotRegistry.callTypes;
    }
    
    static CacheMap getEntries(final SnapshotRegistry snapshotRegistry) {
        return snapshotRegistry.entries;
    }
    
    static Logger getLogger() {
        return SnapshotRegistry.logger;
    }
    
    static {
        logger = Logger.getLogger(decode(prepare("")));
    }
    
    /**
     * Only a one-character input has its sole char XORed with a fixed char; longer or empty input
     * passes through unchanged.
     */
    private static char[] prepare(String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '6';
        }
        return charArray;
    }
    
    /**
     * XORs each char in place with a key char chosen by its index modulo 5, then interns the
     * result; the caller's array is modified.
     */
    private static String decode(final char[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] ^= ((i % 5 == 0) ? ']' : ((i % 5 == 1) ? '@' : ((i % 5 == 2) ? '4' : ((i % 5 == 3) ? ']' : '6'))));
        }
        return new String(array).intern();
    }
}
