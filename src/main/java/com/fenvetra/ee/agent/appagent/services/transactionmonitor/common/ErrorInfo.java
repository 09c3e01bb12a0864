package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;

/**
 * An error seen by the agent: what kind it is, how it is named and described,
 * and the ids it is reported under.
 */
public interface ErrorInfo {
    ErrorType getErrorType();

    String getTitle();

    String getSummary();

    String getDisplayName();

    ErrorKey getKey();

    String getDetail();

    boolean getReported();

    int getPriority();

    long getId();

    void setId(long id);

    long getErrorId();

    void setErrorId(long errorId);

    void setHttpStatus(int status);

    void setErrorFlag(boolean error);

    default ErrorType getType() {
        return getErrorType();
    }

    default String getErrorName() {
        return getTitle();
    }

    default String getDescription() {
        return getSummary();
    }

    default String getDetailName() {
        return getTitle();
    }

    default Object getDetails() {
        return getDetail();
    }

    default boolean isReported() {
        return getReported();
    }

    default int getLevel() {
        return getPriority();
    }

    default int getIndex() {
        return getPriority();
    }
}
