package com.fenvetra.ee.rest.controller.request;

public final class ControlFlags {
    public static int breakLoops;

    private ControlFlags() {
    }
}
