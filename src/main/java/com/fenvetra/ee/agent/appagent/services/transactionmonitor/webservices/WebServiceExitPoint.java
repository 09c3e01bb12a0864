/*
 * Base class for web service exit points that keeps per-call details in a WebServiceCallContext2
 * and turns them into snapshot text. createCallState asks the subclass for a WebServiceCallInfo
 * and stores it in a new context. createExitCall and recordSnapshotCall later fetch the monitor's
 * current exit call context, cast it back to WebServiceCallContext2 and read that info. Both later
 * steps therefore rely on the current context being one this class created. Snapshot starts throw
 * UnsupportedOperationException, while metrics collection and exit call resolution are switched
 * on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class WebServiceExitPoint extends AbstractExitPointInterceptor {
    private static Logger LOG = Logger.getLogger(toXorString(decodeChars("")));

    /**
     * Captured once per instance at construction, so changing the logger level later does not
     * change whether this instance writes debug output.
     */
    private final boolean debugEnabled = LOG.isDebugEnabled();
    private static final String[] strings = {
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars("")),
            toXorString(decodeChars(""))
    };

    /**
     * Adds the details of the current web service call to the exit call snapshot
     */
    @Override
    protected void recordSnapshotCall(
            final MethodExecutionEnvironment args,
            final SnapshotExitCall snapshotExitCall
    ) {
        if (debugEnabled) {
            LOG.debug(strings[4]);
        }

        // Relies on the current exit call context having been made by createCallState; a context
        // of another type would throw ClassCastException.
        final WebServiceCallContext2 httpCallContext = (WebServiceCallContext2) TransactionMonitorService.getTransactionMonitor().getCurrentExitCallContext();
        final WebServiceCallInfo callInfo = httpCallContext.getCallInfo();

        // Null call info, which DefaultWebServiceExitPoint produces when there is no invoked
        // object, leaves the snapshot unchanged.
        if (callInfo == null)
            return;

        final String serviceName = callInfo.getServiceName();

        // The detail text falls back in order: service name with operation; otherwise endpoint
        // address with operation; otherwise endpoint address with a fixed suffix; otherwise, when
        // the address is empty too, a fixed placeholder.
        if (StringUtils.isEmpty(serviceName)) {
            if (StringUtils.isEmpty(callInfo.getEndpointAddress())) {
                snapshotExitCall.setDetailString(strings[3]);
            } else if (!StringUtils.isEmpty(callInfo.getOperationName())) {
                snapshotExitCall.setDetailString(callInfo.getEndpointAddress() + "" + callInfo.getOperationName());
            } else {
                snapshotExitCall.setDetailString(callInfo.getEndpointAddress() + "" + strings[2]);
            }
        } else {
            snapshotExitCall.setDetailString(serviceName + "" + callInfo.getOperationName());
        }

        final String soapAction = callInfo.getSoapAction();
        // The SOAP action is attached only when it is non-empty, as a property array holding that
        // single pair.
        if (!StringUtils.isEmpty(soapAction)) {
            snapshotExitCall.setProperties(new NameValuePair[]{new NameValuePair(strings[5], soapAction)});
        }

        if (debugEnabled) {
            LOG.debug(strings[1] + snapshotExitCall.getDetailString() + "");
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected boolean isSnapshotCapable() {
        return false;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    /**
     * Both start hooks throw, so any path that reaches them fails with
     * UnsupportedOperationException instead of starting a snapshot.
     */
    protected void rejectStart(
            final MethodExecutionEnvironment args,
            final TransactionContext2 state
    ) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected void startSnapshot(
            final MethodExecutionEnvironment args,
            final TransactionContext2 state
    ) {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected ExitCallContext createCallState(
            final MethodExecutionEnvironment args
    ) {
        final WebServiceCallContext2 st = new WebServiceCallContext2(this);

        // Details are built once here, when the call state is created; createExitCall later reads
        // them back instead of calling createDetails again.
        st.setCallInfo(createDetails(args));

        return st;
    }

    @Override
    protected ExitCall createExitCall(
            final MethodExecutionEnvironment args,
            final TransactionContext context
    ) {
        // Reads the call info from the monitor's current context rather than from args, so this
        // must run while that context is current.
        return createExitCallFor(args, ((WebServiceCallContext2) TransactionMonitorService.getTransactionMonitor().getCurrentExitCallContext()).getCallInfo());
    }

    protected abstract ExitCall createExitCallFor(MethodExecutionEnvironment args, WebServiceCallInfo details);

    protected abstract WebServiceCallInfo createDetails(MethodExecutionEnvironment args);

    private static char[] decodeChars(
            final String s
    ) {
        final char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= '~';
        }
        return c;
    }

    private static String toXorString(
            final char[] c
    ) {
        // Rewrites the array in place with a key that repeats every five positions, then interns
        // the result.
        for (int i = 0, len = c.length; len > i; i++) {
            c[i] = (char) (c[i] ^ (i % 5 == 0 ? 104 : i % 5 == 1 ? 65 : i % 5 == 2 ? 89 : i % 5 == 3 ? 24 : '~'));
        }
        return new String(c).intern();
    }
}
