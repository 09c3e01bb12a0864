package com.fenvetra.ee.agent.appagent.kernel.config;

class ControlState {
    static int mode = 0;
}
