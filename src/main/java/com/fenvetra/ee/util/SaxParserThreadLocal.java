package com.fenvetra.ee.util;

import com.appdynamics.javax.xml.parsers.SAXParser;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Gives each thread its own SAX parser.
 */
class SaxParserThreadLocal extends ThreadLocal<SAXParser> {
    private final AgentLogger logger;

    SaxParserThreadLocal(AgentLogger logger) {
        this.logger = logger;
    }

    protected SAXParser initialValue() {
        try {
            return XmlUtils.newSaxParser();
        } catch (Exception e) {
            if (logger != null) {
                logger.error(e.toString(), e);
            }
            return null;
        }
    }
}
