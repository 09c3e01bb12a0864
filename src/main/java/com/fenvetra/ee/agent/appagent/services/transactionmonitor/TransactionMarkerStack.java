package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.util.TimeUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The exit call markers of a transaction and the errors that its nested transactions hand up to
 * it; closing the transaction ends its timing and returns the number of errors it ended with.
 */
public class TransactionMarkerStack {
    private final TransactionContext2 owner;
    private final Deque<ExitCallMarker> markers = new ArrayDeque<ExitCallMarker>();
    private final Map<ErrorInfo, String> childErrors = new LinkedHashMap<ErrorInfo, String>();
    private boolean closed;
    private int result;

    public TransactionMarkerStack(TransactionContext2 owner) {
        this.owner = owner;
    }

    public synchronized void push(ExitCallMarker marker) {
        if (marker != null) {
            markers.push(marker);
        }
    }

    public synchronized void setMarker(ExitCallMarker marker) {
        markers.poll();
        push(marker);
    }

    public boolean isNested() {
        return owner.getParentId() != null;
    }

    public boolean shouldPropagateErrors() {
        return isNested() && owner.hasErrors();
    }

    public TransactionMarkerStack getErrorSink() {
        return this;
    }

    public TransactionMarkerStack getErrorList() {
        return this;
    }

    public TransactionMarkerStack getErrorCollector() {
        return this;
    }

    public synchronized void addError(ErrorInfo error, String label) {
        if (error != null) {
            childErrors.put(error, label);
        }
    }

    public void add(ErrorInfo error, String label) {
        addError(error, label);
    }

    public synchronized int close(TransactionContext2 transaction) {
        if (!closed) {
            closed = true;
            markers.clear();
            if (transaction.getElapsedTime() <= 0L) {
                transaction.setElapsedTime(TimeUtil.now() - transaction.getStartTime());
            }
            List<ErrorInfo> errors = transaction.getErrors();
            result = (errors == null ? 0 : errors.size()) + childErrors.size();
        }
        return result;
    }

    public void applyResult(int errorCount) {
        if (errorCount > 0) {
            owner.setError(true);
        }
    }

    public int closeOnThread(TransactionContext2 transaction, ThreadContext threadContext) {
        int errorCount = close(transaction);
        applyResult(errorCount);
        if (threadContext != null) {
            threadContext.removeInterceptorData(transaction);
        }
        return errorCount;
    }

    public int complete(TransactionContext2 transaction, ThreadContext threadContext) {
        return closeOnThread(transaction, threadContext);
    }

}
