package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorType;

/**
 * A sampled error or log event of a transaction segment: what it is, where it
 * came from and how often it was seen.
 */
public interface SampleTask {
    ErrorType getType();

    boolean matchesName(String name);

    long getTimestamp();

    void setTimestamp(long timestamp);

    boolean isActive();

    void setEnabled(boolean enabled);

    ErrorKey getDetails();

    String getName();

    String getMessage();

    String getSummary();

    void setVisible(boolean visible);

    boolean isSuspended();

    String getCategory();

    String getSource();

    String getOwner();

    String getTarget();

    int getCount();

    void setLevel(int level);

    int getPriority();
}
