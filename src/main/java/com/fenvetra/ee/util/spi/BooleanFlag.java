package com.fenvetra.ee.util.spi;

public interface BooleanFlag {

    boolean getValue();

    void setValue(boolean value);
}
