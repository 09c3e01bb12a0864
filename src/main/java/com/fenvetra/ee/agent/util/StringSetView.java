package com.fenvetra.ee.agent.util;

public interface StringSetView {
    boolean contains(String item);
}
