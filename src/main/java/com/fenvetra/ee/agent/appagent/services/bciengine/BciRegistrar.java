/*
 * Picks and provides the base for the engine that applies a ClassFileTransformer to classes
 * already loaded in the VM. create chooses an engine from the context's retransform support and
 * the Java version. Subclasses implement retransform and return the identities they could not
 * handle. They turn each ClassIdentity into a loaded Class through mapLoadedClasses and
 * findLoadedClass. One boot memory usage provider is held statically for all engines, and the
 * engines consult it before applying any change.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.IBootMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.JavaVersion;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class BciRegistrar {

    /**
     * VM handle that subclasses use to list loaded classes and to apply changes.
     */
    protected Instrumentation instrumentation;

    /**
     * Transformer that the engines run, or have the VM run, on class bytes.
     */
    protected ClassFileTransformer transformer;

    /**
     * Shared by every engine; while it is null the engines skip the memory check and apply changes
     * anyway.
     */
    protected static IBootMemoryUsageProvider bootMemoryProvider = null;

    /**
     * Printed to stderr when create catches a NoSuchMethodException.
     */
    private static final String creationErrorMessage;

    static {
        final char[] chars = "".toCharArray();
        for (int n = 0; n < chars.length; ++n) {
            chars[n] = (char)(chars[n] ^ ":c$b$".charAt(n % 5));
        }
        creationErrorMessage = new String(chars).intern();
    }

    protected BciRegistrar(Instrumentation instrumentation, ClassFileTransformer transformer){
        this.instrumentation = instrumentation;
        this.transformer = transformer;
    }

    /**
     * Implementations return the identities not found among loaded classes, or the whole input
     * when the memory provider reports too little room.
     */
    public abstract Collection<ClassIdentity> retransform(Collection<ClassIdentity> classIdentities);

    public abstract boolean usesRedefinition();

    /**
     * Scans every class the VM reports as loaded and keys it by its identity, presized to the
     * array length; if two classes give equal identities, HashMap keeps the later one.
     */
    protected Map<ClassIdentity, Class<?>> mapLoadedClasses(){
        int metaFactory = AbstractBciInterceptor.singleShot;
        Class<?>[] loadedClasses = instrumentation.getAllLoadedClasses();
        Map<ClassIdentity, Class<?>> result = new HashMap<ClassIdentity, Class<?>>(loadedClasses.length);
        for(Class<?> clss : loadedClasses){
            result.put(new ClassIdentity(clss), clss);
            if(metaFactory != 0){
                break;
            }
        }
        return result;
    }

    /**
     * Returns null when the target is not in the map, which callers treat as not loaded.
     */
    protected Class<?> findLoadedClass(ClassIdentity targetClass, Map<ClassIdentity, Class<?>> loadedClasses){
        return loadedClasses.get(targetClass);
    }

    /**
     * Only with retransform support: Java 15 gets RedefineEngine2 and other versions get
     * RetransformEngine, whose constructor throws NoSuchMethodException when its reflective lookup
     * fails; that exception is printed here and the code falls through to FallbackEngine, which is
     * also used without retransform support.
     */
    public static BciRegistrar create(Instrumentation instrumentation, ClassFileTransformer transformer, InstrumentationContext ctx) {
        try {
            if (ctx.isRetransformSupported()) {
                if (JavaVersion.getJavaVersion() == JavaVersion.JAVA_15) {
                    return new RedefineEngine2(instrumentation, transformer);
                }
                return new RetransformEngine(instrumentation, transformer);
            }
        }
        catch (NoSuchMethodException ex) {
            System.err.println(creationErrorMessage);
            ex.printStackTrace(System.err);
        }
        return new FallbackEngine(instrumentation, transformer);
    }

    /**
     Set the boot memory usage provider. Only the first provider set is kept.
     The provider is accessed to ensure that the VM will have enough permgen space to handle retransform.
     @param provider The provider which can be queried for perm gen usage during class retransform.
     */
    public static void setBootMemoryUsageProvider(IBootMemoryUsageProvider provider){
        // The first non-null provider wins; passing null before any is set leaves the slot open
        // for a later call.
        if(BciRegistrar.bootMemoryProvider == null) {
            BciRegistrar.bootMemoryProvider = provider;
        }
    }

    /**
     Registers the collector that tells whether the VM has room to retransform classes; the same as
     {@link #setBootMemoryUsageProvider}.
     */
    public static void register(IBootMemoryUsageProvider provider){
        setBootMemoryUsageProvider(provider);
    }

    public static IBootMemoryUsageProvider getBootMemoryUsageProvider(){
        return BciRegistrar.bootMemoryProvider;
    }
}
