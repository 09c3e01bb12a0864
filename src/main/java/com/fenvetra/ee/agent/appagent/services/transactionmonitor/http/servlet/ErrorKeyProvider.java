package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.util.org.apache.log4j.Logger;

public interface ErrorKeyProvider {
    String resolveKey(Logger logger, Object cookie);
}
