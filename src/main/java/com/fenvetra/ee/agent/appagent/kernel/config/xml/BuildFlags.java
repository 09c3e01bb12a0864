package com.fenvetra.ee.agent.appagent.kernel.config.xml;

class BuildFlags {
    static int mode = 0;
}
