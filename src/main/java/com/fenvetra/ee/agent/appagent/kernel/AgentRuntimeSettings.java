package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

public class AgentRuntimeSettings {
    private static final AgentRuntimeSettings instance = new AgentRuntimeSettings();

    public static AgentRuntimeSettings getInstance() {
        return instance;
    }

    private static IAgentKernel kernel() {
        JavaAgent agent = JavaAgent.getInstance();
        return agent == null ? null : agent.getKernel();
    }

    public String getWorkingDirectory() {
        IAgentKernel kernel = kernel();
        return kernel == null ? null : kernel.getAgentRuntimeDir();
    }

    public NodeInfo getNodeInfo() {
        IAgentKernel kernel = kernel();
        String nodeName = null;
        if (kernel != null) {
            IConfigurationChannel channel = kernel.getConfigManager() == null ? null : kernel.getConfigManager().getIConfigChannel();
            nodeName = channel != null ? channel.getComponentNodeName() : null;
            if (nodeName == null) {
                nodeName = kernel.getAgentName();
            }
        }
        return new NodeInfo(nodeName);
    }

    public static final class NodeInfo {
        private final String nodeName;

        NodeInfo(String nodeName) {
            this.nodeName = nodeName;
        }

        public boolean hasNodeName() {
            return nodeName != null && nodeName.length() > 0;
        }

        public String getNodeName() {
            return nodeName;
        }
    }
}
