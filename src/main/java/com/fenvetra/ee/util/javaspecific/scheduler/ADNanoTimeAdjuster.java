package com.fenvetra.ee.util.javaspecific.scheduler;

final class ADNanoTimeAdjuster {
    enum RunType {
        SYNC,
        ASYNC
    }

    private ADNanoTimeAdjuster() {
    }
}
