package com.fenvetra.ee.controller;

public final class ControllerFlags {
    public static boolean controllerFlag;

    private ControllerFlags() {
    }
}
