package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionTracker;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The information points in force, and the reporting of an intercepted call to each one it belongs to.
 */
final class InfoPointRecorder {

    private static final List<InfoPointMatch> infoPoints = new CopyOnWriteArrayList<InfoPointMatch>();

    private InfoPointRecorder() {
    }

    static void setInfoPoints(Collection<InfoPointMatch> matches) {
        infoPoints.clear();
        infoPoints.addAll(matches);
    }

    static void record(int flags, Object target, String className, String methodName, Object[] params,
                       Throwable exception, Object returnValue, int elapsedTime, TransactionTracker tracker,
                       Logger logger) {
        boolean reported = false;
        for (InfoPointMatch match : infoPoints) {
            if (match.matches(target, className, methodName)) {
                reported = true;
                InfoPointInterceptor.reportInfoPoint(match, target, className, methodName, params, exception,
                        returnValue, elapsedTime, tracker);
            }
        }
        if (!reported && logger.isTraceEnabled()) {
            logger.trace("No information point for " + className + "." + methodName + " (" + flags + ")");
        }
    }
}
