package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import com.fenvetra.ee.agent.commonservices.ClockService;

import java.util.List;
import java.util.Map;

public interface ConfigData {

    String getClassName();

    String getThirdPartyJar();

    String getAgentJar();

    Map<String, String> getProperties();

    Map<String, String> getRawProperties();

    AgentEvent getEvent();

    AgentEvent getXmlConfig();

    AgentEvent getAgentXmlConfig();

    List<String> getInterceptorList();

    int getTransactionLimit();

    AgentEvent getConfig();

    boolean isEnabled();

    boolean isThresholdEnabled();

    long getExitCallThreshold();

    long getMinDurationThreshold();

    long getSnapshotThreshold();

    ClockService getSkewHandler();
}
