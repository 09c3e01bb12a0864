package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.util.org.apache.log4j.Logger;

final class PluginInvokerSupport {
    static final Class[] stringParamTypes = new Class[] { String.class };
    static final Class[] stringBytesParamTypes = new Class[] { String.class, byte[].class };
    static final Class[] bytesStringParamTypes = new Class[] { byte[].class, String.class };

    private static final Logger logger = Logger.getLogger(PluginInvokerSupport.class.getName());

    private PluginInvokerSupport() {
    }

    static Logger getLogger() {
        return logger;
    }
}
