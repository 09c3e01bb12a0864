package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Turns one element of a Scala collection read by reflection into the value the agent keeps.
 */
interface ServiceInterceptor<I, O> {

    O convert(I element);
}
