package com.appdynamics.ee.agent.proxy;

public final class ProxyHealthDataHolder {

    public enum METRIC {
        BTDETAILS1,
        BTDETAILS2,
        BTDETAILS3,
        BTDETAILS4,
        BTINFOREQUEST2,
        BTINFOREQUEST3,
        BTINFOREQUEST4,
        BTINFOREQUEST5,
        ERRORS
    }

    private ProxyHealthDataHolder() {
    }
}
