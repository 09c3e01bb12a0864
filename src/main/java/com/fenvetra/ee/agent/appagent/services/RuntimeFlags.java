package com.fenvetra.ee.agent.appagent.services;

final class RuntimeFlags {

    static int mode;

    private RuntimeFlags() {
    }
}
