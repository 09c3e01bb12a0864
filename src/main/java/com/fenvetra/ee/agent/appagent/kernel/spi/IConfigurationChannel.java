package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.ClockService;
import com.fenvetra.ee.util.version.Version;

public interface IConfigurationChannel {
    String getControllerHost();

    int getControllerPort();

    String getApplicationName();

    String getApplicationID();

    String getComponentName();

    String getComponentNodeName();

    String getComponentIDString();

    long getComponentID();

    String getNodeIDString();

    long getNodeID();

    String getMachineID();

    String getServerID();

    String getVendorID();

    String getAccountGUID();

    String getAccountKeyJava();

    String getControllerGUID();

    Version getControllerVersion();

    ClockService getSkewHandler();

    int getFullConfigRequestsCount();

    boolean isAgentEnabled();

    boolean isRegistered();

    boolean isInitialized();

    boolean isInitializedAndAgentEnabled();

    boolean isStopReportingData();

    boolean isSupportCrossAppCorrelation();

    boolean isSelfService();

    void attachConfigurationSource(LifeCycleManager lifeCycleManager);
}
