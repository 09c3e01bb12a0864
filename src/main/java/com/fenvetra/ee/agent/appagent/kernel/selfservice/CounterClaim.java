package com.fenvetra.ee.agent.appagent.kernel.selfservice;

final class CounterClaim {
    final int count;
    boolean logged;

    CounterClaim(int count) {
        this.count = count;
    }
}
