package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface ServicePropertyListener {
    void servicePropertyChanged(String serviceName, String propertyName, String propertyValue);
}
