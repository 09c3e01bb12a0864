package com.fenvetra.ee.agent.appagent.kernel;

class MBeanManager extends MBeanRegistry {
}
