package com.fenvetra.ee.util;

import com.appdynamics.javax.xml.parsers.DocumentBuilder;
import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Gives each thread its own document builder.
 */
class DocumentBuilderThreadLocal extends ThreadLocal<DocumentBuilder> {
    private final AgentLogger logger;

    DocumentBuilderThreadLocal(AgentLogger logger) {
        this.logger = logger;
    }

    protected DocumentBuilder initialValue() {
        try {
            return XmlUtils.createDocumentBuilder();
        } catch (ParserConfigurationException e) {
            if (logger != null) {
                logger.error(e.toString(), e);
            }
            return null;
        }
    }
}
