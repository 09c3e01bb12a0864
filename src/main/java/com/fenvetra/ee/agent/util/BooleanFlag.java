package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.BooleanFlagState;

public class BooleanFlag extends BooleanFlagState {
    public BooleanFlag() {
        super(false);
    }

    public BooleanFlag(boolean initial) {
        super(initial);
    }
}
