package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;

/*
 * utility to help bootstrap CL classes and agent CL classes.
 */
public class ClassResolver
{

    private static final String[] labels = new String[]{

        decodeString(
            "".toCharArray())
        ,
        decodeString(
            "".toCharArray())
        ,
        decodeString(
            "".toCharArray())
    };

    public static Class loadClass(Class requestor, String classToLoad) throws ClassNotFoundException
    {
        ClassLoader loader = requestor.getClassLoader();

        if( loader != null )
        {
            return loader.loadClass(classToLoad);
        }

        loader = ClassResolver.class.getClassLoader();

        if( loader instanceof IAgentClassLoader)
        {
            IAgentClassLoader cl = (IAgentClassLoader)loader;

            Class c = cl.findBootstrapClassWithReflection(classToLoad);

            if( c == null )
            {
                throw new ClassNotFoundException(labels[1]+ classToLoad + labels[2]);
            }
            return c;
        }

        throw new ClassNotFoundException(labels[1]+ classToLoad + labels[0]);

    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars)
    {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            final char c = chars[i];
            final char xor;
            switch (i % 5) {
                case 0:
                    xor = '7';
                    break;
                case 1:
                    xor = '\u000b';
                    break;
                case 2:
                    xor = 'd';
                    break;
                case 3:
                    xor = 'y';
                    break;
                default:
                    xor = 'p';
                    break;
            }
            chars[i] = (char) (c^xor);
        }
        return new String(chars).intern();
    }
}
