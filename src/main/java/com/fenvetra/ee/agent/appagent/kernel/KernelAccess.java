package com.fenvetra.ee.agent.appagent.kernel;

public class KernelAccess {

    public static AgentKernel get() {
        return AgentKernel.getInstance();
    }
}
