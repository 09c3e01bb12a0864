/*
 * Extends the error settings for one request-counter type with a version number that
 * incrementVersion raises under the object's lock. refresh resets the current counts, and the
 * counts kept for a remote version, only if the caller's snapshot of the version is still current.
 * A refresh based on a stale version therefore does nothing but log.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RequestCounterTracker extends ErrorSettings {
    private static final Logger logger = Logger.getLogger(decode(""));
    /**
     * Volatile so that the unlocked check in refresh sees increments made under the lock.
     */
    private volatile long version;

    public RequestCounterTracker(RequestCounter.Type type) {
        super(type);
    }

    public long getVersion() {
        return this.version;
    }

    public void refresh(long remoteVersion, long requestCountersSnapshot) {
        // Double-checked: the cheap read skips locking when the version is stale, and the second
        // read under the lock rules out an incrementVersion slipping in between. Example: a caller
        // reads version 7, another thread raises it to 8, and refresh(r, 7) then resets nothing.
        if (requestCountersSnapshot == this.version) {
            synchronized (this) {
                if (requestCountersSnapshot == this.version) {
                    currentCounts.reset();
                    versionedCounts.lookup(remoteVersion).reset();
                }
            }
        }

        // Logged whether or not a reset took place.
        if (logger.isDebugEnabled()) {
            logger.debug(describe(remoteVersion));
        }

    }

    @Override
    protected void incrementVersion() {
        // Holding the same lock as refresh makes the increment and the base-class update atomic
        // with respect to a reset.
        synchronized (this) {
            ++this.version;
            super.incrementVersion();
        }
    }

    private static String decode(String val) {
        char[] chars = val.toCharArray();

        char[] toret = chars;
        int max = chars.length;

        for (int i = 0; max > i; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (c ^ 125);
                    break;
                case 1:
                    chars[i] = (char) (c ^ 112);
                    break;
                case 2:
                    chars[i] = (char) (c ^ 38);
                    break;
                case 3:
                    chars[i] = (char) (c ^ 68);
                    break;
                default:
                    chars[i] = (char) (c ^ 58);
            }
        }

        return new String(toret).intern();
    }
}
