package com.appdynamics.ee.agent.proxy;

final class ProxyFlags {
    static int controlFlag;

    private ProxyFlags() {
    }
}
