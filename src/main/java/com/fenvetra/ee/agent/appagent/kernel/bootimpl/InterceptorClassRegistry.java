/*
 * Static, thread-safe registry mapping interceptor names to their classes and instances, and class
 * names to the display metadata each interceptor reports. registerInterceptor and bindClass store
 * the class and then call initInterceptorInfo. That method builds a separate instance through the
 * no-arg constructor to read name, description and priority, unless the class's name is already
 * cached. If that fails, the class name stands in for name and description, and priority becomes
 * 0. All maps are static, so every registry instance shares them. debugMode is a static flag that
 * the delegators read.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class InterceptorClassRegistry implements IInterceptorClassRegistry {

    /**
     * Map<interceptorName, <? extends AMethodInterceptor>>
     */
    private static final ConcurrentHashMap<String, Class<? extends AMethodInterceptor>> interceptorClasses =
            new ConcurrentHashMap<String, Class<? extends AMethodInterceptor>>();

    /**
     * Map<interceptorName, <AMethodInterceptor>>
     */
    private static final ConcurrentHashMap<String, AMethodInterceptor> interceptorInstances =
            new ConcurrentHashMap<String, AMethodInterceptor>();

    /**
     * Map<interceptorClassName, interceptorName>
     */
    private static final ConcurrentHashMap<String, String> interceptorNames =
            new ConcurrentHashMap<String, String>(128);

    /**
     * Map<class name, interceptor description> 
     */
    private static final ConcurrentHashMap<String, String> interceptorDescriptions =
            new ConcurrentHashMap<String, String>(128);

    /**
     * Map<class name, priority>
     */
    private static final ConcurrentHashMap<String, Integer> interceptorPriorities =
            new ConcurrentHashMap<String, Integer>(128);
    
    /**
     * Map<interceptorName, class name>
     */
    private static final ConcurrentHashMap<String, String> interceptorClassNames =
            new ConcurrentHashMap<String, String>(128);

    static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Puts the interceptor instance into the registry.
     *
     * @param interceptorName     The name of the interceptor being registered
     * @param interceptorInstance The instance of the interceptor
     */
    public static final void registerInterceptor(final String interceptorName, final AMethodInterceptor interceptorInstance) {
        // The metadata comes from a new instance created in initInterceptorInfo, not from the
        // instance registered here.
        interceptorInstances.put(interceptorName, interceptorInstance);
        interceptorClasses.put(interceptorName, interceptorInstance.getClass());
        initInterceptorInfo(interceptorInstance.getClass());
    }

    public final void bindClass(final String interceptorName, final Class<? extends AMethodInterceptor> interceptorClass) {
        // Records only the class, so getInterceptorInstance returns null for this name until
        // registerInterceptor is called.
        interceptorClasses.put(interceptorName, interceptorClass);
        initInterceptorInfo(interceptorClass);
    }

    public static final Class<? extends AMethodInterceptor> getInterceptorClass(final String interceptorName) {
        return interceptorClasses.get(interceptorName);
    }

    public static final AMethodInterceptor getInterceptorInstance(final String interceptorName) {
        return interceptorInstances.get(interceptorName);
    }

    protected static final void initInterceptorInfo(final Class<? extends AMethodInterceptor> interceptorClass) {
        // The cache is keyed by class name, so a class already seen under any interceptor name is
        // not instantiated again.
        final String interceptorName = interceptorNames.get(interceptorClass.getName());
        final String interceptorDescription = interceptorDescriptions.get(interceptorClass.getName());
        if (interceptorName == null) {
            try {
                // Requires an accessible no-arg constructor. Any exception from it or from the
                // getters falls through to the fallback below.
                AMethodInterceptor interceptorInstance = interceptorClass.newInstance();
                String name = interceptorInstance.getName();
                String description = interceptorInstance.getDescription();
                int priority = interceptorInstance.getPriority();
                interceptorNames.put(interceptorClass.getName(), name);
                // A null description is replaced by the reported name.
                interceptorDescriptions.put(interceptorClass.getName(), description == null ? name : description);
                // This map is keyed by the name the instance reports, which can differ from the
                // key passed to registerInterceptor or bindClass.
                interceptorClassNames.put(name, interceptorClass.getName());
                interceptorPriorities.put(interceptorClass.getName(), priority);
            } catch (final Throwable e) {
                // Reports the failure on System.out with a stack trace before storing fallback
                // values.
                System.out.println(encodedStrings[1] + interceptorClass.getName() + encodedStrings[0] + e);
                e.printStackTrace(System.out);
                // In the fallback, the class name serves as name, description and lookup key, so
                // getInterceptorClassName on the class name returns the class name itself.
                String name = interceptorClass.getName();
                interceptorNames.put(name, name);
                interceptorDescriptions.put(name, name);
                interceptorClassNames.put(name, name);
                interceptorPriorities.put(interceptorClass.getName(), 0);
            }
        }

    }

    protected final void removeInterceptorInfo(Class<? extends AMethodInterceptor> interceptorClass,
                                               AMethodInterceptor interceptor) {
        // Only metadata is removed; interceptorClasses and interceptorInstances keep their
        // entries. The next initInterceptorInfo for this class instantiates it again.
        interceptorNames.remove(interceptorClass.getName());
        interceptorDescriptions.remove(interceptorClass.getName());
        // Uses the name reported by the passed interceptor, which has to match the name cached at
        // registration for this entry to be removed.
        interceptorClassNames.remove(interceptor.getName());
        interceptorPriorities.remove(interceptorClass.getName());
    }

    public final String getInterceptorName(final Class<? extends AMethodInterceptor> interceptorClass) {
        return interceptorNames.get(interceptorClass.getName());
    }

    public final String getInterceptorDescription(final Class<? extends AMethodInterceptor> interceptorClass) {
        return interceptorDescriptions.get(interceptorClass.getName());
    }

    public final int getInterceptorPriority(final Class<? extends AMethodInterceptor> interceptorClass) {
        final Integer priority = interceptorPriorities.get(interceptorClass.getName());
        // An unknown class gets priority 0, the same value as a failed metadata read.
        return priority == null ? 0 : priority;
    }

    public final String getInterceptorClassName(final String interceptorName) {
        return interceptorClassNames.get(interceptorName);
    }

    private static char[] toXorChars(final String s) {
        // Only a one-character array has its character XORed with 0x20; longer arrays pass through
        // unchanged.
        char[] retval = s.toCharArray();
        if (retval.length == 1) {
            retval[0] ^= 0x20;
        }
        return retval;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(final char[] s) {
        // Modifies the passed array in place, with a key that cycles every five positions, then
        // interns the result.
        for (int i = 0; i < s.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 32;
                    break;
            }
            s[i] = (char) (s[i] ^ key);
        }
        return new String(s).intern();
    }

    /**
     * When 0, the fast delegator returns right after privileged dispatch. When nonzero, it also
     * runs the direct timed path, and the hotspot delegator reads its data from the thread-local.
     */
    public static int debugMode = 0;

    /**
     * Message fragments for the metadata failure in initInterceptorInfo: index 1 precedes the
     * class name, and index 0 precedes the exception.
     */
    private static final String[] encodedStrings = new String[]{
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };

}
