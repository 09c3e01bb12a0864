package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderBuilder;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * A custom exit call rule's exit point to another monitored application: the
 * call also carries the correlation header of the calling transaction, which
 * its snapshot exit call records.
 */
public class CrossAppExitCallInterceptor extends BackendExitCallInterceptor {
    private final ThreadLocal<String> correlationHeader = new ThreadLocal<String>();

    @Override
    protected void startSnapshot(MethodExecutionEnvironment environment, TransactionContext2 context) {
        this.correlationHeader.set(context != null
                ? CorrelationHeaderBuilder.createHeader(context, getExitPointType(),
                        environment.getClassName() + "." + environment.getMethodName(), true)
                : CorrelationHeaderBuilder.emptyHeader());
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment environment, SnapshotExitCall exitCall) {
        super.recordSnapshotCall(environment, exitCall);
        String header = this.correlationHeader.get();
        this.correlationHeader.remove();
        if (header != null && header.length() > 0) {
            NameValuePair[] properties = exitCall.getProperties();
            int count = properties != null ? properties.length : 0;
            NameValuePair[] withHeader = new NameValuePair[count + 1];
            if (count > 0) {
                System.arraycopy(properties, 0, withHeader, 0, count);
            }
            withHeader[count] = new NameValuePair(HeaderBuilder.CORRELATION_HEADER, header);
            exitCall.setProperties(withHeader);
        }
    }

    @Override
    public String getDescription() {
        return "Custom exit call to another monitored application named by an exit call rule";
    }
}
