package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TemplateRequestAccessor extends ReflectiveRequestAccessor {

    public TemplateRequestAccessor(IHttpServletRequest request, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Reading template request " + request.getClass().getName() + " reflectively");
        }
    }
}
