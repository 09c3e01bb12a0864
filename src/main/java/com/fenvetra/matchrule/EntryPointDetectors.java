package com.fenvetra.matchrule;

public final class EntryPointDetectors {
    private EntryPointDetectors() {
    }

    public static EntryPointDetector getDrupalDetector() {
        return new PhpNormalMatchPointRule();
    }

    public static EntryPointDetector phpMvcDetector() {
        return new PhpNormalMatchPointRule();
    }
}
