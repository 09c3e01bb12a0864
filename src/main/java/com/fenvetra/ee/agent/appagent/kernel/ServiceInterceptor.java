package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.logging.NamedLogger;

class ServiceInterceptor {
    static final NamedLogger logger = AppAgentBootstrap.getLogger();
    static final String agentDirName = AppAgentKernel2.agentDirName;
    static final String nodeDirName = System.getProperty(JavaAgent.NODE_PROPERTY, "default");

    String runtimeDir;
    String hostName;
    boolean hostNameProvided;
}
