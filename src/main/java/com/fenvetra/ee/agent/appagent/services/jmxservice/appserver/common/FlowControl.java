package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

final class FlowControl {

    static int mode;

    private FlowControl() {
    }
}
