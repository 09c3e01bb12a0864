package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ConfigUpdateHandler extends PropertyResolver implements XmlConfigHandler {
    private static final Logger logger = Logger.getLogger(ConfigUpdateHandler.class.getName());

    private final Set<String> registeredNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public void listenerRegistered(String name) {
        if (name != null && registeredNames.add(name)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Config store listener registered for " + name);
            }
        }
    }
}
