/*
 * Holds one mutable long that package code reads and writes directly.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

class TimeMark {

    long value;

    TimeMark(long value) {
        this.value = value;
    }

}
