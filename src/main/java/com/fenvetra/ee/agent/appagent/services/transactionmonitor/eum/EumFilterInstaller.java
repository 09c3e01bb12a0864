package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class EumFilterInstaller {

    private static final Logger logger;

    private static final String[] strings;
    private static final Class[] paramTypes;
    private static final String[] stringArgs;

    public static int counter;

    static {
        strings = new String[] {
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars(""))
        };
        logger = Logger.getLogger(decodeString(toXorChars("")));
        paramTypes = new Class[] {String.class, String.class, String[].class, String[].class, Map.class};
        stringArgs = new String[] {decodeString(toXorChars(""))};
    }

    public static void installFilter(Object pool) {
        try { EUMInjector.injectFilterClasses((ClassLoader) ReflectionHelper.invokeNoArg(pool, strings[0])); }
        catch (Exception e) { logger.error(strings[2], e); return; }
        try {
            Method method = ReflectionHelper.findMethod(pool.getClass().getName(), strings[1], pool, paramTypes);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(pool, strings[4],
                        EUMInjectedFilter.class.getName(),
                        stringArgs, null, null);
            }
        } catch (Exception e) {
            logger.error(strings[3] + pool.getClass().getName());
            e.printStackTrace();
        }
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(String string) {
        char[] xorChars = string.toCharArray();
        if(xorChars.length == 1)
        {
            xorChars[0] ^= 35;
        }
        return xorChars;
    }

    // Second step: XORs the characters with a repeating five-value key.
    private static String decodeString(char[] s) {
        for (int i = 0, len = s.length; i < len; i++)
        {
            char c = s[i];
            switch(i % 5)
            {
                case 0: c ^= 48; break;
                case 1: c ^= 126; break;
                case 2: c ^= 116; break;
                case 3: c ^= 116; break;
                default: c ^= 35;
            }
            s[i] = c;
        }
        return new String(s).intern();
    }

}
