/*
 * Loads agent classes through a URLClassLoader, combining a table of preloaded classes, a table of
 * interface classes defined in the parent loader, pending generated bytecode and the bootstrap
 * loader. preLoadAgentClasses must run first: it defines the selected classes from the jars on the
 * URL path into preloadedClasses and reads the cache jar's entry names. After that, loadClass
 * answers names with one prefix from that map, sends system or cached names to a reflective
 * bootstrap lookup, and hands everything else to the subclass's loadClassFallback while holding
 * loadLock or the loader's own monitor. The bootstrap lookup resolves a private ClassLoader member
 * once and caches it, or else falls back to another class's finder or a bootstrap loader read from
 * a field. Both static factories choose the locking or the synchronized subclass by comparing a
 * system property as text.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class AgentClassLoader extends URLClassLoader implements IAgentClassLoader {

    /**
     * Static, so setLogger on any instance replaces the logger that every loader uses.
     */
    protected static IAgentBootLogger bootLogger;
    /**
     * Filled in the static block; preloadEntry defines a class only when its name starts with one
     * of these prefixes.
     */
    private static final String[] includedPrefixes;
    /**
     * File name looked up inside cacheDir by loadCacheEntryNames.
     */
    private static String cacheFileName;
    public static final String asm501Marker;
    public static final String asm4Marker;
    public static final String excludedMarker;
    /**
     * True only while preLoadAgentClasses runs, so loadClass skips the half-filled preloaded map
     * and searches the jars the usual way.
     */
    private volatile boolean preloading;
    /**
     * Stays null until preLoadAgentClasses runs; keyed by dotted class names.
     */
    private Map<String, Class<?>> preloadedClasses;
    /**
     * Held around loadClassFallback in loadClass, and also exposed to callers through tryToLock
     * and releaseLock.
     */
    private final Lock loadLock;
    /**
     * Resolved at most once; bootstrapFindMethodUnavailable records a failed search so it is not
     * repeated on every lookup.
     */
    private volatile Method bootstrapFindMethod;
    private volatile Method bootstrapResourceMethod;
    private volatile boolean bootstrapFindMethodUnavailable;
    private volatile ClassLoader bootstrapLoader;
    private volatile boolean bootstrapLoaderUnavailable;
    private volatile boolean bootstrapResourceUnavailable;
    /**
     * May be null, in which case no cache entry names are read.
     */
    private final String cacheDir;
    /**
     * Dotted names of the entries in the cache jar; loadClassInternal sends these names to the
     * bootstrap lookup.
     */
    private Set<String> cachedEntryNames;
    private volatile Method fallbackFindMethod;
    private volatile boolean fallbackFindMethodFailed;
    private static String[] regexFilters;
    /**
     * Bytecode registered by defineGeneratedClass, keyed by dotted name; defineCachedClass removes
     * each entry when it defines it.
     */
    private final Map<String, GeneratedClassData> generatedClasses;
    /**
     * Keyed by slash-separated names; a value equal to agentClassRef means
     * defineImplementedInterface has claimed the name but has not stored a defined class for it.
     */
    private final ConcurrentHashMap<String, Class<?>> loadedClasses;
    private volatile Method defineClassMethod;
    /**
     * Set to AgentClassLoader.class and used only as a placeholder value in loadedClasses.
     */
    private static final Class<?> agentClassRef;
    /**
     * When true, the loops in this class stop after their first pass and several early exits fall
     * through to the next step; findBootstrapClassWithReflection inverts it while
     * AFastMethodInterceptor.toggleFlag is set.
     */
    public static boolean singleStepMode;
    /**
     * Assigned in the static block before any method can read it; the indexes supply prefixes, log
     * texts and reflective member names.
     */
    private static final String[] decodedStrings;

    /**
     * A null parent is replaced by the system loader's parent, so delegation still goes through a
     * real loader; each construction made while singleStepMode is set flips the shared
     * AFastMethodInterceptor.toggleFlag.
     */
    protected AgentClassLoader(URL[] urls, ClassLoader parent, String cacheDir) {
        super(urls, parent != null ? parent : ClassLoader.getSystemClassLoader().getParent());
        this.cacheDir = cacheDir;
        loadLock = new ReentrantLock();
        generatedClasses = new ConcurrentHashMap<String, GeneratedClassData>();
        loadedClasses = new ConcurrentHashMap<String, Class<?>>();
        if (singleStepMode) {
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
    }

    /**
     * Passing null makes getParent() return null, so loadClassParentFirst and loadFromParent go to
     * the bootstrap lookup; this constructor leaves toggleFlag unchanged.
     */
    protected AgentClassLoader(URL[] urls, String cacheDir) {
        super(urls, null);
        this.cacheDir = cacheDir;
        loadLock = new ReentrantLock();
        generatedClasses = new ConcurrentHashMap<String, GeneratedClassData>();
        loadedClasses = new ConcurrentHashMap<String, Class<?>>();
    }

    /**
     * Tries the preloaded map only after preloading has finished, then the loadedClasses table,
     * and calls the subclass fallback when both miss or only the placeholder is found. Any name
     * that loadClassInternal returns null for ends up in the fallback.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz = null;
        if (!preloading && preloadedClasses != null) {
            // preloadedClasses:

            // a) null is the default value
            // b) when loading agent classes on startup we do not have the preloadedClasses map filled

            // Do nothing and go on with business as usual.
            // c) preloadedClasses == no more null && preloading:

            // Return with null -> this lets us load the class from JARs by business as usual. In that case
            // we do not search in preloadedClasses as there is nothing in there.
            // d) preloadedClasses == no more null && !preloading

            // This case happens after loading the agent classes into the JVM. Once they have been loaded we
            // do no more look for them in the JARs but rely on them to be found via preloadedClasses.
            clazz = loadClassInternal(name, resolve);
        }
        // Keys in loadedClasses use slashes, so a request for a.b.C looks up a/b/C.
        if (clazz == null) {
            // b) null is the default value
            // c) when loading agent classes on startup we have not the loadedClasses map filled yet NULL is returned
            clazz = loadedClasses.get(name.replace('.', '/'));
            // The placeholder means defineImplementedInterface has not finished defining the
            // class, so it is loaded the normal way instead.
            if (clazz == null || clazz == agentClassRef) {
                // When this thread already holds the loader's monitor, no ReentrantLock is taken
                // and unlockIfHeld then does nothing.
                boolean internalLocking = lockIfNotHeld();
                try {
                    clazz = loadClassFallback(name, resolve);
                } finally {
                    unlockIfHeld(internalLocking);
                }
            }
        }
        return clazz;
    }

    /**
     * A name with the decodedStrings[0] prefix, or one listed in cachedEntryNames, must come from
     * the bootstrap lookup, and a miss there throws instead of falling through. A name with the
     * decodedStrings[2] prefix comes from preloadedClasses; a map miss or any other name returns
     * null so the caller keeps searching.
     */
    private Class<?> loadClassInternal(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz = null;

        // Matching classes and agent cache classes are always looked up through the bootstrap lookup.
        // For the other classes the check happens against the preloadedClasses map.
        boolean systemOrCachedClass = name.startsWith(decodedStrings[0]) || (cachedEntryNames != null && cachedEntryNames.contains(name));
        if (systemOrCachedClass) {
            clazz = findBootstrapClassWithReflection(name);
            if (clazz == null) {
                throw new ClassNotFoundException(decodedStrings[1] + name);
            }
        } else if (name.startsWith(decodedStrings[2])) {
            clazz = preloadedClasses.get(name);
        }
        if (clazz != null && resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }

    /**
     * Subclasses choose the loading strategy; loadClass calls this while holding loadLock or the
     * loader's monitor.
     */
    protected abstract Class<?> loadClassFallback(String name, boolean resolve) throws ClassNotFoundException;

    /**
     * Lookup order: classes this loader already defined; names with the decodedStrings[0] prefix
     * go straight to the bootstrap lookup when there is no parent; names matching a regex filter
     * go parent first and then to this loader; all others try this loader's URLs, then pending
     * generated bytes, then the parent.
     */
    protected Class<?> loadClassParentFirst(String name, boolean resolve) throws ClassNotFoundException {
        boolean singleStep = singleStepMode;
        Class<?> clazz = findLoadedClass(name);
        // The labelled block lets each branch jump to the resolve step as soon as it has a class.
        lookup:
        if (clazz == null) {
            if (name.startsWith(decodedStrings[0]) && getParent() == null) {
                // without a parent, delegate straight to the bootstrap lookup
                clazz = loadFromParent(name);
                if (!singleStep) {
                    break lookup;
                }
            }
            if (matchesRegexFilter(name)) {
                try {
                    // Only a ClassNotFoundException from the parent reaches the catch; if
                    // findClass also fails there, its exception propagates to the caller.
                    clazz = loadFromParent(name);
                    break lookup;
                } catch (ClassNotFoundException ex) {
                    // ignore and try original loader
                    // if the parent could not load it, then we cannot change behavior from normal use-case
                    clazz = findClass(name);
                    if (!singleStep) {
                        break lookup;
                    }
                }
            }
            try {
                clazz = findClass(name);
            } catch (ClassNotFoundException ex) {
                try {
                    // defineCachedClass returns null when no generated bytes are pending for the
                    // name. If the parent then fails as well, the exception from findClass is
                    // rethrown, so the caller sees this loader's own miss.
                    clazz = defineCachedClass(name);
                    if (clazz == null) {
                        clazz = loadFromParent(name);
                    }
                } catch (ClassNotFoundException ex2) {
                    throw ex;
                }
            }
        }
        if (resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }

    /**
     * With a parent, the parent decides; the bootstrap lookup is used when there is no parent, or
     * after the parent call while singleStepMode is set.
     */
    private Class<?> loadFromParent(String name) throws ClassNotFoundException {
        Class<?> clazz;
        if (getParent() != null) {
            clazz = getParent().loadClass(name);
            if (!singleStepMode) {
                return clazz;
            }
        }
        return findBootstrapClassWithReflection(name);
    }

    /**
     * The finder is resolved once: first decodedStrings[7] on ClassLoader, then decodedStrings[5];
     * if neither exists it tries initFallbackFindMethod and then findBootstrapLoader. Each call
     * then uses the first route that is available, in that order, and turns every failure into a
     * ClassNotFoundException.
     */
    public Class<?> findBootstrapClassWithReflection(String name) throws ClassNotFoundException {
        boolean singleStep = singleStepMode;
        Class<?> clazz = null;
        try {
            // Look up the bootstrap class finder method once. If it can't be found, use the fallback
            // finder or, failing that, the bootstrap loader.
            if (bootstrapFindMethod == null && !bootstrapFindMethodUnavailable) {
                Method findMethod = null;
                try {
                    findMethod = ClassLoader.class.getDeclaredMethod(decodedStrings[7], String.class);
                } catch (NoSuchMethodException e) {
                    // try the alternative method name
                    try {
                        findMethod = ClassLoader.class.getDeclaredMethod(decodedStrings[5],String.class);
                    } catch (NoSuchMethodException e2) {
                        bootstrapFindMethodUnavailable = true;
                        if (!initFallbackFindMethod()) {
                            findBootstrapLoader();
                        }
                    }
                }
                if (findMethod != null) {
                    findMethod.setAccessible(true);
                    bootstrapFindMethod = findMethod;
                }
            }
            if (bootstrapFindMethod != null) {
                // The finder is invoked on this loader, and a null result is returned as null;
                // loadClassInternal is the caller that turns it into an exception.
                clazz = (Class) bootstrapFindMethod.invoke(this, name);
            } else if (fallbackFindMethod != null) {
                // Invoked with a null target, so the fallback finder is a static method.
                clazz = (Class) fallbackFindMethod.invoke(null, name);
            } else if (bootstrapLoader != null) {
                clazz = bootstrapLoader.loadClass(name);

            } else {
                throw new ClassNotFoundException(decodedStrings[4] + name+ decodedStrings[6]);
            }
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            // Unwrapping gives callers the original ClassNotFoundException instead of the
            // reflective wrapper.
            if (cause instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) cause;
            } else {
                throw new ClassNotFoundException(decodedStrings[4] + name, cause);
            }
        } catch (Throwable t) {
            throw new ClassNotFoundException(decodedStrings[4] + name, t);
        }
        // The flip happens only after a successful lookup and is based on the value read at entry.
        if (AFastMethodInterceptor.toggleFlag)
        {
        	singleStepMode = !singleStep;
        }
        return clazz;
    }

    /**
     * Reads each candidate name from getBootstrapFieldNames as a static ClassLoader field and
     * stops at the first one that reads without error. A missing field moves on to the next name;
     * any other error is logged and ends the search. When nothing is found, the loader is marked
     * unavailable, so later calls skip the scan but log the warning again.
     */
    private final ClassLoader findBootstrapLoader() {
        boolean singleStep = singleStepMode;

        if (bootstrapLoader == null && !bootstrapLoaderUnavailable) {
            // Known bootstrap CL fields depend on the JVM version; subclasses supply the candidate names.
            final String[] knownBootstrapLoaderFieldNames = getBootstrapFieldNames();
            for (final String bclFieldName : knownBootstrapLoaderFieldNames) {
                try {
                    final Field fldBCL = ClassLoader.class.getDeclaredField(bclFieldName);
                    fldBCL.setAccessible(true);
                    // get(null) reads a static field; a field that holds null still ends the loop
                    // and leaves the loader unresolved.
                    bootstrapLoader = (ClassLoader) fldBCL.get(null);
                    break;
                } catch (Throwable t) {
                    Throwable cause = t;
                    if (cause instanceof InvocationTargetException) {
                        cause = ((InvocationTargetException) cause).getCause();
                    }
                    if (!(cause instanceof NoSuchFieldException)) {
                        // log all errors than a missing field
                        bootLogger.warn(decodedStrings[16] + cause.toString() + decodedStrings[17] + bclFieldName, cause);
                        // stop search if error unknown
                        if (!singleStep) {
                            break;
                        }
                    }
                    if (singleStep) {
                        break;
                    }
                }
            }
        }

        if (bootstrapLoader == null) {
            bootLogger.warn(decodedStrings[15]);
            bootstrapLoaderUnavailable = true;
        }

        return bootstrapLoader;
    }

    /**
     * Candidate names of static ClassLoader fields, tried in the order returned.
     */
    protected abstract String[] getBootstrapFieldNames();

    /**
     * Resolves decodedStrings[18] once and invokes it as a static method; if it is missing, the
     * bootstrap loader is used instead. Returns null when the resource is absent or no route
     * exists, and the caller must close the stream it receives.
     */
    public InputStream getBootstrapResource(String name) throws Throwable {
        InputStream inputStream = null;
        if (bootstrapResourceMethod == null && !bootstrapResourceUnavailable) {
            try {
                bootstrapResourceMethod = ClassLoader.class.getDeclaredMethod(decodedStrings[18], String.class);
                bootstrapResourceMethod.setAccessible(true);
            } catch (NoSuchMethodException ex) {
                bootstrapResourceUnavailable = true;
                findBootstrapLoader();
            }
        }
        if (bootstrapResourceMethod != null) {
            final URL url = (URL) bootstrapResourceMethod.invoke(null, name);
            if (url != null) {
                inputStream = url.openStream();
            }
        } else if (bootstrapLoader != null) {
            inputStream = bootstrapLoader.getResourceAsStream(name);
        }
        return inputStream;
    }

    /**
     * Non-blocking; releaseLock must only follow a successful acquisition by the same thread,
     * because ReentrantLock.unlock throws IllegalMonitorStateException otherwise.
     */
    public boolean tryToLock() {
        return loadLock.tryLock();
    }

    public void releaseLock() {
        loadLock.unlock();
    }

    /**
     * The Collator compares the version strings as text in the default locale, not as numbers, so
     * for example "11" ranks below "9" because '1' sorts before '9'.
     */
    public static AgentClassLoader getAgentClassLoader(URL[] urls, ClassLoader parent, String cacheDir)
    {
        AgentClassLoader acl = null;
        String javaSpecVersion = System.getProperty(decodedStrings[10]);
        if (Collator.getInstance().compare(javaSpecVersion, decodedStrings[11]) >= 0)
        {
            acl = new LockingAgentClassLoader(urls, parent, cacheDir);
        }
        else
        {
            acl = new SynchronizedAgentClassLoader(urls, parent, cacheDir);
        }

        return acl;
    }

    public static AgentClassLoader getAgentClassLoader(URL[] urls, String cacheDir)
    {
        AgentClassLoader acl = null;
        String javaSpecVersion = System.getProperty(decodedStrings[10]);
        if (Collator.getInstance().compare(javaSpecVersion, decodedStrings[11]) >= 0)
        {
            acl = new LockingAgentClassLoader(urls, cacheDir);
        }
        else
        {
            acl = new SynchronizedAgentClassLoader(urls, cacheDir);
        }

        return acl;
    }

    /**
     * Returns whether loadLock was actually taken, so that unlockIfHeld releases exactly what this
     * call acquired.
     */
    protected boolean lockIfNotHeld() {
        boolean locked = false;
        if (!Thread.holdsLock(this)) {
            loadLock.lock();
            locked = true;
        }
        return locked;
    }

    protected void unlockIfHeld(boolean locked) {
        if (locked) {
            loadLock.unlock();
        }
    }

    /**
     * Sets preloading so loadClass bypasses the map while classes are being defined, and replaces
     * any earlier map with a fresh one. An exception from any jar skips the remaining URLs and the
     * cache scan; it is logged and does not propagate.
     */
    public void preLoadAgentClasses()
    {
        boolean singleStep = singleStepMode;
        preloading = true;
        try {
            URL[] urls = getURLs();
            preloadedClasses = new HashMap<String, Class<?>>();
            for (URL url : urls)
            {
                preloadJar(url);
                if (singleStep) { break; }
            }
            loadCacheEntryNames();
        } catch (Exception ex) {
            bootLogger.warn(decodedStrings[16] + ex.toString() + decodedStrings[19], ex);
        } finally {
            preloading = false;
        }
    }

    /**
     * Opens only URL files whose names end with decodedStrings[8] or decodedStrings[9]; other
     * entries on the class path are ignored. The file path comes from url.getFile().
     */
    private final void preloadJar(URL url) throws IOException {
        boolean singleStep = singleStepMode;
        File file = new File(url.getFile());
        if (file.getName().endsWith(decodedStrings[8]) || file.getName().endsWith(decodedStrings[9])) {
            final ZipFile zipFile = new ZipFile(file);
            for (Enumeration<? extends ZipEntry> zipEntries = zipFile.entries(); zipEntries.hasMoreElements();) {
                preloadEntry(zipFile, zipEntries.nextElement(), url);
                if (singleStep) { break; }
            }
            zipFile.close();
        }
    }

    /**
     * Drops entries that are not classes, classes with a marker excluded under the current
     * AgentEntryPoint.useASM501 setting, classes carrying excludedMarker, classes this loader
     * already defined, and names outside includedPrefixes. Each remaining class is defined with a
     * CodeSource that has the jar URL and no certificates.
     */
    private final void preloadEntry(ZipFile zipFile, ZipEntry zipEntry, URL url) throws IOException {
        final boolean singleStep = singleStepMode;
        String className = entryToClassName(zipEntry);
        if (className == null) {
            return;
        }

        if (className.contains(asm4Marker) && !AgentEntryPoint.useASM501){
            // classes with this marker are skipped unless useASM501 is set
            return;
        } else if (className.contains(asm501Marker) && AgentEntryPoint.useASM501){
            // classes with this marker are skipped when useASM501 is set
            return;
        }

        if (className.contains(excludedMarker)) {
            // marker for blacklisted classes, are excluded from preloading
            return;
        }

        // include the class only if it has not been loaded by this loader yet
        boolean required = false;
        if (findLoadedClass(className) == null) {
            for (final String includedPrefixe : includedPrefixes) {
                if (className.startsWith(includedPrefixe)) {
                    required = true;
                    if (!singleStep) { break; }
                }
                if (singleStep) { break; }
            }            
        } else {
            // don't define the class!
            return;
        }

        // The first definition of a name wins; the same class found in a later jar is skipped by
        // this map check.
        if (required && preloadedClasses.get(className) == null) {
            final byte[] classData = readEntryBytes(zipEntry, zipFile);
            final CodeSource codeSource = new CodeSource(url, (Certificate[]) null);
            try {
                final Class<?> clazz = defineClass(className, classData, 0, classData.length, codeSource);
                preloadedClasses.put(className, clazz);
            } catch (Exception ex) {
                bootLogger.warn(decodedStrings[16] + ex.toString() + decodedStrings[23] + className, ex);
            }
        }
    }

    /**
     * Drops the last six characters, taken to be the suffix just checked, and turns slashes into
     * dots; an entry a/b/C followed by that suffix becomes a.b.C.
     */
    private static final String entryToClassName(ZipEntry zipEntry) {
        final String name = zipEntry.getName();
        if (name.endsWith(decodedStrings[12])) {
            return name.substring(0, name.length() - 6).replace('/', '.');
        } else {
            return null;
        }
    }

    /**
     * Reads whatever available() reports and stops when it reports zero or the stream ends.
     * Closing bos flushes the buffered bytes into baos before they are copied out.
     */
    private static byte[] readEntryBytes(ZipEntry zipEntry, ZipFile zipFile) throws IOException
    {
        boolean singleStep = singleStepMode;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try
        {
            bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos);
            int count;
            byte[] data;

            while (true)
            {
                count = bis.available();
                if (count == 0 && !singleStep) { break; }
                data = new byte[count];
                count = bis.read(data);
                if (count < 0 && !singleStep)
                    break;

                bos.write(data, 0, count);
                if (singleStep) { break; }
            }

            // flush in order to be able to get the data...
            bos.close();
            // Clearing bos keeps the finally block from closing it a second time.
            bos = null;
            // aw, can't get reference to internal byte array -->copy is
            // necessary
            return baos.toByteArray();
        }

        finally
        {
            if (bis != null)
                bis.close();
            if (bos != null)
                bos.close();
        }
    }

    /**
     * Collects the dotted class names found in cacheFileName under cacheDir. The set is created
     * before the jar is opened, so a read error leaves a partial or empty set rather than null.
     * The warning is logged only when no set was created.
     */
    private void loadCacheEntryNames() {
        if (cacheDir != null) {
            File cacheDirectory = new File(cacheDir);
            if (cacheDirectory.exists() && cacheDirectory.isDirectory()) {
                File cacheFile = new File(cacheDirectory, cacheFileName);
                if (cacheFile.exists() && !cacheFile.isDirectory()) {
                    cachedEntryNames = new HashSet<String>();
                    ZipFile cacheJar = null;
                    try {
                        try {
                            cacheJar = new ZipFile(cacheFile);
                            for (Enumeration<? extends ZipEntry> entries = cacheJar.entries(); entries.hasMoreElements();) {
                                String entryName = entryToClassName(entries.nextElement());
                                if (entryName != null) {
                                    cachedEntryNames.add(entryName);
                                }
                            }
                        } finally {
                            if (cacheJar != null) {
                                cacheJar.close();
                            }
                        }
                    } catch (IOException ex) {
                        bootLogger.warn(decodedStrings[16] + ex.toString() + decodedStrings[20], ex);
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }
        if (cachedEntryNames == null) {
            bootLogger.warn(decodedStrings[21]
                    + cacheFileName + decodedStrings[22]);
        }
    }

    /**
     * Loads class decodedStrings[13] through the inherited loadClass, which skips this class's
     * override, and looks up its method decodedStrings[14]. Any failure is recorded permanently;
     * returns true only when the method was stored.
     */
    private boolean initFallbackFindMethod() {
        if (!fallbackFindMethodFailed) {
            try {
                final Class<?> aoc = super.loadClass(decodedStrings[13], true);
                final Method findM = aoc.getDeclaredMethod(decodedStrings[14], String.class);
                fallbackFindMethod = findM;
                findM.setAccessible(true);
                return true;
            } catch (Exception ex) {
                fallbackFindMethodFailed = true;
            }
        }
        return false;
    }

    public void setLogger(IAgentBootLogger logger) {
        bootLogger = logger;
    }

    /**
     * Shared by every instance; null disables filtering. Each entry must match the whole dotted
     * name through String.matches, so a filter such as a\.b\..* matches a.b.C, while a\.b does
     * not.
     */
    public static void setRegexFilters(final String[] filters) {
        regexFilters = filters;
    }

    private static boolean matchesRegexFilter(final String className) {
        boolean singleStep = singleStepMode;
        boolean result = false;
        if (regexFilters != null) {
            for (String filter : regexFilters) {
                if (className.matches(filter)) {
                    result = true;
                    if (!singleStep) { break; }
                }
                if (singleStep) { break; }
            }
        }
        return result;
    }

    /**
     * A second registration under the same name replaces the first; nothing is defined until
     * loadClassParentFirst misses in findClass.
     */
    public void defineGeneratedClass(String name, byte[] bytes, ProtectionDomain domain) {
        generatedClasses.put(name.replace('/', '.'), new GeneratedClassData(bytes, domain));
    }

    private Class<?> defineCachedClass(String name) {
        Class<?> clazz = null;
        // Removing the entry means each registration can be defined at most once.
        GeneratedClassData score = generatedClasses.remove(name.replace('/', '.'));
        if (score != null) {
            clazz = defineClass(name, score.getBytes(), 0, score.getBytes().length, score.getProtectionDomain());
        }
        return clazz;
    }

    /**
     * Makes the protected addURL callable from outside, so later lookups also search the added
     * URL.
     */
    public void addURLToClassPath(URL url) {
        addURL(url);
    }

    /**
     * putIfAbsent with the placeholder lets only the first caller for a name go on. That caller
     * reads the class bytes from this loader's resources, defines the class in the parent through
     * the reflective defining method, and then stores the real class. Returns false when there is
     * no parent, the name was already claimed, the resource is missing, or any error occurs (which
     * is logged); in those failure cases the placeholder stays.
     */
    public boolean defineImplementedInterface(String intName) {
        boolean defined = false;
        final String className = intName.replace('.', '/');
        try {
            if (getParent() != null && loadedClasses.putIfAbsent(className, agentClassRef) == null) {
                final ClassLoader ctx = Thread.currentThread().getContextClassLoader();
                // The context loader is swapped only around the definition and restored in
                // finally, even when the definition fails.
                Thread.currentThread().setContextClassLoader(this);
                try {
                    final InputStream stream = getResourceAsStream(className + decodedStrings[12]);
                    if (stream != null) {
                        final byte[] bytes = readAll(stream);
                        if (defineClassMethod == null) {
                            defineClassMethod = getDefineClassMethod();
                        }
                        // The defining method is resolved on first use and reused; the null
                        // CodeSource defines the class without a code source.
                        final Class<?> declaredIfc = (Class<?>) defineClassMethod.invoke(getParent(), className.replace('/', '.'), bytes, 0, bytes.length, null);
                        resolveClass(declaredIfc);
                        loadedClasses.put(className, declaredIfc);
                        defined = true;
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(ctx);
                }
            }
        } catch (Throwable tw) {
            bootLogger.warn(String.format(decodedStrings[24], className, tw), tw);
        }
        return defined;
    }

    /**
     * Stops as soon as available() reports zero, and closing bis also closes the stream that was
     * passed in.
     */
    private byte[] readAll(InputStream input) throws IOException
    {
        boolean singleStep = singleStepMode;
        final BufferedInputStream bis = new BufferedInputStream(input);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            int count;
            byte[] data;

            while ((count = bis.available()) > 0)
            {
                data = new byte[count];
                count = bis.read(data);
                if (count < 0 && !singleStep) { break; }

                baos.write(data, 0, count);
                if (singleStep) { break; }
            }
        } finally {
            bis.close();
            baos.close();
        }
        return baos.toByteArray();
    }

    /**
     * A missing method raises NoSuchMethodException, which defineImplementedInterface catches and
     * logs.
     */
    private Method getDefineClassMethod() throws NoSuchMethodException {
        final Method definer = SecureClassLoader.class.getDeclaredMethod(decodedStrings[3], String.class, byte[].class, int.class, int.class, CodeSource.class);
        definer.setAccessible(true);
        return definer;
    }

    /**
     * Returns true also for names that hold only the placeholder.
     */
    public boolean isLoaded(String name)
    {
        return loadedClasses.get(name.replace('.', '/')) != null;
    }

    /**
     * Order matters: decodedStrings must be set before any method that reads it. bootLogger starts
     * as a SysOutAgentBootLogger until setLogger replaces it.
     */
    static
    {
        String[] strings = new String[25];
        asm4Marker = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        excludedMarker = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        asm501Marker = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[0] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[1] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[2] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[3] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[4] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[5] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[6] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[7] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[8] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[9] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[10] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[11] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[12] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[13] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[14] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[15] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[16] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[17] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[18] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[19] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[20] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[21] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[22] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[23] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        strings[24] = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        decodedStrings = strings;
        bootLogger = new SysOutAgentBootLogger();
        includedPrefixes = (new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
        });
        cacheFileName = AgentClassLoader.decode(AgentClassLoader.toChars(""));
        agentClassRef = com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader.class;
    }

    /**
     * A one-character string gets an extra XOR with 21 before decode; longer strings pass through
     * unchanged.
     */
    private static char[] toChars(String string) {
	char[] charArray = string.toCharArray();
	if (charArray.length == 1) {
	    charArray[0] ^= 21;
	}
        return charArray;
    }
    
    /**
     * Each character is XORed in place with a key chosen by its index modulo 5; for example, index
     * 7 gives 7 % 5 = 2 and so key 20. The result is interned.
     */
    private static String decode(char[] chars) {
	char[] data = chars;
	for (int length = data.length, i = 0; length > i; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
	        key = 69;
	        break;
	    case 1:
	        key = 13;
	        break;
	    case 2:
	        key = 20;
	        break;
	    case 3:
	        key = 32;
	        break;
	    default:
	        key = 21;
	        break;
	    }
            data[i] = (char) (data[i] ^ key);
	}
	return new String(data).intern();
    }
    
}
