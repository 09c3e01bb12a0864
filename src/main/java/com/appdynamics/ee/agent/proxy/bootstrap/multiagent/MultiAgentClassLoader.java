/*
 * Chooses, per class name, between parent delegation and a local-first lookup. Each name is tested
 * with String.matches against two regex arrays built once in the static initializer and shared by
 * every instance. A child-first match skips the parent-first check. Parent-first names go to the
 * inherited loadClass. All other names are looked up in the already-loaded cache, then in this
 * loader's own URLs, and only then through loadClassFallback.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentClassLoader;

import java.net.URL;

public class MultiAgentClassLoader extends AgentClassLoader {

    /**
     * Regexes whose full match sends a class name to the inherited delegating loadClass.
     */
    static final String[] parentFirstPackages;
    /**
     * Holds no entries as built here, so every name goes on to the parent-first check.
     */
    static final String[] childFirstPackages;

    static {
        // The five patterns are decoded during class initialization, before any loadClass call can
        // read them.
        String[] patterns = new String[5];
        patterns[0] = decode("");
        patterns[1] = decode("");
        patterns[2] = decode("");
        patterns[3] = decode("");
        patterns[4] = decode("");
        parentFirstPackages = patterns;
        childFirstPackages = new String[0];
    }

    public MultiAgentClassLoader(final URL[] urls, final ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        boolean childFirst = false;
        for (String childFirstPackage : childFirstPackages) {
            // String.matches compiles the pattern on each call and must match the whole class
            // name, not just a prefix.
            if (name.matches(childFirstPackage)) {
                childFirst = true;
                break;
            }
        }

        // Child-first patterns take precedence over parent-first ones
        boolean parentFirst = false;
        if (!childFirst) {
            for (String parentFirstPackage : parentFirstPackages) {
                if (name.matches(parentFirstPackage)) {
                    parentFirst = true;
                    break;
                }
            }
        }

        if (parentFirst) {
            // Lookup order for these names is whatever AgentClassLoader's loadClass defines.
            return super.loadClass(name, resolve);
        } else {
            // (0) Check our previously loaded local class cache
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                // (1) Search local repositories
                try {
                    // findClass searches only the URLs given to this loader's constructor.
                    clazz = findClass(name);
                } catch(ClassNotFoundException cnfe) {
                    try {
                        // The fallback is tried only after local search fails; if it also fails,
                        // the exception from findClass is rethrown rather than the fallback's.
                        clazz = loadClassFallback(name);
                    } catch(ClassNotFoundException e) {
                        throw cnfe;
                    }
                }

                // Only newly found classes are resolved; a class returned by findLoadedClass comes
                // back as is, even when resolve is true.
                if (resolve) {
                    resolveClass(clazz);
                }
            }
            return clazz;
        }
    }

    // Decodes an XOR-masked string constant.
    private static String decode(String s) {
        // Each char is XORed with a key picked by its index mod 5; index 7 gives 7 % 5 = 2, so key
        // 4. Interning makes equal results share one instance.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 65;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
