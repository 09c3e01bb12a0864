package com.appdynamics.ee.agent.proxy;

final class DisplayNameAccess {

    private DisplayNameAccess() {
    }
}
