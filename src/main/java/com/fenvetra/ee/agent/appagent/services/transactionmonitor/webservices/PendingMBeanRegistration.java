package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Exit point on the return hooks of {@link WebServiceInstrumentation}; the call details are read as
 * {@link DefaultWebServiceExitPoint} reads them.
 */
public class PendingMBeanRegistration extends DefaultWebServiceExitPoint {

    @Override
    public String getName() {
        return "PendingMBeanRegistration";
    }

    @Override
    public String getDescription() {
        return "Web service exit point on the return hooks";
    }
}
