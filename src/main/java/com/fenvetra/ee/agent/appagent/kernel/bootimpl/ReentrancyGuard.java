package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

final class ReentrancyGuard {
    private boolean entered;
    private int transformationId;

    boolean isEntered() {
        return entered;
    }

    void enter(int tid) {
        entered = true;
        transformationId = tid;
    }

    void exit() {
        entered = false;
    }

    int transformationId() {
        return transformationId;
    }
}
