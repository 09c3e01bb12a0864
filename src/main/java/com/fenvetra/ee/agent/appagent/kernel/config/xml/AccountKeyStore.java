package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

class AccountKeyStore {
    static final String ACCESS_KEY_PROPERTY = "fenvetra.agent.accountAccessKey";
    static final String NODE_FILE_NAME = "node.properties";
    static final String NODE_NAME_KEY = "nodeName";

    private static final Logger logger = Logger.getLogger(AccountKeyStore.class.getName());

    private final AgentConfiguration configuration;
    private volatile String key;

    AccountKeyStore(AgentConfiguration configuration) {
        this.configuration = configuration;
        this.key = System.getProperty(ACCESS_KEY_PROPERTY);
    }

    String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
        if (logger.isDebugEnabled()) {
            logger.debug("Account key set for " + configuration.getApplicationName());
        }
    }

    static void saveNodeName(String nodeName) {
        JavaAgent agent = JavaAgent.getInstance();
        if (agent == null || agent.getKernel() == null || agent.getKernel().getAgentRuntimeDir() == null) {
            return;
        }
        File file = new File(agent.getKernel().getAgentRuntimeDir(), NODE_FILE_NAME);
        Properties properties = new Properties();
        properties.setProperty(NODE_NAME_KEY, nodeName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            properties.store(out, null);
        } catch (IOException e) {
            logger.warn("Cannot save the node name to " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
