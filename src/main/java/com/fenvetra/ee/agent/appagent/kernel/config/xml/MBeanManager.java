package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.resolver.AgentResolver;

import java.io.File;
import java.util.Map;

class MBeanManager {
    static final String CONFIG_FILE_NAME = "app-agent-config.xml";

    static String getApplicationName(AppAgentConfigManager manager) {
        return System.getProperty(AgentResolver.APPLICATION_PROPERTY);
    }

    static String getTierName(AppAgentConfigManager manager) {
        return System.getProperty(AgentResolver.TIER_PROPERTY);
    }

    static File getConfigFile(AppAgentConfigManager manager) {
        File agentDir = new File(manager.getAgentDir());
        File file = new File(agentDir, CONFIG_FILE_NAME);
        if (!file.exists()) {
            File confFile = new File(new File(agentDir, JavaAgent.CONFIG_DIR), CONFIG_FILE_NAME);
            if (confFile.exists()) {
                return confFile;
            }
        }
        return file;
    }

    static void recordTimestamp(Map<String, Long> timestamps, String key) {
        timestamps.put(key, Long.valueOf(new File(key).lastModified()));
    }
}
