/*
 * Identifies a class by its name plus its defining class loader, optionally carrying the class's
 * bytes and a count of transformations applied. The loader is held weakly, so an identity never
 * keeps it alive. The hash is fixed at construction from name and loader. Equality compares the
 * name and whichever loaders are still reachable.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.ObjectUtil;

import java.lang.ref.WeakReference;

public class ClassIdentity
{
    private String className;
    private WeakReference<ClassLoader> loaderRef;
    private byte[] classBytes;
    private int cachedHash;
    private int transformCount;
    /**
     * Placed between the default Object.toString text and the class name; built once at class
     * initialisation by XOR-ing each character with a mask that cycles every five positions.
     */
    private final static String separator;

    static
    {
        {
            char[] chars = "".toCharArray();
            int i = 0;
            int l = chars.length;
            char[] chars2 = chars;
            for (i = 0; i < l; i++)
            {
                char c = chars2[i];
                int maskIndex = i % 5;
                int maskByte;
                switch (maskIndex)
                {
                    case 0: maskByte = 123; break;
                    case 1: maskByte = 76; break;
                    case 2: maskByte = 83; break;
                    case 3: maskByte = 81; break;
                    default:
                        maskByte = 95; break;
                }
                chars2[i] = (char) (c ^ maskByte);
            }
             String s = new String(chars2).intern();
            separator = s;
        }
    }

    public ClassIdentity()
    {
    }

    /**
     * Used for already-loaded classes; no bytes are stored, so getBytes returns null for such
     * identities.
     */
    ClassIdentity(Class<?> clazz)
    {
        this(clazz.getName(), null, clazz.getClassLoader());
    }

    public ClassIdentity(String className, byte[] classBytes, ClassLoader loader)
    {
        this.className = className;
        this.classBytes = classBytes;
        this.loaderRef = loader != null ? new WeakReference<ClassLoader>(loader) : null;
        // Taken while the loader is strongly reachable, so the hash stays stable after the loader
        // is collected; a null loader contributes 0, leaving only the name's hash.
        cachedHash = className.hashCode();
        cachedHash ^= loader != null ? loader.hashCode() : 0;
    }

    public byte[] getBytes()
    {
        return classBytes;
    }

    public String getName()
    {
        return className;
    }

    public ClassLoader getLoader()
            throws BciEngineException
    {
        ClassLoader loader = null;
        // A null reference means the identity was built without a loader and yields null, while a
        // reference that has been cleared means the loader was collected and raises
        // BciEngineException.
        if (loaderRef != null)
        {
            loader = loaderRef.get();
            if (loader == null)
                throw new BciEngineException();
        }
        return loader;
    }

    public int getTransformCount()
    {
        return transformCount;
    }

    public int incrementTransformCount()
    {
        return ++transformCount;
    }

    @Override
    public int hashCode()
    {
        return cachedHash;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean ret = this == object;
        if (!ret && object instanceof ClassIdentity)
        {
            ClassIdentity ci = (ClassIdentity) object;
            // Loaders are read afresh here; a cleared reference reads as null and so compares like
            // a missing loader.
            ClassLoader loader = loaderRef != null ? loaderRef.get() : null;
            ClassLoader ciLoader =ci.loaderRef != null ? ci.loaderRef.get() : null;
            ret = cachedHash == ci.cachedHash &&
             className.equals(ci.className) &&
             ObjectUtil.safeEquals(loader, ciLoader);
        }

        return ret;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(super.toString());
        b.append(separator).append(className);
        return b.toString();
    }
}
