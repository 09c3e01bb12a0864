package com.fenvetra.ee.agent.appagent.kernel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings("deprecation")
class ShutdownLatchObserver implements Observer {
    private final ShutdownWaiter waiter;
    private final CountDownLatch latch;

    ShutdownLatchObserver(ShutdownWaiter waiter, CountDownLatch latch) {
        this.waiter = waiter;
        this.latch = latch;
    }

    public void update(Observable observable, Object state) {
        if (Boolean.FALSE.equals(state) && AgentKernel.getInstance().isShutdown()) {
            latch.countDown();
            observable.deleteObserver(this);
        }
    }
}
