package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Thrown when a {@link TimedLock} can't be acquired in time.
 */
public class TimedLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimedLockException(TimedLock lock) {
        super(String.valueOf(lock));
    }
}
