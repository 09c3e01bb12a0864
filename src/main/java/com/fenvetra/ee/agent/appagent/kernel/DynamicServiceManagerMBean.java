package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    String[] getMBeanServerDomainNames();

    String getDynamicServiceMBeanObjectNames();

    String getRegisteredDynamicServices();

    void deactivateService(String name);

    void activateService(String name);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String serviceDirectory);
}
