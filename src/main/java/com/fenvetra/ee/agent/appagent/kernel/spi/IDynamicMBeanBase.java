package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

public interface IDynamicMBeanBase {
    ObjectName getObjectName();

    void setObjectName(ObjectName objectName);
}
