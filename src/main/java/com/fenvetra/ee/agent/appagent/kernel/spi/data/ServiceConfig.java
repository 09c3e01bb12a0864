package com.fenvetra.ee.agent.appagent.kernel.spi.data;

import java.util.Set;

public interface ServiceConfig {
    ConfigData getDefinition();

    ConfigData getConfigData();

    Set<String> getMandatoryDependencies();

    Set<String> getOptionalDependencies();
}
