package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Records an intercepted invocation into a snapshot collector with each POJO data gatherer that is
 * bound to the instrumented method.
 */
public final class InvocationRecorder {
    private static final Logger logger = Logger.getLogger(InvocationRecorder.class.getName());

    private InvocationRecorder() {
    }

    public static void record(SnapshotCollector collector, Object invokedObject, String invokedClassName,
            String invokedMethodSignature, Object[] invocationArgs, Throwable throwable, Object returnValue,
            int methodMetadataIdentifier) {
        InterceptorBinding[] bindings;
        try {
            TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
            bindings = monitor.getBciEngine().getInterceptorRegistry().getInterceptorInfo(methodMetadataIdentifier)
                    .getBindings();
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("No bindings for instrumented method " + methodMetadataIdentifier, e);
            }
            return;
        }
        if (bindings == null) {
            return;
        }
        for (InterceptorBinding binding : bindings) {
            InterceptorHandler handler = binding.getHandler();
            if (handler instanceof PojoDataGatherer) {
                collector.gatherForConfig(((PojoDataGatherer) handler).getConfig(), invokedObject, invokedClassName,
                        invokedMethodSignature, invocationArgs, throwable, returnValue);
            }
        }
    }
}
