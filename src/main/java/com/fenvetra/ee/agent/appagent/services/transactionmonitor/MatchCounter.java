package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Follows the property that limits how many matches the transaction monitor configurator makes,
 * and gives the current limit.
 */
public class MatchCounter implements ServicePropertyListener {
    private final AtomicInteger count = new AtomicInteger();

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (propertyValue == null) {
            return;
        }
        try {
            count.set(Integer.parseInt(propertyValue.trim()));
        } catch (NumberFormatException e) {
            count.set(0);
        }
    }

    public int getCount() {
        return count.get();
    }
}
