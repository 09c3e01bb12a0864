/*
 * Class loader whose fallback path loads classes parent-first while synchronized on an object
 * returned by a ClassLoader method; that method is found reflectively by the name in messages[1]
 * and invoked with the class name. The Method is looked up on first use and kept in lockMethod, so
 * later loads reuse it. If the lookup or the call throws, the failure is logged through bootLogger
 * and raised as ClassNotFoundException, so the load does not go ahead without that monitor. The
 * name strings come from toChars and decode when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.lang.reflect.Method;
import java.net.URL;

public class LockingAgentClassLoader extends AgentClassLoader {

    /**
     * Entries 0, 2, 3 and 4 are pieces of the warning and exception text in loadFromParent; entry
     * 1 is the name of the ClassLoader method looked up there.
     */
    private static final String[] messages = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    private static final String cachedNames[] = {decode(toChars(""))};

    LockingAgentClassLoader(URL[] urls, ClassLoader parent, String name) {
        super(urls, parent, name);
    }

    LockingAgentClassLoader(URL[] urls, String name) {
        super(urls, name);
    }

    // Loads while holding the per-name lock object obtained reflectively from ClassLoader
    @Override
    protected Class<?> loadClassFallback(String name, boolean resolve) throws ClassNotFoundException {
        Object locker = null;
        // An exception from loadFromParent escapes as ClassNotFoundException before any lock is
        // taken.
        synchronized (loadFromParent(name)) {
            return this.loadClassParentFirst(name, resolve);
        }
    }

    private Method lockMethod;

    private Object loadFromParent(String name) throws ClassNotFoundException {
        try {
            // The check is unsynchronized, so two threads may both look up and store the Method,
            // but each stores a Method for the same declared method, and the race only costs a
            // repeated lookup.
            if (lockMethod == null) {
                Method method = ClassLoader.class.getDeclaredMethod(messages[1], String.class);
                // setAccessible lets invoke succeed even when the looked-up method is not public.
                method.setAccessible(true);
                lockMethod = method;
            }
            return lockMethod.invoke(this, name);
        } catch (Throwable e) {
            // Throwable is caught so that reflection errors as well as exceptions reach the caller
            // as ClassNotFoundException, with the original kept as the cause.
            bootLogger.warn(messages[2] + e.toString() + messages[0] + name, e);
            throw new ClassNotFoundException(messages[3] + name + messages[4], e);
        }
    }

    @Override
    protected String[] getBootstrapFieldNames() {
        return LockingAgentClassLoader.cachedNames;
    }

    // Prepares an encoded string constant for decode()
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Only single-character strings get this extra XOR with 0x72 before decode applies its
        // position keys; for such a string the one char ends up XORed with 0x72 and then 91.
        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }
        return chars;
    }

    // Decodes an encoded string constant
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on position modulo 5: index 0 uses 91, 1 uses 6, 2 uses 9, 3 uses
            // 72, 4 uses 114, and index 5 starts again at 91; interning makes equal results share
            // one instance.
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
