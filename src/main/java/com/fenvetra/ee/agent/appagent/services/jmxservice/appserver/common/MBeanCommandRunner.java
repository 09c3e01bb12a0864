package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs the commands of the JMX command shell: lists the MBeans of a pattern (with one attribute's values), or
 * invokes an operation without arguments on an MBean, printing the results.
 */
final class MBeanCommandRunner {

    private MBeanCommandRunner() {
    }

    static void runOnServer(MBeanServer server, String pattern, String attribute) throws Exception {
        for (ObjectName name : server.queryNames(new ObjectName(pattern), null)) {
            if (attribute == null || attribute.length() == 0) {
                System.out.println(name);
            } else {
                System.out.println(name + " " + attribute + " = " + server.getAttribute(name, attribute));
            }
        }
    }

    static void runOnServers(Set<MBeanServer> servers, String beanName, String operation) throws Exception {
        ObjectName name = new ObjectName(beanName);
        for (MBeanServer server : servers) {
            if (server.isRegistered(name)) {
                System.out.println(name + "." + operation + "() = "
                        + server.invoke(name, operation, new Object[0], new String[0]));
            }
        }
    }
}
