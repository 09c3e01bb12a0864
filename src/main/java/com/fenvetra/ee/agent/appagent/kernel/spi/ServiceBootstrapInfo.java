package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.util.Collection;

public interface ServiceBootstrapInfo extends ServiceRegistry {
    Collection<String> getServices();
}
