/*
 * Keeps ClassDescriptor objects per class loader, building one on a miss through a descriptor
 * loader object and recording misses as a shared placeholder descriptor. Lookups walk the loader's
 * parent chain first, so a descriptor held for an ancestor is reused by its children, and names
 * with a fixed prefix go straight to the bootstrap cache. A single instance is created lazily and
 * handed to the agent scheduler, whose periodic run purges caches of collected loaders and logs
 * counters. Class and resource lookups also go parent-first, reach the bootstrap side through the
 * agent class loader or the services context, and skip loaders that are ready or whose class name
 * matches an exempt pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.AttachableLoaders;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoaderResources;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformResult;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoadingBridge;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.CacheRetentionFilter;
import com.fenvetra.ee.agent.util.ExpiringCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import com.fenvetra.ee.util.collections.bounded.BoundedCachePolicy;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassDescriptorCache
        implements JavaSpecificHook, CacheRetentionFilter<String, ClassDescriptor>, ClassLoadingBridge {
    static final Logger LOG;
    /**
     * Passed as the concurrency level to every ExpiringCache this class creates.
     */
    private static final int CONCURRENCY_LEVEL = 20;
    /**
     * Message and name table filled by the static initializer; indexes are used for log text,
     * property names, lookup prefixes and reflective member names.
     */
    private static final String[] messages;

    /**
     * One ClassLoaderResources per loader, built lazily in getLoaderResources.
     */
    private final com.fenvetra.ee.util.collections.Cache<ClassLoader, ClassLoaderResources> loaderResourceMaps =
            new com.fenvetra.ee.util.collections.Cache<ClassLoader, ClassLoaderResources>();

    /**
     * Descriptor caches for non-null loaders, keyed weakly and holding caches strongly, so an
     * entry can go once its loader is collected; run purges such stale entries.
     */
    private final com.fenvetra.ee.util.collections.Cache<ClassLoader, ExpiringCache<String, ClassDescriptor>> loaderCaches;


    /**
     * Used whenever the loader is null, or the class name has the bootstrap prefix.
     */
    private final ExpiringCache<String, ClassDescriptor> bootstrapCache;

    static {
        // Static finals declared further down (CACHE_SIZE_PROPERTY, NO_PARENT) are assigned in
        // this block, so it must finish before any instance exists.
        String[] strings = new String[31];
        CACHE_SIZE_PROPERTY = decodeString(encodeChars(""));
        strings[0] = decodeString(encodeChars(""));
        strings[1] = decodeString(encodeChars(""));
        strings[2] = decodeString(encodeChars(""));
        strings[3] = decodeString(encodeChars(""));
        strings[4] = decodeString(encodeChars(""));
        strings[5] = decodeString(encodeChars(""));
        strings[6] = decodeString(encodeChars(""));
        strings[7] = decodeString(encodeChars(""));
        strings[8] = decodeString(encodeChars(""));
        strings[9] = decodeString(encodeChars(""));
        strings[10] = decodeString(encodeChars(""));
        strings[11] = decodeString(encodeChars(""));
        strings[12] = decodeString(encodeChars(""));
        strings[13] = decodeString(encodeChars(""));
        strings[14] = decodeString(encodeChars(""));
        strings[15] = decodeString(encodeChars(""));
        strings[16] = decodeString(encodeChars(""));
        strings[17] = decodeString(encodeChars(""));
        strings[18] = decodeString(encodeChars(""));
        strings[19] = decodeString(encodeChars(""));
        strings[20] = decodeString(encodeChars(""));
        strings[21] = decodeString(encodeChars(""));
        strings[22] = decodeString(encodeChars(""));
        strings[23] = decodeString(encodeChars(""));
        strings[24] = decodeString(encodeChars(""));
        strings[25] = decodeString(encodeChars(""));
        strings[26] = decodeString(encodeChars(""));
        strings[27] = decodeString(encodeChars(""));
        strings[28] = decodeString(encodeChars(""));
        strings[29] = decodeString(encodeChars(""));
        strings[30] = decodeString(encodeChars(""));
        messages = strings;
        // The logger and the NO_PARENT sentinel are created here, so both exist before getInstance
        // can build an instance.
        LOG = Logger.getLogger(decodeString(encodeChars("")));
        NO_PARENT = new Object();
    }

    /**
     * Name of the system property the constructor reads to override cacheSize.
     */
    private static final String CACHE_SIZE_PROPERTY;

    /**
     * Capacity of each ExpiringCache. Being static, a value parsed by the constructor applies to
     * every cache created after it.
     */
    private static int cacheSize = 200;


    /**
     * Two minutes (2 × 60 × 1000 = 120000 ms), passed as the expiry of each ExpiringCache.
     */
    private static final long EXPIRY_MILLIS = 2 * 60 * 1000;
    /**
     * The scheduler calls run first after 60 seconds and then every 60 seconds.
     */
    private static final long CLEANUP_PERIOD_SECONDS = 60;
    /**
     * Volatile so the unsynchronized check in getInstance sees an instance fully published by
     * initInstance.
     */
    private static volatile ClassDescriptorCache instance;
    private volatile Method loaderMethod;
    /**
     * Resolved once on first use in loadClass; two threads racing may each resolve it, and the
     * later write replaces the earlier one with an equivalent Method.
     */
    private volatile Method classLookupMethod;
    private volatile Method resourceMethod;
    private volatile ClassLoader cachedLoader;

    /**
     * Sum of the durations measured with System.currentTimeMillis in loadDescriptor, only while
     * trace logging is on.
     */
    private volatile long totalTraceNanos;

    /**
     * This counter and the three below are cumulative and never reset; run reports them at debug
     * level.
     */
    private volatile int traceHits;

    private volatile int missingResources;

    private volatile int missingClasses;

    volatile int loadedResources;
    /**
     * Supplies the loader-check switch read by shouldInstrument and the bootstrap class lookup
     * used by loadSystemClass.
     */
    private final InstrumentationContext services;

    /**
     * Shared placeholder recorded for names that could not be resolved; findCached compares
     * against it by identity.
     */
    private static volatile ClassDescriptor nullDescriptor;

    private boolean tracking;
    /**
     * Non-null only while setEnabled(true) is in force; loadClass adds every requested name to it.
     */
    private Set<String> loadedClassNames;

    /**
     * Stored in availabilityMap when a loader has no attachable ancestor, so a null from the map
     * still means not yet computed.
     */
    private static final Object NO_PARENT;
    /**
     * Regular expressions matched against a loader's class name in shouldInstrument.
     */
    private Collection<String> exemptPatterns;

    private ClassDescriptorCache(InstrumentationContext services) {
        // A value that does not parse as an int is logged and the previous cacheSize is kept; for
        // example "500" makes every later cache hold 500 entries.
        String size = System.getProperty(CACHE_SIZE_PROPERTY);
        if (size != null) {
            try {
                cacheSize = Integer.parseInt(size);
            } catch (NumberFormatException ex) {
                LOG.warn(messages[17] + size + messages[16] + CACHE_SIZE_PROPERTY);
            }
        }

        // Initial capacity 16, weak keys and strong values.
        this.loaderCaches =
                new com.fenvetra.ee.util.collections.Cache<ClassLoader, ExpiringCache<String, ClassDescriptor>>(
                        16,
                        ReferenceType.WEAK,
                        ReferenceType.STRONG);


        // Passing this as the retention filter makes the cache consult keepDescriptor for its
        // entries.
        this.bootstrapCache = new ExpiringCache<String, ClassDescriptor>(
                cacheSize,
                CONCURRENCY_LEVEL,
                messages[15],
                (long) EXPIRY_MILLIS,
                this);

        this.services = services;
        // Exempt patterns must be in place before any resource lookup reaches shouldInstrument.
        loadExemptPatterns();
        com.fenvetra.ee.agent.configuration.AgentConfiguration.getScheduler().scheduleAtFixedRate(this,
                CLEANUP_PERIOD_SECONDS, CLEANUP_PERIOD_SECONDS, AgentTimeUnit.SECONDS);

        if (LOG.isDebugEnabled()) {
            LOG.debug(messages[14]);
        }
    }

    /**
     * Get the singleton instance, creating it with the given services
     * provider if there is none yet.
     */
    public static final ClassDescriptorCache getInstance(InstrumentationContext spi) {
        // Unsynchronized fast path; once an instance exists the spi argument is ignored.
        if (instance == null) {
            initInstance(spi);
        }
        return instance;
    }

    /**
     * Synchronized on the class and checked again, so two threads that both pass the first check
     * still create only one instance.
     */
    private static final synchronized
    ClassDescriptorCache initInstance(InstrumentationContext spi) {
        if (instance == null) {
            instance = new ClassDescriptorCache(spi);
        }
        return instance;
    }

    /**
     * Return the current instance, or null if no services provider (and hence
     * instance) was ever provided.
     */
    public static final ClassDescriptorCache getExistingInstance() {
        return instance;
    }

    /**
     * Central path for every resolve method: a cache hit is returned as is; otherwise the loader
     * object builds the descriptor, which cacheDescriptor stores, returning whichever descriptor
     * won the race for that name.
     */
    private final ClassDescriptor loadDescriptor(ClassDescriptorLoader loader) {
        ClassDescriptor d =
                findCached(loader.getClassName(), loader.classLoader);
        // A cached placeholder also returns here, so a recorded miss is not retried while its
        // entry remains.
        if (d != null) {
            return d;
        }

        // The clock is read only when tracing, and the elapsed time below is only computed in that
        // case.
        long startTime = LOG.isTraceEnabled() ? System.currentTimeMillis() : 0;

        d
                = loader.load();
        if (d != null) {
            if (LOG.isTraceEnabled()) {
                long duration = System.currentTimeMillis() - startTime;
                totalTraceNanos += duration;
                traceHits++;
                LOG.trace(
                        messages[11] + d.getName()
                                + messages[10] + Long.toString(duration)
                                + messages[12]);
            }

            return cacheDescriptor(d);
        }

        // Remember the miss; the placeholder is returned even if another one was cached first.
        d = getNullDescriptor();
        putDescriptor
                (loader.getClassName(), loader.classLoader, d);
        return d;
    }

    /**
     * Maps a null loader to bootstrapCache; any other loader gets its own cache, created on first
     * use and labelled by describeLoader.
     */
    private final
    ExpiringCache cacheFor(ClassLoader loader) {
        ExpiringCache loaderCache;

        if (loader == null) {
            loaderCache = bootstrapCache;
        } else {
            loaderCache = loaderCaches.get(loader);
            if (loaderCache == null) {
                loaderCache =
                        new ExpiringCache<String, ClassDescriptor>(
                                cacheSize,
                                CONCURRENCY_LEVEL,
                                describeLoader(loader),
                                (long) EXPIRY_MILLIS,
                                this
                        );


                // If another thread registered a cache first, that one is used and the new one
                // dropped, so all threads share one cache per loader.
                ExpiringCache existingCache = loaderCaches.putIfAbsent(loader, loaderCache);
                if (existingCache != null) {
                    loaderCache = existingCache;
                }
            }
        }

        return loaderCache;
    }

    /**
     * Keeps the first line of the loader's toString, cut to 60 characters; for example
     * "AppLoader@1f\n  parent: ..." becomes "AppLoader@1f".
     */
    private static String describeLoader(ClassLoader loader) {
        String description = loader.toString();
        String[] lines = description.trim().split("\n");
        if (lines.length > 0) {
            description = lines[0];
        } else {
            description = messages[18];
        }
        if (description.length() > 60) {
            description = description.substring(0, 60);
        }
        return description;
    }

    /**
     * Searches ancestors first, recursing up to the bootstrap cache. Because cacheFor creates a
     * cache for each loader it visits, a lookup registers empty caches along the whole parent
     * chain.
     */
    private final ClassDescriptor findCached(String className, ClassLoader loader) {
        // Names with this prefix are looked up in the bootstrap cache.
        if (className.startsWith(messages[0])) {
            loader = null;
        }

        ClassDescriptor d = null;
        if (loader != null) {
            // A placeholder from an ancestor is discarded so this loader's own cache is still
            // checked; if parent P holds a placeholder for "a.B" and child L holds a real
            // descriptor, L's descriptor is returned.
            d = findCached(className, loader.getParent());
            if (d == getNullDescriptor()) {
                d = null;
            }
        }
        if (d == null) {
            ExpiringCache cache = cacheFor(loader);

            if (cache != null) {
                d = (ClassDescriptor) cache.get(className);
            }
        }
        return d;
    }

    /**
     * Stores under the loader the descriptor reports, not the requesting loader, so a descriptor
     * for an ancestor's class lands in that ancestor's cache where children find it through
     * findCached.
     */
    private final ClassDescriptor cacheDescriptor(ClassDescriptor d) {
        ClassDescriptor evictedD =
                (ClassDescriptor)
                 cacheFor(d.getClassLoader()).putIfAbsent
                        (d.getName(), d);
        // putIfAbsent returns the value already present, and that value is returned so every
        // caller shares one descriptor per name and loader.
        if (evictedD != null) {
            d = evictedD;
        }
        return d;
    }

    private final
    ClassDescriptor putDescriptor(String className, ClassLoader loader, ClassDescriptor d) {
        ClassDescriptor evictedD = (ClassDescriptor) cacheFor(loader).putIfAbsent
                (className, d);
        if (evictedD != null) {
            d = evictedD;
        }
        return d;
    }

    /**
     * Same lookup as resolveDescriptor, with checkIrrelevant set to true.
     */
    public final ClassTransformResult loadNamedClass(String className,
                                                     ClassLoader loader) {
        return resolveWithFlag(className, loader, true);
    }

    public final ClassDescriptor resolveDescriptor(String className,
                                                ClassLoader loader) {
        return resolveWithFlag(className, loader, true);
    }

    public final ClassDescriptor resolveWithFlag(String className,
                                             ClassLoader loader, boolean checkIrrelevant) {
        // For a name with the array suffix, the last two characters are dropped and the remainder
        // is built through ArrayDescriptorLoader.
        if (className.endsWith(messages[29])) {
            className = className.substring(0, className.length() - 2);
            return loadDescriptor(new ArrayDescriptorLoader(className, loader, checkIrrelevant));
        } else {
            return loadDescriptor(new NamedClassDescriptorLoader(this, className, loader, checkIrrelevant));
        }
    }

    /**
     * info must be a ClassNode; any other object throws ClassCastException at the cast.
     */
    public final ClassTransformResult resolveClassFor(Object info,
                                                      ClassLoader loader) {
        return loadDescriptor(new ClassNodeDescriptorLoader((ClassNode) info,
                loader));
    }

    /**
     * Only object and array sorts are resolved; primitives, void and method types return null.
     */
    public final ClassDescriptor resolveType(Type type,
                                                  ClassLoader loader) {
        if (type.getSort() == Type.OBJECT) {
            return loadDescriptor(new NamedClassDescriptorLoader(this,
                    type.getClassName(), loader));
        }
        if (type.getSort() == Type.ARRAY) {
            String className = type.getClassName();
            // ASM's getClassName gives array names such as "java.lang.String[][]"; dropping two
            // characters gives the element type "java.lang.String[]".
            className = className.substring(0, className.length() - 2);
            return loadDescriptor(new ArrayDescriptorLoader(className, loader));
        }
        return null;
    }

    /**
     * This method and the three below differ only in the descriptor loader object they build; all
     * share the caching in loadDescriptor.
     */
    public final ClassDescriptor fromClass(Class<?> info) {
        return loadDescriptor(new LoadedClassDescriptorLoader(info));
    }

    public final ClassDescriptor transformClass(Class<?> info, byte[] bytes) {
        return loadDescriptor(new LoadedClassDescriptorLoader(info, bytes));
    }

    public final ClassDescriptor defineNamedClass(String className, byte[] bytes,
                                                   ClassLoader loader) {
        return loadDescriptor(new BytecodeDescriptorLoader(className, bytes, loader));
    }

    public final ClassDescriptor fromParts(String className, String superName,
                                        String[] interfaceRefs, int flags, Collection<AnnotationInfo> annotations,
                                        ClassLoader loader) {
        return loadDescriptor(new PartsDescriptorLoader(className, superName,
                interfaceRefs, flags, annotations, loader));
    }

    /**
     * Resolves a Class parent-first: the bootstrap side is tried, then each ancestor down to this
     * loader, and the first non-null result wins.
     */
    private final Class<?> loadClass(String className, ClassLoader loader) {
        Class<?> clazz = null;

        if (loadedClassNames != null) {
            loadedClassNames.add(className);
        }

        // Names with this prefix are looked up in the bootstrap loader.
        if (className.startsWith(messages[0])) {
            loader = null;
        }

        if (loader != null) {
            // Check parent
            clazz = loadClass(className, loader.getParent());
        }
        if (clazz == null) {
            try {
                if (loader != null) {
                    if (classLookupMethod == null) {
                        // getDeclaredMethod finds the method declared on ClassLoader itself;
                        // setAccessible lets it be called when it is not public.
                        classLookupMethod = ClassLoader.class
                                .getDeclaredMethod(messages[5], String.class);
                        classLookupMethod.setAccessible(true);
                    }
                    clazz =
                            (Class<?>) classLookupMethod.invoke(loader,
                                    className);
                } else {
                    clazz = loadSystemClass(className);
                }
            } catch (Throwable ex) {
                LOG.error(messages[6] + ex.toString()
                        + messages[4]
                        + className, ex);
            }
        }
        // Counted at each level that fails, so one lookup can add several misses: a class found
        // only by a child of two ancestors adds one for the bootstrap side and one for the parent.
        if (clazz == null) {
            missingClasses++;
        }
        return clazz;
    }

    /**
     * Returns null unless this class was loaded by an IAgentClassLoader; a ClassNotFoundException
     * is traced and also yields null.
     */
    private final Class<?> loadSystemClass(String className) {
        Class<?> clazz = null;
        if (getClass().getClassLoader() instanceof IAgentClassLoader) {
            try {
                clazz = services.getClassLookup().loadBootstrapClass(className);
            } catch (ClassNotFoundException ex) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(ex.toString()
                            + messages[13]
                            + className, ex);
                }
            }
        }
        return clazz;
    }

    /**
     * Parent-first like loadClass; a loader rejected by shouldInstrument contributes nothing, and
     * each failing level adds to missingResources.
     */
    final ClassResource findResource(String resource,
                                                  ClassLoader loader) {
        ClassResource hit = null;

        // Resources with this prefix are looked up in the bootstrap loader.
        if (resource.startsWith(messages[3])) {
            loader = null;
        }

        if (loader != null) {
            // Check parent
            hit = findResource(resource, loader.getParent());
        }
        if (hit == null) {
            if (loader != null) {
                if (shouldInstrument(loader)) {
                    ClassLoaderResources loaderMap =
                            getLoaderResources(loader);
                    InputStream stream = loaderMap.getResourceStream(resource);
                    if (stream != null) {
                        // The resource is paired with the loader that supplied it, so callers know
                        // which level found it.
                        hit = new ClassResource(loader, stream);
                        loadedResources++;
                    }
                }
            } else {
                hit = findBootstrapResource(resource);
            }
        }

        if (hit == null) {
            missingResources++;
        }

        return hit;
    }

    /**
     * One ClassLoaderResources per loader, built lazily and shared through loaderResourceMaps.
     */
    private ClassLoaderResources getLoaderResources(ClassLoader loader) {
        ClassLoaderResources loaderMap = loaderResourceMaps.get(loader);
        if (loaderMap == null) {
            // Use the map another thread may have added first.
            loaderMap = new ClassLoaderResources(loader, LOG);
            ClassLoaderResources hit = loaderResourceMaps.putIfAbsent(loader, loaderMap);
            if (hit != null) {
                loaderMap = hit;
            }
        }
        return loaderMap;
    }

    /**
     * Served only when this class was loaded by an IAgentClassLoader; the null loader in
     * ClassResource marks a bootstrap origin. Any Throwable is logged and null returned.
     */
    private final ClassResource findBootstrapResource(String resource) {
        ClassResource hit = null;
        try {
            ClassLoader resourceLoader = getClass().getClassLoader();
            if (resourceLoader instanceof IAgentClassLoader) {
                InputStream stream = ((IAgentClassLoader) resourceLoader)
                        .getBootstrapResource(resource);
                if (stream != null) {
                    hit = new ClassResource(null,
                            stream);
                    loadedResources++;
                }
            }
        } catch (Throwable t) {
            LOG.error(messages[6]
                    + t.toString()
                    + messages[19]
                    + resource);
            LOG.error(t);
        }
        return hit;
    }

    /**
     * Called by the scheduler: purges caches of collected loaders, then logs the cumulative
     * counters and every cache when debug is on.
     */
    public void run() {
        loaderCaches.purgeStaleEntries();
        if (LOG.isDebugEnabled()) {
            LOG.debug(messages[24]
                    + Integer.toString(traceHits));
            LOG.debug(messages[27]
                    + Integer.toString(loadedResources));
            LOG.debug(messages[28]
                    + Integer.toString(missingClasses));
            LOG.debug(messages[23]
                    + Integer.toString(missingResources));
            LOG.debug(messages[25]
                    + Long.toString(totalTraceNanos));
            LOG.debug(messages[26]);
            LOG.debug(bootstrapCache.toString());
            for (ExpiringCache cache : loaderCaches.values()) {
                LOG.debug(cache);
            }
        }
    }

    /**
     * Retention filter given to every ExpiringCache: real descriptors are kept and placeholders
     * are not.
     */
    public boolean keepDescriptor(String key, ClassDescriptor value) {
        return !value.isPlaceholder();
    }

    /**
     * Disabling drops the recorded names; re-enabling after that starts from an empty set, while
     * enabling twice keeps the existing set.
     */
    public void setEnabled(boolean enabled) {
        tracking = enabled;
        if (!enabled) {
            loadedClassNames = null;
            return;
        }
        if (loadedClassNames == null) {
            loadedClassNames = new HashSet<String>();
        }
    }

    /**
     * Returns a snapshot copy, or null when tracking is off.
     */
    public Set<String> getClassNames() {
        Set<String> copy = null;
        if (loadedClassNames != null) {
            copy = new HashSet<String>(loadedClassNames);
        }
        return copy;
    }

    /**
     * With the loader check on, a loader for which isLoaderReady answers true is skipped;
     * otherwise its class name is tested against each exempt pattern.
     */
    private boolean shouldInstrument(ClassLoader loader) {
        boolean shouldInstrument = true;

        if (services.isLoaderCheckEnabled()) {
            shouldInstrument = !isLoaderReady(loader);
            if (!shouldInstrument && LOG.isDebugEnabled()) {
                LOG.debug(messages[1]
                        + loader.toString()
                        + messages[2]);
            }
        }

        // Exclude loaders whose class name matches an exempt pattern.
        if (shouldInstrument) {
            String name = loader.getClass().getName();
            for (String pattern : exemptPatterns) {
                // String.matches needs the whole name to match, so ".*Bundle.*" matches any loader
                // class whose name contains Bundle; an invalid pattern throws
                // PatternSyntaxException here.
                if (name.matches(pattern)) {
                    shouldInstrument = false;
                    break;
                }
            }
        }

        return shouldInstrument;
    }

    /**
     * Returns the first loader, starting with the given one and moving up through parents, whose
     * class is an attachable type, or null if the chain has none.
     */
    private static ClassLoader findAgentLoader(ClassLoader loader) {
        ClassLoader agentLoader = null;
        if (loader != null) {
            if (AttachableLoaders.isAttachableLoaderType(loader.getClass())) {
                agentLoader = loader;
            } else {
                agentLoader = findAgentLoader(loader.getParent());
            }
        }
        return agentLoader;
    }

    /**
     * Checks the nearest matching ancestor of the loader; the ancestor found
     * for each loader is cached.
     */
    public boolean isLoaderReady(ClassLoader loader) {
        boolean isAttachable = false;

        // The ancestor found is cached per loader, but isAttachable is consulted again on each
        // call, so the answer tracks the ancestor's current flag.
        if (loader != null) {
            if (availabilityMap == null) {
                getAvailabilityMap();
            }
            Object agentLoader = availabilityMap.get(loader);
            if (agentLoader == null) {
                agentLoader = findAgentLoader(loader);
                if (agentLoader == null) {
                    agentLoader = NO_PARENT;
                }
                availabilityMap.put(loader, agentLoader);
            }
            if (agentLoader != NO_PARENT) {
                isAttachable = isAttachable((ClassLoader) agentLoader);
            }
        }

        return isAttachable;
    }

    /**
     * Weak keys and weak values, bounded to 500 entries. NO_PARENT stays reachable through its
     * static field; an ancestor loader value that is collected reads back as null and is
     * recomputed.
     */
    private com.fenvetra.ee.util.collections.Cache<ClassLoader, Object>
    availabilityMap = null;

    private synchronized
    com.fenvetra.ee.util.collections.Cache<ClassLoader, Object> getAvailabilityMap() {
        if (availabilityMap == null) {
            availabilityMap = new BoundedCache<ClassLoader, Object>(
                    ReferenceType.WEAK,
                    ReferenceType.WEAK,
                    500,
                    BoundedCachePolicy.DEFAULT,
                    messages[8],
                    messages[30]);
        }
        return availabilityMap;
    }

    /**
     * Reads a field of the loader reflectively and returns its Boolean value; a missing or null
     * value gives false.
     */
    public boolean isAttachable(ClassLoader loader) {
        boolean isAttachable = false;

        getFlagMap();
        Boolean bypass = flagMap.get(loader);
        // Loaders marked in flagMap skip the reflective read and report false.
        if (bypass == null || !bypass) {
            try {
                Boolean flagValue = (Boolean)
                        ReflectionHelper.resolveFieldValue(loader.getClass(),
                                loader, messages[22], true
                        );
                if (flagValue != null) {
                    isAttachable = flagValue;
                }
            } catch (ReflectionException ex) {
                // Remember the failure so the lookup is skipped next time.
                LOG.error(ex.toString()
                        + messages[21]
                        + loader.toString(), ex);
                // Only TRUE is ever stored, marking a loader whose field could not be read.
                flagMap.put(loader, Boolean.TRUE);
            }
        }

        return isAttachable;
    }

    /**
     * Weak loader keys and strong Boolean values, bounded to 500 entries, created by getFlagMap.
     */
    private com.fenvetra.ee.util.collections.Cache<ClassLoader, Boolean> flagMap =
            null;

    private synchronized com.fenvetra.ee.util.collections.Cache<ClassLoader, Boolean> getFlagMap() {
        if (flagMap == null) {
            flagMap =
                    new BoundedCache<ClassLoader, Boolean>(
                            ReferenceType.WEAK,
                            ReferenceType.STRONG,
                            500,
                            BoundedCachePolicy.DEFAULT,
                            messages[8],
                            messages[9]);
        }
        return flagMap;
    }

    public InstrumentationContext getSpi() {
        return services;
    }

    /**
     * Built on first use with no interfaces, flags 0 and no loader, then marked as a placeholder
     * so keepDescriptor rejects it.
     */
    private static ClassDescriptor getNullDescriptor() {
        if (nullDescriptor == null) {
            nullDescriptor = new ClassDescriptor("",
                    messages[20],
                    new String[0], 0, null, null);
            nullDescriptor.setPlaceholder(true);
        }
        return nullDescriptor;
    }

    /**
     * A non-empty property replaces the defaults rather than adding to them; only when it yields
     * no patterns are the ClassLoadingBridge aliases used.
     */
    private void loadExemptPatterns() {
        exemptPatterns = new ArrayList<String>();

        String patternvar = messages[7];
        String excludesProp = PropertyUtil.getProperty(patternvar);
        if (!StringUtils.isEmpty(excludesProp)) {
            List<String> list = StringUtils.splitToList(excludesProp);
            exemptPatterns.addAll(list);
        }
        if (exemptPatterns.size() == 0) {
            for (String exempt : ClassLoadingBridge.aliases) {
                exemptPatterns.add(exempt);
            }
        }
    }

    /**
     * Lets other descriptor loaders load classes through the given cache.
     */
    static Class loadClassFrom(ClassDescriptorCache cache, String name,
                               ClassLoader loader) {
        // Goes through the same path as internal calls, so names are recorded while tracking is on
        // and misses are counted.
        return cache.loadClass(name, loader);
    }

    // Decodes the obfuscated string constants.
    private static String decodeString(char[] cipher) {
        // Works in place on the passed array, XORing each character with one of five fixed keys
        // chosen by position modulo 5; the result is interned so equal strings share one instance.
        char[] decoded = cipher;
        for (int i = 0, limit = cipher.length; i < limit; i++) {
            switch (i % 5) {
                case 0:
                    decoded[i] = (char) (cipher[i] ^ 115);
                    break;
                case 1:
                    decoded[i] = (char) (cipher[i] ^ 30);
                    break;
                case 2:
                    decoded[i] = (char) (cipher[i] ^ 53);
                    break;
                case 3:
                    decoded[i] = (char) (cipher[i] ^ 73);
                    break;
                default:
                    decoded[i] = (char) (cipher[i] ^ 110);
                    break;
            }
        }
        return new String(decoded).intern();
    }

    private static char[] encodeChars(String cipher) {
        // A one-character input has that character XORed with a fixed key; any other input is
        // returned as its characters unchanged.
        char[] encoded = cipher.toCharArray();
        if (encoded.length == 1) {
            encoded[0] = (char) (cipher.charAt(0) ^ 110);
        }
        return encoded;
    }
}
