/*
 * Loads one PHP agent into its own MultiAgentClassLoader and keeps that loader so the manager can
 * later call into the loaded agent by reflection. start applies the agent's system properties,
 * loads the entry class and, when configured, shares parent-first packages with it. It then passes
 * the runtime directory to that class and starts the bootstrap agent when a driver classpath and
 * class name are both set, restoring the earlier system properties afterwards. The constructor
 * passes its runtimeDir only to the superclass, so this class's runtimeDir field stays null until
 * setRuntimeDir is called, which must happen before start.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentLoader;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

/**
 * Load one PHP agent
 */
public class ProxyNodeAgent extends AgentLoader {
    /**
     * Set by loadAgentEntryPoint. If stopAgent runs before start, it fails at loadClass and only
     * logs the error.
     */
    private ClassLoader classLoader;
    private String runtimeDir;

    ProxyNodeAgent(int index, String runtimeDir, MultiAgentManagerService manager, Properties properties) {
        super(index, runtimeDir, manager, properties, false);
    }

    void start(URL[] classPathUrls, String mainNodeName, String baseNodeName) throws Exception {
        int originalCount = agentCount;

        // The snapshot taken here is restored in the finally, so restoring also happens when
        // loading or the bootstrap start throws.
        Properties originalSystemProperties = snapshotSystemProperties();
        try {
            applySystemProperties();

            loadAgentEntryPoint(classPathUrls);
            // The bootstrap agent starts only when both driver values were set, which
            // AgentStartTask does as a pair.
            if (this.classpathUrls != null && this.bootstrapClassName != null) {
                startBootstrapAgent();
            }
        } finally {
            restoreSystemProperties(originalSystemProperties);
        }

        if (AFastMethodInterceptor.flag) {
            agentCount = originalCount + 1;
        }
    }

    private void loadAgentEntryPoint(URL[] classPathUrls)
            throws NoSuchMethodException, IOException, ClassNotFoundException, InvocationTargetException,
            IllegalAccessException {
        // Each start creates a new loader whose parent is the loader of AgentLoader.
        classLoader = new MultiAgentClassLoader(classPathUrls, AgentLoader.class.getClassLoader());

        bootstrapClass = classLoader.loadClass(AGENT_CLASS);

        // A failure while sharing packages is logged and does not stop the start.
        if (manager.isShouldShareClassesWithHostAgent()) {
            try {
                // share the parent-first packages with the newly loaded agent
                Class systemClassLoader = classLoader.loadClass(strings[2]);

                // The parameter type comes from the runtime class of parentFirstPackages. Wrapping
                // the value in an Object array makes invoke pass it as one argument instead of
                // spreading it as varargs.
                Method addParentFirstPackages = systemClassLoader.getMethod(strings[3], MultiAgentClassLoader.parentFirstPackages.getClass());
                addParentFirstPackages.setAccessible(true);
                addParentFirstPackages.invoke(null, new Object[]{MultiAgentClassLoader.parentFirstPackages});
            } catch (Exception t) {
                logger2.error(t.toString(), t);
            }
        }

        Method setBaseStartDirPathMethod = bootstrapClass.getMethod(strings[1], String.class);
        // The method is static, hence the null target. It receives this agent's data socket
        // directory.
        setBaseStartDirPathMethod.invoke(null, runtimeDir);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public String getRuntimeDir() {
        return runtimeDir;
    }

    public void setRuntimeDir(String runtimeDir) {
        this.runtimeDir = runtimeDir;
    }

    public void stopAgent() {
        // The handle is stopped first and the static method on the entry class is called second. A
        // failure in the second step is logged and not thrown.
        if (agentHandle != null) {
            agentHandle.stop();
        }
        try {
            ClassLoader cl = getClassLoader();
            Class autoClass = cl.loadClass(AGENT_CLASS);

            Method stop = autoClass.getMethod("");

            stop.invoke(null);
        } catch (Exception e) {
            logger2.error(strings[0], e);
        }
    }

    protected static final Logger logger2;
    private static final String AGENT_CLASS;
    /**
     * startProxy reads this static count before it creates an agent.
     */
    public static int agentCount = 0;
    private static final String[] strings;

    // strings are stored XOR-encoded and decoded when the class loads
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            // A one-character input gets an extra XOR before the cyclic decode.
            chars[0] ^= 0x79;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 121;
                    break;
            }
            // Each character is XORed with the key for its position modulo 5, in place on the
            // array that prepare made.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // AGENT_CLASS is set before the string table and the logger.
        AGENT_CLASS = decode(prepare(""));
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(prepare(encoded[index]));
        }
        strings = decoded;
        logger2 = Logger.getLogger(decode(prepare("")));
    }
}
