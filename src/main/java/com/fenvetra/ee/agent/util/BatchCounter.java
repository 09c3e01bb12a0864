package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.CounterState;

public class BatchCounter extends CounterState {
    public BatchCounter(int initial) {
        super(initial);
    }
}
