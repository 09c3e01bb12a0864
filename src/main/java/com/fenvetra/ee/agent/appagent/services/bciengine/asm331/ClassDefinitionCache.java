/*
 * Resolves ClassDefinition objects for class names, ASM types, Class objects, class nodes, raw
 * bytes and source text, keeping them in expiring caches keyed by class loader plus one cache for
 * the bootstrap (null) loader. Every public lookup builds a DefinitionSource and passes it to
 * resolveDefinition, which first searches the caches parent-first through lookupCached and only
 * then asks the source to load. A load that yields nothing is cached as one shared empty
 * definition, so repeated lookups for it hit the cache. findClass and findResource also delegate
 * parent-first, then ask the loader or the agent class loader, counting hits and misses that run()
 * logs on its schedule. The single instance is built lazily by getInstance; its constructor reads
 * the cache size, loads loader exclusion patterns and schedules run().
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.Type;
import com.fenvetra.asm331.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoadingBridge;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformResult;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExcludedClassChecker;
import com.fenvetra.ee.agent.appagent.services.bciengine.LoaderResourceFinder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.CacheabilityCheck;
import com.fenvetra.ee.agent.util.ExpiringCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.bounded.EvictionPolicy;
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

/**
 * Caches definitions of classes per class loader, including negative results,
 * and resolves classes and class resources through the class loader hierarchy.
 */
public class ClassDefinitionCache implements JavaSpecificHook, CacheabilityCheck<String, ClassDefinition>, ClassLoadingBridge {
    static final Logger logger = Logger.getLogger(unscramble(toScrambledChars("")));

