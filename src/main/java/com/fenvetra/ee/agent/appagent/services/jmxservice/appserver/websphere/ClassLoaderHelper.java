package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class ClassLoaderHelper {

    public static final String classNamePrefix = decodeString("".toCharArray());

    private static final String[] messages = new String[3];

    static {
        messages[0] = decodeString("".toCharArray());
        messages[1] = decodeString("".toCharArray());
        messages[2] = decodeString("".toCharArray());
    }

    /**
     * Loads a class by name through the class loader repository of the given MBean server.
     *
     * @param server    the MBean server whose class loader repository is used
     * @param className name of the class to resolve
     * @param cnfLogger the logger used for trace and debug output
     * @return the resolved class, or null if the server has no class loader repository
     * @throws ClassNotFoundException referencing the missing class name.
     */
    public static Class loadClassWithLogging(MBeanServer server, String className, Logger cnfLogger) throws ClassNotFoundException {
        Class cls = null;
        ClassLoaderRepository classLoaderRepository = MBeanServerFactory.getClassLoaderRepository(server);
        if (null != classLoaderRepository) {
            cls = classLoaderRepository.loadClass(className);
            if (null != cls && cnfLogger.isTraceEnabled()) {
               cnfLogger.trace(messages[0] + className + messages[2] + classLoaderRepository + "");
            }
        } else {
             if (cnfLogger.isDebugEnabled()) cnfLogger.debug(messages[1] + server + "");
        }
        return cls;
    }

    /**
     * Decodes one of the obfuscated string constants.
     */
    private static String decodeString(char[] b) {
        int i = 0;
        while (b.length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 11;
                    break;
            }
            b[i] = (char) (b[i] ^ key);
            i++;
        }
        return new String(b).intern();
    }

}
