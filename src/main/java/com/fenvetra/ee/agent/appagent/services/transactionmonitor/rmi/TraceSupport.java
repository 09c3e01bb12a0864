package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TraceSupport implements ServicePropertyListener {
    private static final Logger LOGGER = Logger.getLogger(TraceSupport.class.getName());
    private static final String SERVICE_NAME = "rmi";
    private static final String ENABLED_KEY = "rmi-exit-enabled";
    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public void update(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(SERVICE_NAME, ENABLED_KEY, this);
    }

    @Override
    public void servicePropertyChanged(String service, String key, String newValue) {
        if (!ENABLED_KEY.equals(key)) {
            return;
        }
        boolean newEnabled = StringUtils.getBoolean(newValue, true);
        if (enabled != newEnabled) {
            LOGGER.info("RMI exit points enabled: " + newEnabled);
            enabled = newEnabled;
        }
    }
}
