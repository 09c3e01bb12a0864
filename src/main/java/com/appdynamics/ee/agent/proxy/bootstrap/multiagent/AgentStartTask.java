/*
 * Runs as a scheduled task that finishes starting one proxy node agent queued by the manager.
 * Holding the lock of the manager's agent map, it skips ids already registered and passes the
 * manager's driver classpath and class name to the agent when both are set. It then starts the
 * agent with the manager's agent classpath, runtime directory and base node name, registers it and
 * advances the manager's agent counter. The agent's entry in the starting-agents map is cleared
 * whether start succeeds or fails, so a later request can queue it again.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentId;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Starts a proxy node agent and registers it with the manager once started.
 */
class AgentStartTask
        implements JavaSpecificHook {
    // ref to agent that is being started
    ProxyNodeAgent agent;

    // ref to multi agent manager
    final ProxyMultiNodeManager manager;

    /**
     * Log message parts, filled once by the static block: entries 0 and 1 wrap the agent id in the
     * success message, and entry 2 is the failure message.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
    }

    AgentStartTask(ProxyMultiNodeManager aManager, ProxyNodeAgent aAgent) {
        manager = aManager;
        agent = aAgent;
    }

    @Override
    public void run() {
        // startProxy locks this same map before queuing a start, and the lock is held for the
        // whole start, so two tasks for one id cannot both pass the check below.
        synchronized (ProxyMultiNodeManager.agentMap(manager)) {
            AgentId agentId = agent.getSettings();
            // This return comes before the try, so the finally below does not run on this path.
            if (ProxyMultiNodeManager.agentMap(manager).containsKey(agentId)) {
                return;
            }

            // The driver settings are applied only as a pair, which matches the pair check in
            // ProxyNodeAgent.start before it calls startBootstrapAgent.
            if (ProxyMultiNodeManager.appDriverClassPath(manager) != null && ProxyMultiNodeManager.driverClassName(manager) != null) {
                agent.setClasspathUrls(ProxyMultiNodeManager.appDriverClassPath(manager));
                agent.setBootstrapClassName(ProxyMultiNodeManager.driverClassName(manager));
            }

            try {
                agent.start(ProxyMultiNodeManager.agentClassPath(manager), ProxyMultiNodeManager.agentRuntimeDir(manager),
                        ProxyMultiNodeManager.baseNodeName(manager));
            } catch (Exception e) {
                // After a failed start the agent is not put into the map and the counter is not
                // advanced.
                ProxyMultiNodeManager.logger.error(strings[2], e);
                return;
            }
            finally {
                // removed even when starting failed
                ProxyMultiNodeManager.mapOfStartingAgents.remove(agentId);
            }

            // Only started agents are registered, so startProxy can rely on a registered agent's
            // class loader having been set by start.
            ProxyMultiNodeManager.agentMap(manager).put(agentId, agent);
            ProxyMultiNodeManager.logger.info(strings[0] + agentId.toString() + strings[1]);

            // The next ProxyNodeAgent that startProxy builds takes its index from this counter.
            ProxyMultiNodeManager.incrementNextAgentNum(manager);
        }

    }

    // strings are stored XOR-encoded and decoded when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character's position modulo 5. For example, the character at
            // index 7 uses the third key, since 7 % 5 is 2.
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
