package com.fenvetra.ee.agent.appagent.services;

final class ServiceFlags {

    static int fastPath;

    private ServiceFlags() {
    }
}
