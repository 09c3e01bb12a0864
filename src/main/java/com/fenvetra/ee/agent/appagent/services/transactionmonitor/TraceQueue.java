package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A queue of entries waiting to be processed in the background.
 */
public interface TraceQueue<E> {

    void enqueue(E entry);

    E dequeue();

    default void add(E entry) {
        enqueue(entry);
    }

    default E poll() {
        return dequeue();
    }
}
