package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.util.org.apache.log4j.Logger;

final class EumLogs {
    private static final Logger logger = Logger.getLogger(EumLogs.class.getPackage().getName());

    private EumLogs() {
    }

    static Logger getLogger() {
        return logger;
    }
}
