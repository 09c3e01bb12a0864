package com.fenvetra.ee.util.string;

final class StringOperations {
    enum CaseConvert {
        none,
        UPPER,
        LOWER
    }

    private StringOperations() {
    }
}
