package com.fenvetra.ee.agent.appagent.services;

interface KeyPairAware {

    void releaseIfDirty();

    void setDirty(boolean dirty);

    boolean isDirty();
}
