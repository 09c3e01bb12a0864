package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An exit point configurator that runs as a component of the transaction monitor and can be stopped.
 */
public abstract class ServiceComponent extends AbstractConfigHandler {

    public abstract void stop();
}
