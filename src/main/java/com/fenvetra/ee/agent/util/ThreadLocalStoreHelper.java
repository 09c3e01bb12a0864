package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

public final class ThreadLocalStoreHelper {
    private ThreadLocalStoreHelper() {
    }

    public static <T> void attachToThread(Thread target, Logger logger, ThreadLocalStore<T> store) {
        if (target == null || store == null) {
            return;
        }
        store.attachTo(target);
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(Thread.currentThread().getName() + " -> " + target.getName());
        }
    }
}
