/*
 * Starts and stops the embedded Java agent kernel for the proxy, using only static state. init
 * records the agent directory and can stop early on a boolean system property. It then resolves
 * the install directory, reads the agent type from another system property and builds a JavaAgent
 * with a DefaultKernelProvider. Helpers resolve the install, log and config paths, printing
 * progress to standard output. shutdown2 tears down the config manager, the configuration registry
 * and the ZMQ proxy starter. Property names and printed text all come from the messages array
 * filled in the static initializer.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import com.appdynamics.ee.agent.proxy.ZmqProxyStarter;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.DefaultKernelProvider;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigFileLocator;
import com.fenvetra.ee.agent.configuration.ConfigurationRegistry;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;

public class Proxy {
    /**
     * Assigned in init before initialize runs, so it stays set even if initialization throws; it
     * is null until init reaches that point.
     */
    private static JavaAgent javaAgent;
    /**
     * Stored before any early return, so resolveLogDir can use it even when agent start is
     * skipped.
     */
    private static String agentHome;
    private static final String[] messages;

    public static String getAgentHome() {
        return agentHome;
    }

    public static void init(String agentDir) {
        agentHome = agentDir;
        // Boolean.getBoolean is true only when the named system property exists and equals "true",
        // ignoring case.
        if (Boolean.getBoolean(messages[7])) {
            System.out.println(messages[8]);
            return;
        }
        // May be null; it is passed on unchanged to initialize.
        String homeDir1 = resolveInstallDir();
        String type = System.getProperty(messages[6]);
        // Without the agent type property no agent is created, and javaAgent keeps whatever value
        // it already had.
        if (type == null) {
            System.out.println(messages[5]);
            return;
        }
        try {
            javaAgent = new JavaAgent();
            // AgentType.valueOf needs an exact enum constant name. An unknown value throws
            // IllegalArgumentException, which the catch below prints to standard output along with
            // any failure inside initialize.
            javaAgent.initialize(homeDir1, null, new DefaultKernelProvider(), AgentType.valueOf(type));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }

    public static String resolveInstallDir() {
        // The system property wins; AgentEntryPoint's lookup is used only when the property is
        // unset.
        String homeDir1 = System.getProperty(messages[2]);
        if (homeDir1 == null) {
            homeDir1 = AgentEntryPoint.getAgentInstallDirectory();
            if (homeDir1 == null) {
                System.out.println(messages[1]);
                return null;
            }
        }
        System.out.println(messages[0] + homeDir1 + "");
        return homeDir1;
    }

    public static String resolveLogDir(String logDir) {
        File dir = new File(logDir);
        // A relative path is placed under agentHome, so agentHome "/opt/agent" with "logs" gives
        // "/opt/agent/logs". Absolute paths, or an unset agentHome, are resolved by File against
        // the working directory.
        if (!dir.isAbsolute() && agentHome != null) {
            dir = new File(agentHome, logDir);
        }
        return dir.getAbsolutePath();
    }

    public static String resolveConfigPath(String installDir) {
        // Joins a fixed file name to the install directory with the platform separator before
        // ConfigFileLocator searches for it.
        String result = ConfigFileLocator.locate(installDir + File.separator + messages[4]);
        System.out.println(messages[3] + result + "");
        return result;
    }

    public static void shutdown2() {
        try {
            // Runs in order: config manager, then registry, then ZMQ; the first Exception skips
            // every later step.
            javaAgent.getKernel().getConfigManager().shutdown();
            ConfigurationRegistry.clear();
            ZmqProxyStarter.stop();
        } catch (Exception e) {
            System.out.println(messages[9]);
            e.printStackTrace();
        }
    }

    // Decodes an XOR-masked string constant.
    private static String xorToString(String s) {
        // Uses the same per-index scheme as the other decoders, with its own five-key cycle.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 102;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    static {
        messages = new String[10];
        messages[0] = xorToString("");
        messages[1] = xorToString("");
        messages[2] = xorToString("");
        messages[3] = xorToString("");
        messages[4] = xorToString("");
        messages[5] = xorToString("");
        messages[6] = xorToString("");
        messages[7] = xorToString("");
        messages[8] = xorToString("");
        messages[9] = xorToString("");
    }
}
