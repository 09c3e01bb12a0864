package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;

import java.util.Properties;

/**
 * The multi-agent manager as the kernel runs it and as it is operated: start and delete agents, list them, and
 * set up the runtime they are started in.
 */
public interface AgentManagerControl extends AgentService {

    int getNumberOfAgents();

    void setNumberOfAgents(int numberOfAgents);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String startCustomAgent(Properties overrideSettings);

    String startCustomAgent(String applicationName, String tierName, String nodeName, String accountName, int number);

    String deleteAgent(String id);

    String getAgentNames();

    String getDriverClassPath();

    void setDriverClassPath(String driverClassPath);

    String getReplaceAgentConfigXMLFile();

    void setReplaceAgentConfigXMLFile(String fileName);

    String getCustomServiceDirectorySource();

    void setCustomServiceDirectorySource(String directory);

    String getAgentConfigXMLFileSubstitution();

    void setAgentConfigXMLFileSubstitution(String substitution);
}
