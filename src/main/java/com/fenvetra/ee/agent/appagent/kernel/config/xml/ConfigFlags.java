package com.fenvetra.ee.agent.appagent.kernel.config.xml;

class ConfigFlags {
    static int flag = 0;
    static int mode = 0;
}
