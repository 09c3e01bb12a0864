package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A pending call of a transaction, as tracked by {@link TransactionStateCache}.
 */
class CallState {

    final TransactionStateCache cache;
    final AsyncCorrelationContext context;
    /** true: the call ends normally on timeout; false: it ends with an error */
    final boolean removeUponAnyThreadCompletion;
    /** true: an (empty) error is reported when the call times out */
    final boolean sendEmptyErrorOnTimeout;
    final long startTime;
    /** the name the call was registered under, or null */
    final String callKey;

    CallState(TransactionStateCache cache, AsyncCorrelationContext context, boolean removeUponAnyThreadCompletion,
              boolean sendEmptyErrorOnTimeout, long startTime) {
        this(cache, context, removeUponAnyThreadCompletion, sendEmptyErrorOnTimeout, startTime, null);
    }

    CallState(TransactionStateCache cache, AsyncCorrelationContext context, boolean removeUponAnyThreadCompletion,
              boolean sendEmptyErrorOnTimeout, long startTime, String callKey) {
        this.cache = cache;
        this.context = context;
        this.removeUponAnyThreadCompletion = removeUponAnyThreadCompletion;
        this.sendEmptyErrorOnTimeout = sendEmptyErrorOnTimeout;
        this.startTime = startTime;
        this.callKey = callKey;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("CallState[");
        if (callKey != null) {
            sb.append("key=").append(callKey).append(", ");
        }
        sb.append("context=").append(context)
          .append(", startTime=").append(startTime)
          .append(", endOnTimeout=").append(removeUponAnyThreadCompletion)
          .append(", errorOnTimeout=").append(sendEmptyErrorOnTimeout)
          .append(']');
        return sb.toString();
    }
}
