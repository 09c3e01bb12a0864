package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

/**
 * Hands each agent property change to the transaction monitor's configuration, where the
 * monitors read their feature switches.
 */
public class ConfigPropertyBridge implements ServicePropertyListener {

    public void register(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        TransactionMonitorService.getTransactionMonitor().getConfiguration().setProperty(propertyName, propertyValue);
    }
}
