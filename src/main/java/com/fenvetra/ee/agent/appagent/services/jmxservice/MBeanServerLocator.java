/*
 * Finds an MBeanServer for callers. getMBeanServer returns the JVM platform server, logs it at
 * debug level, and yields null rather than throwing if the lookup fails. A second lookup scans
 * every server that MBeanServerFactory knows of and returns the first one where a fixed
 * object-name query matches at least one MBean, or null when none match or an error occurs.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * This class contains the logic used to locate the
 * MBeanServer to be used.
 */
@Deprecated()
public class MBeanServerLocator
{

    private static Logger logger = Logger.getLogger(decode(unmask("")));

    /**
     * Message fragments, indexed by the trailing numbers, are built once when the class is
     * initialized, right after the logger name.
     */
    private static final String[] strings = new String[] {
            decode(unmask("")),                          //0
            decode(unmask("")),                         //1
            decode(unmask("")),      //2
            decode(unmask("")),             //3
            decode(unmask("")),                //4
            decode(unmask("")),                   //5
            decode(unmask("")),       //6
            decode(unmask(""))   //7
    };

    public MBeanServer getMBeanServer()
    {
        return getPlatformMBeanServer();
    }

    private MBeanServer getPlatformMBeanServer()
    {
        try
        {
            // ManagementFactory creates the platform server on the first call and returns that
            // same instance on later calls.
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            logger.debug(strings[6] + server);
            return server;
        }
        catch (Exception e)
        {
            logger.debug(strings[7] + e.getMessage());
        }
        return null;
    }

    private MBeanServer findRegisteredMBeanServer()
    {
        boolean exitMethod = MemoryUsageMonitor.unwindFlag;
        try
        {
            List<?> servers = MBeanServerFactory.findMBeanServer(null);
            // An invalid pattern throws MalformedObjectNameException, which the catch below logs
            // before returning null.
            ObjectName query = new ObjectName(strings[5]);
            logger.debug(strings[2] + servers);
            // Passing a null agent id to findMBeanServer lists all registered servers, in the
            // factory's order.
            for (MBeanServer server : (List<MBeanServer>) servers)
            {
                @SuppressWarnings({"unchecked"})
                Set<ObjectInstance> caSet = server.queryMBeans(query, null);
                if (caSet.size() > 0)
                {
                    logger.info(strings[4] + server + strings[0] + caSet);
                    return server;
                }
                // When unwindFlag was set on entry, the scan stops after the first server that has
                // no match.
                if(exitMethod)
                    break;
            }
            logger.info(strings[3]);
            return null;
        }
        catch (Exception e)
        {
            logger.debug(strings[1] + e.getMessage());
        }
        return null;
    }

    /**
     * Only input of exactly one character is changed, by XOR with a fixed key; any other input is
     * returned as is.
     */
    private static char[] unmask(String str) {
        char[] data = str.toCharArray();
        if (1 == data.length) {
            data[0] ^= 'S';
        }
        return data;
    }

    private static String decode(char[] data) {
        char[] data1 = data;
        int length = data1.length;
        // Each character is XORed in place with a key chosen by its index modulo 5, so the keys
        // repeat every five characters.
        for (int i = 0; length > i; i++) {
            char[] chars = data1;
            int index = i;
            char ch = chars[index];
            char key;
            switch(i % 5) {
                case 0:
                    key = 'u';
                    break;
                case 1:
                    key = ')';
                    break;
                case 2:
                    key = '%';
                    break;
                case 3:
                    key = '\r';
                    break;
                default:
                    key = 'S';
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        return new String(data1).intern();
    }
}
