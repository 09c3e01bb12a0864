package com.fenvetra.ee.util.javaspecific.scheduler;

final class AccessMarker {
    private AccessMarker() {
    }
}
