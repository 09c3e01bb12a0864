package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IgnoredExceptionFilterTest {

    @Test
    void exceptionsNamedInAConfigUpdateAreNoLongerReportedEvenAsACause() {
        final List<ServicePropertyListener> listeners = new ArrayList<ServicePropertyListener>();
        IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IConfigManager.class }, (proxy, method, args) -> {
                    if (args != null && args.length == 3 && args[2] instanceof ServicePropertyListener) {
                        listeners.add((ServicePropertyListener) args[2]);
                    }
                    return null;
                });
        new IgnoredExceptionFilter(configManager);
        try {
            assertEquals(1, listeners.size());
            IOException io = new IOException("connection reset");
            assertFalse(ErrorFactory.create(io, "read failed") instanceof IgnoredError);

            String key = IgnoredExceptionFilter.ignoreConfigKey;
            listeners.get(0).servicePropertyChanged("errors", key, "java.io.IOException");

            assertTrue(ErrorFactory.create(io, "read failed") instanceof IgnoredError);
            assertTrue(ErrorFactory.create(new IllegalStateException(io), "wrapped") instanceof IgnoredError);
            assertFalse(ErrorFactory.create(new IllegalStateException("bad state"), "other") instanceof IgnoredError);
        } finally {
            ErrorFactory.setIgnoredExceptionFilter(null);
        }
    }
}
