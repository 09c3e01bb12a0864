/*
 * Listens for candidate matches. For each one it logs a message formatted with the class name,
 * method name, signature and id, and then reports the invocation to the SnapshotManager2 it was
 * built with.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;

/**
 * logger used for candidate matches
 */
class SnapshotCallLogger implements com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchListener , InterceptorHandler {
    /**
     * Built once in the static block by XORing each character with a key chosen by its index mod
     * 5, then interned.
     */
    private final static String messageFormat;

    static {
        char[] chars = "".toCharArray();
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x4B;
                    break;
                case 1:
                    chars[i] ^= 0x75;
                    break;
                case 2:
                    chars[i] ^= 0x6;
                    break;
                case 3:
                    chars[i] ^= 0x61;
                    break;
                default:
                    chars[i] ^= 0x52;
            }
        }

        messageFormat = (new String(chars)).intern();
    }

    private final SnapshotManager2 manager;

    public SnapshotCallLogger(SnapshotManager2 manager) {
        this.manager = manager;
    }

    /**
     * The format receives class name, method name, signature and id in that order. The manager is
     * told only after the log call, so a failure in formatting stops the notification.
     */
    public void onMatch(Candidate candidate, String className, ClassCandidate classCandidate, int id) {
        String matchDesc = messageFormat;
        SnapshotMethodRegistrar.getLogger().info(
            String.format(matchDesc,  className, classCandidate.getMethodName(), classCandidate.getSignature(), id));
        manager.onMethodInvoke(className, classCandidate.getMethodName(), id);
    }
}
