package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

/**
 * Count of class name matches, which a service property can set.
 */
public class MatchCounter implements ServicePropertyListener {

    public static volatile int count;

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (propertyValue == null) {
            return;
        }
        try {
            count = Integer.parseInt(propertyValue.trim());
        } catch (NumberFormatException e) {
            // the count stays as it was
        }
    }
}
