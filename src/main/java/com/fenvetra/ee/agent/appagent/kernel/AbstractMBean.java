package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class AbstractMBean {
    public static final String DOMAIN = "fenvetra.agent";

    protected final Logger logger;

    protected AbstractMBean(Logger logger) {
        this.logger = logger;
        register();
    }

    protected abstract String getMBeanTypeName();

    private void register() {
        try {
            ObjectName name = new ObjectName(DOMAIN + ":type=" + ObjectName.quote(getMBeanTypeName()));
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (!server.isRegistered(name)) {
                server.registerMBean(this, name);
            }
        } catch (Exception e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("MBean " + getClass().getSimpleName() + " not registered: " + e);
            }
        }
    }
}
