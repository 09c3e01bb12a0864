package com.fenvetra.matchrule;

public final class EntryPointDetectorFactory {
    private EntryPointDetectorFactory() {
    }

    public static EntryPointDetector getDetector() {
        return new PhpNormalMatchPointRule();
    }
}
