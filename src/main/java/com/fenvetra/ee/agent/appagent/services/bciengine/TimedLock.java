/*
 * A ReentrantLock whose acquire waits at most ten seconds and reports a timeout or an interruption
 * as a TimedLockException that carries the lock. Its toString appends the lock's name to a fixed
 * label. Callers pair acquire with release, which only unlocks and so must run on the thread that
 * holds the lock.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class TimedLock extends ReentrantLock {
    /**
     * Ten seconds, the same wait that acquire passes as a literal.
     */
    private static final long TIMEOUT_MILLIS = 10000L;

    private final String name;
    private static final String strings;

    static {
        strings = xorToString("".toCharArray());
    }

    public TimedLock(String name) {
        this.name = name;
    }

    public void acquire() throws TimedLockException {
        try {
            // The timed tryLock counts as a reentrant acquire when this thread already holds the
            // lock, so nested acquire calls succeed and each needs its own release.
            if (!tryLock(10000L, TimeUnit.MILLISECONDS)) {
                throw new TimedLockException(this);
            }
        } catch (InterruptedException e) {
            // The InterruptedException is not rethrown; callers see the same exception type as for
            // a timeout.
            throw new TimedLockException(this);
        }
    }

    /**
     * ReentrantLock.unlock throws IllegalMonitorStateException when the current thread does not
     * hold the lock.
     */
    public void release() {
        unlock();
    }

    @Override
    public String toString() {
        return strings
                + this.name;
    }

    // decodes an obfuscated string constant
    private static String xorToString(char[] chars) {
        char[] ac;
        // Each char is XORed in place with one of five keys picked by index modulo 5, then the
        // string is interned.
        int j = (ac = chars).length;
        for (int i = 0; i < j; i++) {
            char c = ac[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 8;
                    break;
                case 1:
                    n = 35;
                    break;
                case 2:
                    n = 62;
                    break;
                case 3:
                    n = 50;
                    break;
                default:
                    n = 13;
                    break;
            }
            ac[i] = ((char) (c ^ n));
        }
        return new String(ac).intern();
    }
}
