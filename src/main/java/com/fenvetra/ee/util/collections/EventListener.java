package com.fenvetra.ee.util.collections;

public interface EventListener {
    void handleEvent(Object event);
}