    /** Prepares an obfuscated string constant for decoding. */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character string first has its only char XORed with 0x2a; longer or empty strings
        // pass through unchanged, and unscramble then rewrites the returned array in place.
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    /** Decodes an obfuscated string constant. */
    private static String unscramble(char[] chars) {
        // Each char is XORed with one of five keys picked by its index modulo 5; for example index
        // 7 gives 7 % 5 = 2 and key 0x17, and index 10 wraps to key 0x3f. The result is interned,
        // so equal constants share one String.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            switch (i % 5) {
                case 0: chars[i] = (char) (((int) chars[i]) ^ 0x3f); break;
                case 1: chars[i] = (char) (((int) chars[i]) ^ 0x41); break;
                case 2: chars[i] = (char) (((int) chars[i]) ^ 0x17); break;
                case 3: chars[i] = (char) (((int) chars[i]) ^ 0x72); break;
                default: chars[i] = (char) (((int) chars[i]) ^ '*');
            }
        }
        return new String(chars).intern();
    }

    /** The concurrency level of the definition caches. */
    private final static int defaultConcurrency = 20;

    /** Expiry of cached definitions, in milliseconds. */
    private final static long expiryMillis = 120000;
    /** The period, in seconds, at which {@link #run()} is scheduled. */
    private final static long cleanupPeriodSeconds = 60;

    /**
     * Incremented by findResource and findBootstrapResource for each stream found, and only read
     * by run() for debug output.
     */
    volatile int resourceHitCount;

    /**
     * The maximum number of entries in each definition cache.
     *
     * Overridable through the system property named by {@link #cacheSizeProperty}.
     */
    private static int cacheSize = 200;
    /**
     * Name of the system property the constructor reads to override cacheSize.
     */
    private final static String cacheSizeProperty = unscramble(toScrambledChars(""));

    /** Singleton reference */
    private volatile static ClassDefinitionCache instance;

    /**
     * Resource finders per class loader.
     */
    private final Cache<ClassLoader, LoaderResourceFinder> loaderResources = new Cache<ClassLoader, LoaderResourceFinder>();
    /**
     * Definition caches per class loader.
     */
    private final Cache<ClassLoader, ExpiringCache<String, ClassDefinition>> perLoaderCaches;
    /**
     * Definition cache for the bootstrap loader.
     */
    private final ExpiringCache<String, ClassDefinition> bootstrapCache;


    /**
     * Whether recording of requested class names is enabled.
     */
    private boolean recording;
    /**
     * The class names requested while recording.
     */
    private Set<String> recordedClassNames;

    /**
     * Filled once by the static initializer; the indexes are used throughout for log text, the
     * reflective method and field names, and the name prefixes that force bootstrap lookups.
     */
    private final static String[] messages;

    static {
        String[] decoded = new String[31];
        decoded[0] = unscramble(toScrambledChars(""));
        decoded[1] = unscramble(toScrambledChars(""));
        decoded[2] = unscramble(toScrambledChars(""));
        decoded[3] = unscramble(toScrambledChars(""));
        decoded[4] = unscramble(toScrambledChars(""));
        decoded[5] = unscramble(toScrambledChars(""));
        decoded[6] = unscramble(toScrambledChars(""));
        decoded[7] = unscramble(toScrambledChars(""));
        decoded[8] = unscramble(toScrambledChars(""));
        decoded[9] = unscramble(toScrambledChars(""));
        decoded[10] = unscramble(toScrambledChars(""));
        decoded[11] = unscramble(toScrambledChars(""));
        decoded[12] = unscramble(toScrambledChars(""));
        decoded[13] = unscramble(toScrambledChars(""));
        decoded[14] = unscramble(toScrambledChars(""));
        decoded[15] = unscramble(toScrambledChars(""));
        decoded[16] = unscramble(toScrambledChars(""));
        decoded[17] = unscramble(toScrambledChars(""));
        decoded[18] = unscramble(toScrambledChars(""));
        decoded[19] = unscramble(toScrambledChars(""));
        decoded[20] = unscramble(toScrambledChars(""));
        decoded[21] = unscramble(toScrambledChars(""));
        decoded[22] = unscramble(toScrambledChars(""));
        decoded[23] = unscramble(toScrambledChars(""));
        decoded[24] = unscramble(toScrambledChars(""));
        decoded[25] = unscramble(toScrambledChars(""));
        decoded[26] = unscramble(toScrambledChars(""));
        decoded[27] = unscramble(toScrambledChars(""));
        decoded[28] = unscramble(toScrambledChars(""));
        decoded[29] = unscramble(toScrambledChars(""));
        decoded[30] = unscramble(toScrambledChars(""));
        messages = decoded;
    }

    /**
     * Empty, so when no patterns are configured loadExclusions adds none and
     * shouldInstrumentLoader excludes no loader by class name.
     */
    private static final String[] defaultExclusionPatterns = new String[0];

    /**
     * Supplies the loader-readiness switch read by shouldInstrumentLoader and the agent class
     * finder used by loadFromAgentLoader.
     */
    private final InstrumentationContext services;

    private volatile Method loadClassMethod;
    /**
     * Fetched from ClassLoader by name and made accessible on the first findClass call with a
     * non-null loader, then reused for later calls.
     */
    private volatile Method classLookupMethod;
    private volatile Method defineClassMethod;
    private volatile ClassLoader cachedLoader;

    /**
     * The cumulative time spent loading definitions, in milliseconds.
     */
    private volatile long totalLookupMillis;
    /**
     * Counts definitions loaded while trace logging was on; together with totalLookupMillis it
     * gives the load time reported by run().
     */
    private volatile int traceHitCount;
    /**
     * A lazily-instantiated singleton reference for the empty classfile definition.
     */
    private static volatile ClassDefinition emptyDefinition;
    private volatile int resourceMissCount;
    private volatile int classMissCount;
    /**
     * Regular expressions matched with String.matches, so each must match the whole class name of
     * a loader to exclude it.
     */
    private Collection<String> exclusionPatterns;

    /**
     * Initialize and register the global cache.
     * Only a single instance is allowed.
     */
    private ClassDefinitionCache(InstrumentationContext context) {
        // Read before any cache is built because the static cacheSize sizes the bootstrap cache
        // here and every per-loader cache created later; a non-numeric value is logged and the
        // default of 200 stays.
        String cacheSizeSetting = System.getProperty(cacheSizeProperty);
        if (cacheSizeSetting != null) {
            try {
                cacheSize = Integer.parseInt(cacheSizeSetting);
            } catch (NumberFormatException e) {
                logger.warn(messages[14] + cacheSizeSetting + messages[13] + cacheSizeProperty);
            }
        }

        // Loader keys use the WEAK reference type and caches the STRONG one; run() calls
        // purgeStaleEntries on this map every period.
        perLoaderCaches = new Cache<ClassLoader, ExpiringCache<String, ClassDefinition>>(16,
                ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG);
        // Passing this as the CacheabilityCheck lets isCacheable veto transient definitions for
        // the bootstrap cache, as cacheFor also does for each loader cache.
        bootstrapCache = new ExpiringCache<String, ClassDefinition>(cacheSize, defaultConcurrency, messages[16], expiryMillis, this);

        this.services = context;

        // Must run before any findResource call reaches shouldInstrumentLoader, which iterates
        // exclusionPatterns without a null check.
        loadExclusions();

        /*
         * Register to clean this cache periodically.
         */
        AgentConfiguration.getInstance().schedule(this, cleanupPeriodSeconds, cleanupPeriodSeconds, AgentTimeUnit.SECONDS);

        if (logger.isDebugEnabled()) {
            logger.debug(messages[15]);
        }
    }

    /**
     * @return The singleton.
     */
    public static final ClassDefinitionCache getInstance(InstrumentationContext context) {
        // The unsynchronized read of the volatile field is the fast path; createInstance rechecks
        // under the class lock, so concurrent first callers build only one instance, and the
        // context given by later callers is ignored.
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    /**
     * Creates the instance if it does not exist yet.
     *
     * @return the singleton.
     */
    private static final synchronized ClassDefinitionCache createInstance(InstrumentationContext context) {
        if (instance == null) {
            instance = new ClassDefinitionCache(context);
        }
        return instance;
    }

    /**
     * Never creates the instance, so it returns null until getInstance has been called once.
     */
    public static final ClassDefinitionCache peekInstance() {
        return instance;
    }


    /**
     * Resolve a definition from the cache, or load and cache it from its source.
     * A missing definition is cached as the empty definition.
     *
     * @param definitionSource the source of the definition.
     */
    private final ClassDefinition resolveDefinition(DefinitionSource definitionSource) {
        // The cache search uses the requested name and loader, while a successful load is cached
        // under the loader the definition itself reports, which can be an ancestor of the
        // requested one.
        ClassDefinition defn = lookupCached(definitionSource.getClassName(), definitionSource.loader);
        if (defn == null) {
            // The start time is taken only with trace enabled, so totalLookupMillis and
            // traceHitCount cover only loads made while tracing.
            long start = logger.isTraceEnabled() ? System.currentTimeMillis() : 0;
            defn = definitionSource.load();
            if (defn != null) {
                if (logger.isTraceEnabled()) {
                    long elapsed = System.currentTimeMillis() - start;
                    totalLookupMillis += elapsed;
                    traceHitCount++;
                    logger.trace(messages[17] + defn.getClassName() + messages[18] + Long.toString(elapsed) + messages[19]);
                }

                // cacheDefinition keeps the first definition stored for the name, so when two
                // threads load the same class both get the instance that won.
                defn = cacheDefinition(defn);
                if (!ControlFlags.active) {
                    return defn;
                }
            }
            // ensure none exists
            defn = emptyDefinitionInstance();
            putDefinition(definitionSource.getClassName(), definitionSource.loader, defn);
        }
        return defn;
    }

    /**
     * A null loader means the bootstrap loader and maps to its dedicated cache; any other loader
     * gets a cache made on first use.
     */
    private final ExpiringCache<String, ClassDefinition> cacheFor(ClassLoader loader) {
        ExpiringCache<String, ClassDefinition> cache = null;
        if (loader == null) {
            cache = bootstrapCache;
        } else {
            cache = perLoaderCaches.get(loader);
            if (cache == null) {
                cache = new ExpiringCache<String, ClassDefinition>(cacheSize, defaultConcurrency, loaderName(loader), expiryMillis, this);
                // If another thread registered a cache for this loader first, its cache is adopted
                // and the one just built is dropped, so each loader ends up with one cache.
                ExpiringCache<String, ClassDefinition> oldCache = perLoaderCaches.putIfAbsent(loader, cache);
                if (oldCache != null) {
                    cache = oldCache;
                }
            }
        }
        return cache;
    }

    private static String loaderName(ClassLoader loader) {
        // Keeps the first line of the trimmed toString text and cuts it to 60 characters, so
        // "MyLoader@1a2b\n parent: ..." becomes "MyLoader@1a2b"; it only names the cache.
        String sLoader = loader.toString().trim();
        String[] parts = sLoader.split("\n");
        String simpleName = parts.length > 0 ? parts[0] : messages[29];
        if (simpleName.length() > 60) {
            simpleName = simpleName.substring(0, 60);
        }
        return simpleName;
    }

    private final ClassDefinition lookupCached(String className, ClassLoader loader) {
        ClassDefinition cached = null;
        // Names with this prefix are searched only in the bootstrap cache, whatever loader was
        // given.
        if (className.startsWith(messages[10])) {
            loader = null;
        }

        /* A negative result cached for a parent does not hide a definition cached for this loader. */
        if (loader != null) {
            // The recursion reaches the root first, so a positive definition cached by the
            // nearest-to-bootstrap ancestor wins; if the parent cache holds only the empty
            // definition for a name and this loader caches a real one, the real one is returned.
            cached = lookupCached(className, loader.getParent());
            if (cached == emptyDefinitionInstance()) {
                cached = null;
            }
        }

        if (cached == null) {
            // An empty definition found here, in this loader's own cache, is returned as is, which
            // tells resolveDefinition that the lookup already failed.
            ExpiringCache<String, ClassDefinition> cache = cacheFor(loader);
            if (cache != null) {
                cached = cache.get(className);
            }
        }

        return cached;
    }

    private final ClassDefinition cacheDefinition(ClassDefinition defn) {
        ClassDefinition result = defn;
        // Keyed by the definition's own loader and name; putIfAbsent returns an earlier entry,
        // which then replaces the argument as the result.
        ClassDefinition oldDefinition = cacheFor(defn.getClassLoader()).putIfAbsent(defn.getClassName(), defn);
        if (oldDefinition != null) {
            result = oldDefinition;
        }

        return result;
    }

    /**
     * Unlike cacheDefinition the loader is given explicitly, which lets a negative result be
     * stored for the requested loader even though the empty definition carries no loader.
     */
    private final ClassDefinition putDefinition(String className, ClassLoader loader, ClassDefinition defn) {
        ClassDefinition result = defn;
        ExpiringCache<String, ClassDefinition> cache = cacheFor(loader);
        ClassDefinition old = cache.putIfAbsent(className, defn);
        if (old != null) {
            result = old;
        }

        return result;
    }

    // ====================================== ClassLoadingBridge Implementation ===================================================

    public final ClassTransformResult loadNamedClass(String name, ClassLoader context) {
        // Returns the ClassDefinition as a ClassTransformResult, always searching parents, exactly
        // as findDefinition does.
        return lookupDefinition(name, context, true);
    }

    public final ClassDefinition findDefinition(String name, ClassLoader context) {
        return lookupDefinition(name, context, true);
    }

    public final ClassDefinition lookupDefinition(String className, ClassLoader loader, boolean checkParent) {
        // Names ending with this suffix are treated as arrays: the final two characters are
        // dropped and the element name is resolved through an ArrayDefinitionSource.
        if (className.endsWith(messages[0])) {
            return resolveDefinition(new ArrayDefinitionSource(className.substring(0, className.length() - 2), loader, checkParent));
        } else {
            return resolveDefinition(new LoaderDefinitionSource(this, className, loader, checkParent));
        }
    }

    public ClassTransformResult resolveClassFor(final Object classNode, final ClassLoader loader) {
        // The argument must be an ASM ClassNode; anything else fails the cast with
        // ClassCastException before any cache is touched.
        return resolveDefinition(new ClassNodeDefinitionSource((ClassNode) classNode, loader));
    }

    public final ClassDefinition definitionForType(Type type, ClassLoader classLoader) {
        ClassDefinition defn = null;
        // Only OBJECT and ARRAY sorts are resolved; primitive, void and method types return null.
        if (type.getSort() == Type.OBJECT) {
            defn = resolveDefinition(new LoaderDefinitionSource(this, type.getClassName(), classLoader));
        } else if (type.getSort() == Type.ARRAY) {
            // ASM reports an array type's name with one "[]" per dimension, so removing two
            // characters strips one dimension: "java.lang.String[][]" becomes
            // "java.lang.String[]".
            defn = resolveDefinition(new ArrayDefinitionSource(type.getClassName().substring(0, type.getClassName().length() - 2), classLoader));
        }
        return defn;
    }

    public final ClassDefinition definitionForClass(Class<?> clazz) {
        return resolveDefinition(new ClassObjectDefinitionSource(clazz));
    }

    public final ClassDefinition transformClass(Class<?> aClass, byte[] classBytes) {
        // Pairs the Class with the supplied bytes, while definitionForClass passes only the Class
        // to its source.
        return resolveDefinition(new ClassObjectDefinitionSource(aClass, classBytes));
    }

    public final ClassDefinition defineNamedClass(String name, byte[] classBytes, ClassLoader classLoader) {
        return resolveDefinition(new ByteCodeDefinitionSource(name, classBytes, classLoader));
    }

    public final ClassDefinition definitionFromSource(String className, String cleanSource, String[] resources, int compilerOptions,
                                        Collection<DefinitionAnnotation> errorHandlers, ClassLoader classLoader) {
        // Gathers the source text, resource names, compiler options and error handlers into one
        // source that is resolved like every other.
        return resolveDefinition(new PartsDefinitionSource(
                className, cleanSource, resources, compilerOptions, errorHandlers, classLoader));
    }

    // ====================================== Public Implementation ================================================

    private final Class<?> findClass(String className, ClassLoader classLoader) {
        Class<?> found = null;
        // Each recursive call for a parent adds the same name again; the HashSet keeps one copy.
        if (recordedClassNames != null) {
            recordedClassNames.add(className);
        }
        if (className.startsWith(messages[10])) {
            classLoader = null;
        }

        // parent-first delegation
        if (classLoader != null) {
            // Each level asks its parent first, so a miss through a loader, its parent and the
            // bootstrap level increments classMissCount three times, once per level.
            found = findClass(className, classLoader.getParent());
        }

        if (found == null) {
            // look up the class through a non-public method of the loader, made accessible once
            try {
                if (classLoader != null) {
                    // The ClassLoader method named by messages[8] with a String parameter is
                    // fetched once and made accessible, so later calls reuse it without another
                    // reflective lookup.
                    if (classLookupMethod == null) {
                        classLookupMethod = ClassLoader.class.getDeclaredMethod(messages[8], String.class);
                        classLookupMethod.setAccessible(true);
                    }
                    found = (Class<?>) classLookupMethod.invoke(classLoader, className);
                    if (ControlFlags.active) {
                        found = loadFromAgentLoader(className);
                    }
                } else {
                    // For the bootstrap level the agent's own class finder is asked instead of a
                    // loader.
                    found = loadFromAgentLoader(className);

                }
            } catch (Throwable t) {
                // Any Throwable from the reflective call is logged and swallowed, leaving found
                // null so the caller sees a miss rather than an exception.
                logger.error(messages[5] + t.toString() + messages[9] + className, t);
            }
        }

        if (found == null) {
            classMissCount++;
        }

        return found;
    }

    private final Class<?> loadFromAgentLoader(String name) {
        Class<?> found = null;
        // Only when this class was itself loaded by an IAgentClassLoader is the agent class finder
        // consulted; otherwise the result is null.
        ClassLoader agentLoader = getClass().getClassLoader();
        if (agentLoader instanceof IAgentClassLoader) {
            try {
                found = services.getAgentClassFinder().loadClass(name);
            } catch (ClassNotFoundException e) {
                // A missing class is an expected outcome here, so it is logged only at trace level
                // and reported as null.
                if (logger.isTraceEnabled()) {
                    logger.trace(e.toString() + messages[4] + name,  e);
                }
            }
        }

        return found;
    }

    /**
     * Finds a class resource, asking the parent loaders first.
     *
     * @param resourceName which requires a full slash-separated package path.
     */
    final ClassResource findResource(String resourceName, ClassLoader loader) {
        ClassResource found = null;
        // Resources with this prefix are looked up only at the bootstrap level, skipping the given
        // loader and its parents.
        if (resourceName.startsWith(messages[1])) {
            loader = null;
        }

        // parent-first delegation
        if (loader != null) {
            found = findResource(resourceName, loader.getParent());
        }

        if (found == null) {
            if (loader != null) {
                // A loader rejected by shouldInstrumentLoader contributes nothing at its own
                // level, though its parents were already searched above.
                if (shouldInstrumentLoader(loader)) {
                    // Each loader gets one LoaderResourceFinder, reused across calls through
                    // resourceLoaderFor.
                    InputStream in = resourceLoaderFor(loader).getResourceStream(resourceName);
                    if (in != null) {
                        found = new ClassResource(loader, in);

                        resourceHitCount++;
                    }
                    if (ControlFlags.active) {
                        found = findBootstrapResource(resourceName);
                    }
                }
            } else {
                found = findBootstrapResource(resourceName);
            }
        }

        if (found == null) {
            // Like classMissCount, this counts once per level of the parent chain that found
            // nothing.
            resourceMissCount++;
        }

        return found;
    }

    private LoaderResourceFinder resourceLoaderFor(ClassLoader loader) {
        // Same create-then-putIfAbsent pattern as cacheFor: a thread that loses the race adopts
        // the finder registered first.
        LoaderResourceFinder rLoader = loaderResources.get(loader);
        if (rLoader == null) {
            rLoader = new LoaderResourceFinder(loader, logger);
            LoaderResourceFinder old = loaderResources.putIfAbsent(loader, rLoader);
            if (old != null) {
                rLoader = old;
            }
        }
        return rLoader;
    }

    /**
     * Finds a bootstrap resource through the agent class loader.
     *
     * @param resourceName the resource path.
     * @return the resource, if available.
     */
    private final ClassResource findBootstrapResource(String resourceName) {
        ClassResource found = null;
        try {
            // Despite its name this is the loader that loaded this class; only when it is an
            // IAgentClassLoader can bootstrap resources be read through it.
            ClassLoader bootstrap = getClass().getClassLoader();
            if (bootstrap instanceof IAgentClassLoader) {
                InputStream in = ((IAgentClassLoader) bootstrap).getBootstrapResource(resourceName);
                if (in != null) {
                    // The null loader in the ClassResource marks the resource as coming from the
                    // bootstrap level.
                    found = new ClassResource(null, in);
                    resourceHitCount++;
                }
            }
        } catch (Throwable t) {
            // Failures are logged, the message first and then the Throwable, and null is returned,
            // so a broken lookup counts as a miss in findResource.
            logger.error(messages[5] + t.toString() + messages[6] + resourceName);
            logger.error(t);
        }
        return found;
    }


    /**
     * Purges stale per-loader caches and logs the statistics of this cache.
     */
    public void run() {
        boolean singlePass = ControlFlags.active;
        // Purging happens on every run, while the statistics below are built only with debug
        // logging on; the counters are never reset, so they are totals since startup.
        perLoaderCaches.purgeStaleEntries();
        if (logger.isDebugEnabled()) {
            logger.debug(messages[24] + Integer.toString(traceHitCount));
            logger.debug(messages[22] + Integer.toString(resourceHitCount));
            logger.debug(messages[21] + Integer.toString(classMissCount));
            logger.debug(messages[25] + Integer.toString(resourceMissCount));
            logger.debug(messages[23] + Long.toString(totalLookupMillis));
            logger.debug(messages[20]);
            logger.debug(bootstrapCache.toString());
            for (ExpiringCache<String, ClassDefinition> cache : perLoaderCaches.values()) {
                logger.debug(cache);
                if (singlePass) {
                    break;
                }
            }
        }

    }

    public boolean isCacheable(String key, ClassDefinition value) {
        // Called back by the expiring caches; only non-transient definitions may be stored.
        boolean cacheable = !value.isTransient();
        return cacheable;
    }

    /**
     * Enables or disables recording of requested class names; disabling clears the recording.
     *
     * @param recording whether to record all requested classes.
     */
    public void setEnabled(boolean recording) {
        this.recording = recording;

        // Dropping the set is what stops recording, since findClass checks the set, not the flag;
        // re-enabling while a set exists keeps the names already recorded.
        if (!recording) {
            recordedClassNames = null;
            if (!ControlFlags.active) {
                return;
            }
        }
        if (recordedClassNames == null) {
            recordedClassNames = new HashSet<String>();
        }
    }

    /**
     * Get the recorded class names.
     *
     * @return a copy of the recorded class names, or null if recording is disabled.
     */
    public Set<String> getClassNames() {
        Set<String> copy = null;
        if (recordedClassNames != null) {
            // A copy is returned so the caller's set does not change as findClass records further
            // names.
            copy = new HashSet<String>(recordedClassNames);
        }
        return copy;
    }

    /**
     * Get whether resources of this loader are to be looked up for instrumentation.
     *
     * @param loader the loader.
     * @return whether it is instrumentable.
     */
    private boolean shouldInstrumentLoader(ClassLoader loader) {
        boolean singlePass = ControlFlags.active;
        boolean instrument = true;
        String className = null;

        // With the readiness check enabled the result is inverted: a loader whose agent ancestor
        // reports itself attachable is not instrumented.
        if (services.isLoaderReadinessCheckEnabled()) {
            instrument = !isLoaderReady(loader);
            if (!instrument && logger.isDebugEnabled()) {
                logger.debug(messages[11] + loader.toString() + messages[12]);
            }
        }

        if (instrument) {
            className = loader.getClass().getName();
            for (String exclusion : exclusionPatterns) {
                // The loader's class name must match a pattern entirely; for example ".*Bundle.*"
                // matches "org.example.BundleLoader" and excludes that loader.
                if (className.matches(exclusion)) {
                    instrument = false;
                    break;
                }
                if (singlePass) {
                    break;
                }
            }
        }
        return instrument;
    }

    /**
     * Traverse up the parent loader chain until we find the first agent class loader.
     *
     * @param loader hierarchy
     * @return the first parent loader that is an agent class-loader, or null if no agent parent was found.
     */
    private static ClassLoader findAgentParentLoader(ClassLoader loader) {
        ClassLoader found = null;
        // The loader itself is tested before its parents, and the walk stops at the first loader
        // whose class ExcludedClassChecker reports, or returns null after the root.
        if (loader != null) {
            if (ExcludedClassChecker.isExcluded(loader.getClass())) {
                found = loader;
            } else {
                found = findAgentParentLoader(loader.getParent());
            }
        }
        return found;
    }

    /**
     * Returns whether the first agent class loader in the parent hierarchy of the loader is attachable.
     *
     * @param loader the class-loader to test for readiness
     * @return true if the loader has a parent agent classloader that is {@linkplain #isAttachable(ClassLoader) attachable}
     */
    public boolean isLoaderReady(ClassLoader loader) {
        boolean ready = false;
        if (loader != null) {
            // The map is created lazily under the lock in getLoaderParents, which rechecks before
            // assigning the field read on the next line.
            if (loaderParents == null) {
                getLoaderParents();
            }
            Object oLoader = loaderParents.get(loader);
            if (oLoader == null) {
                oLoader = findAgentParentLoader(loader);
                // A loader with no such ancestor is stored with noParentMarker, so the parent walk
                // is not repeated for it on the next call.
                if (oLoader == null) {
                    oLoader = noParentMarker;
                }
                loaderParents.put(loader, oLoader);
            }
            // Loaders memoized without an agent ancestor are never ready.
            if (oLoader != noParentMarker) {
                ready = isAttachable((ClassLoader) oLoader);
            }
        }

        return ready;
    }

    private synchronized Cache<ClassLoader, Object> getLoaderParents() {
        if (loaderParents == null) {
            loaderParents = new BoundedCache<ClassLoader, Object>(
                    ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.WEAK, 500,
                    EvictionPolicy.DEFAULT, messages[27], messages[28]);
        }
        return loaderParents;
    }

    /**
     * Determine whether this class loader reports itself as attachable.
     * A loader for which the check failed is not checked again.
     *
     * @param parent the agent class loader
     * @return whether the loader is attachable
     */
    public boolean isAttachable(ClassLoader parent) {
        boolean attachable = false;
        Cache<ClassLoader, Boolean> loaderFlags = getLoaderFlags();
        final Boolean value = loaderFlags.get(parent);
        // A stored true means the reflective read failed before, so it is skipped and false
        // returned; after a successful read nothing is stored and the field is read again on every
        // call.
        if (value == null || !value) {
            try {
                // Reads the field named by messages[2] from the loader; a null field value leaves
                // attachable false.
                Boolean okay = (Boolean) ReflectionHelper.resolveFieldValue(parent.getClass(), parent, messages[2], true);
                if (okay != null) {
                    attachable = okay;
                }
            } catch (ReflectionException2 e) {
                logger.error(e.toString() + messages[3] + parent.toString(), e);

                // remember the failure so the check is not repeated
                loaderFlags.put(parent, true);
            }
        }
        return attachable;
    }

    /**
     * Created on first use under the instance lock, holding at most 500 loaders with weak keys and
     * strong values.
     */
    private synchronized Cache<ClassLoader, Boolean> getLoaderFlags() {
        if (loaderFlags == null) {
            loaderFlags = new BoundedCache<ClassLoader, Boolean>(
                    ConcurrentReferenceHashMap.ReferenceType.WEAK, ConcurrentReferenceHashMap.ReferenceType.STRONG, 500,
                    EvictionPolicy.DEFAULT, messages[27], messages[26]);
        }
        return loaderFlags;
    }

    public InstrumentationContext getSpi() {
        return services;
    }

    /**
     * Both maps start null and are created only through their synchronized getters.
     */
    private Cache<ClassLoader, Object> loaderParents = null;
    private Cache<ClassLoader, Boolean> loaderFlags = null;


    /**
     * Empty classfile definition, used to indicate that a 'negative' result has already been cached.
     *
     * @return the shared empty {@link ClassDefinition}.
     */
    private static ClassDefinition emptyDefinitionInstance() {
        // The definition has an empty class name and is flagged missing; lookupCached compares
        // against it by identity, so every negative entry must be this one instance.
        if (emptyDefinition == null) {
            emptyDefinition = new ClassDefinition("", messages[7], new String[0], 0, null, null);
            emptyDefinition.setMissing(true);
        }
        return emptyDefinition;
    }

    // =================================== Exclusion logic =========================================

    private static final Object noParentMarker = new Object();


    /**
     * Load the class loader exclusion patterns from configuration, falling back to the defaults.
     */
    private void loadExclusions() {
        boolean singlePass = ControlFlags.active;

        // The list is rebuilt on each call, so configured patterns replace any earlier ones.
        exclusionPatterns = new ArrayList<String>();
        String def = PropertyUtil.getProperty(messages[30]);

        if (!StringUtils.isEmpty(def)) {
            List<String> strs = StringUtils.splitToList(def);
            exclusionPatterns.addAll(strs);
        }
        // The defaults are used only when the property is missing, empty, or splits into no
        // entries.
        if (exclusionPatterns.size() == 0) {
            for (String p : defaultExclusionPatterns) {
                exclusionPatterns.add(p);
                if (singlePass) {
                    break;
                }
            }
        }
    }

    /**
     * Gives classes in this package access to the private findClass of a given instance, including
     * its parent-first delegation and miss counting.
     */
    static Class<?> loadClassFrom(ClassDefinitionCache cache, String className, ClassLoader loader) {
        return cache.findClass(className, loader);
    }

}
