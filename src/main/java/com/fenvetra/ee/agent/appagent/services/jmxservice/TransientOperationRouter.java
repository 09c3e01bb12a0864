package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.commonservices.ServiceListener;
import com.fenvetra.ee.agent.commonservices.SessionCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationCallback;
import com.fenvetra.ee.agent.commonservices.TransientOperationService;
import com.fenvetra.ee.agent.commonservices.TransientOperationSession;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands each transient operation session that the controller piggy-backs on its replies to the handler of its type:
 * the MBean browser, the log tail or the metric stream. The events they produce wait here to be sent.
 */
class TransientOperationRouter implements ServiceListener, SessionCallback, TransientOperationCallback {

    private static final Logger LOG = Logger.getLogger(TransientOperationRouter.class.getName());

    private final TransientOperationService mbeanBrowser;
    private final TransientSessionHandler logTail;
    private final TransientOperationSession metricStream;
    private final ConcurrentLinkedQueue<TransientEventData> results = new ConcurrentLinkedQueue<TransientEventData>();

    TransientOperationRouter(TransientOperationService mbeanBrowser, TransientSessionHandler logTail,
            TransientOperationSession metricStream) {
        this.mbeanBrowser = mbeanBrowser;
        this.logTail = logTail;
        this.metricStream = metricStream;
    }

    public void onPiggyBackObject(ResponsePiggyBackObject piggyBackObject) {
        for (TransientEventData session : piggyBackObject.getTransientOperationSessions()) {
            if (session.getSessionType() == null) {
                continue;
            }
            OperationContext operation = toOperation(session);
            Set<OperationContext> operations = Collections.singleton(operation);
            switch (session.getSessionType()) {
                case JMX:
                    mbeanBrowser.setSessionId(operation.getSessionId());
                    TransientEventData result = mbeanBrowser.executeOperation(operation);
                    if (result != null) {
                        results.add(result);
                    }
                    break;
                case LOGS:
                    logTail.scheduleEvents(operations, this);
                    break;
                case METRIC_STREAM:
                    metricStream.setOpId(operation.getOpId());
                    onEvents(metricStream.processEvents(operations));
                    break;
                default:
                    LOG.warn("No handler for transient session " + session.getSessionType());
            }
        }
    }

    public void onEvents(Collection<TransientEventData> events) {
        if (events != null) {
            results.addAll(events);
        }
    }

    List<TransientEventData> drainResults() {
        List<TransientEventData> drained = new ArrayList<TransientEventData>();
        for (TransientEventData event = results.poll(); event != null; event = results.poll()) {
            drained.add(event);
        }
        return drained;
    }

    private static OperationContext toOperation(TransientEventData session) {
        OperationContext operation = new OperationContext();
        operation.setOperation(session.getOperation());
        operation.setOpId(session.getOpId());
        operation.setSessionId(session.getSessionId());
        operation.setSessionType(session.getSessionType());
        List<ITransientOperationParameters> parameters = new ArrayList<ITransientOperationParameters>();
        if (session.getData() != null) {
            for (ITransientOperationResult data : session.getData()) {
                if (data instanceof ITransientOperationParameters) {
                    parameters.add((ITransientOperationParameters) data);
                }
            }
        }
        operation.setNvpList(parameters.toArray(new ITransientOperationParameters[parameters.size()]));
        return operation;
    }
}
