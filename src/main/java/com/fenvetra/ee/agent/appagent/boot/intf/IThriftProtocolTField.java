package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * View of a Thrift protocol field that the instrumentation lets the agent read.
 */
public interface IThriftProtocolTField {

    short getId();
}
