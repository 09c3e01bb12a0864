/*
 * Builds one business-transaction discovery request for the controller, sends it through the agent
 * kernel and wraps the reply in a DiscoveryResult. fetchBusinessTransactions fills the request
 * from several sources before sending: the configuration channel, the given transaction names and
 * ids, and the exit-call registry. It then checks the request's controller context before anything
 * is sent. Three cases give a null return: a context that has an error or is disabled, a
 * RestConfigException from sending, or a null response. The only mutable state is failureCount,
 * which limits repeated warnings across calls on the same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelHolder;
import com.fenvetra.ee.agent.appagent.kernel.config.RequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry2;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;

public class BTConfigFetcher {
    /** String pool for com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTConfigFetcher */
    private static final String[] strings;
    /**
     * populateRequest is called on every request, after the names are set and before the ids are
     * set.
     */
    private final ExitCallRegistry2 exitCallSender;
    private final IConfigurationChannel configChannel;
    private final Logger logger;
    private final AgentLogger debugLog;
    /**
     * failureCount counts failures since the last non-null response. It is incremented only while
     * a failure is handled, any non-null response resets it to zero, and it is not synchronized.
     */
    private static final int MAX_FAILURES =  5;
    private int failureCount =  0;

    BTConfigFetcher(ExitCallRegistry2 exitCallSender, IConfigurationChannel configChannel,
                     Logger logger, AgentLogger debugLog) {
        this.exitCallSender = exitCallSender;
        this.configChannel = configChannel;
        this.logger = logger;
        this.debugLog = debugLog;
    }

    /**
     * btNames must not be null, because isEmpty is called on it. btIds may be null or empty, and
     * then no ids are set. All three inputs are applied to the same request object that gets sent.
     */
    DiscoveryResult fetchBusinessTransactions(List<BusinessTransaction> btNames, long[] btIds)
        throws RestConfigException {
        PostRequest request = AgentKernelHolder.getKernel().createRequest(
                configChannel.getControllerHost(),
                configChannel.getControllerPort(),
                configChannel.getMachineID(),
                debugLog);

        request.setNodeId(configChannel.getNodeIDString());
        if (!btNames.isEmpty()) {
            request.setBusinessTransactions(btNames);
            logger.info(strings[5] + CollectionUtil.format((Collection) btNames));
        }
        exitCallSender.populateRequest(request);

        if (btIds != null && btIds.length > 0) {
            logger.info(strings[4] + StringUtils.join(btIds));
            request.setBtIds(btIds);
        }

        // Debug listeners see the request only when the static hasBTChannelListeners flag is set.
        // After a reply, the exchange is reported under the same condition.
        if (AgentDebugEventSender.hasBTChannelListeners) AgentFlags.reportRequest(request);

        ControllerContext controllerContext = request.getControllerContext();
        // The request is not sent when its controller context reports an error or is disabled. In
        // that case the error message is logged and null is returned.
        if (controllerContext.hasError() || controllerContext.isDisabled()) {
            logger.error(strings[2] + controllerContext.getErrorMessage());
            return null;
        }

        PostRequest response = null;

        try {
            response = AgentKernelHolder.getKernel().sendRequest(controllerContext, debugLog);
            // A null response counts as a failure. A non-null one resets the counter first. If
            // that response carries changes, the pair is logged and failed takes the value of
            // TransactionMonitor.flowFlag.
            boolean failed = response == null;
            if (response != null) {
                failureCount = 0;
                if (response.hasChanges()) {
                    RequestLogger.logRequestPair(strings[1], request, response);
                    failed = TransactionMonitor.flowFlag;
                }
            }
            // The post-increment compares the old count. With null responses in a row, counts 0 to
            // 4 each pass and warn. From the sixth on the check fails, so the warning stops until
            // a non-null response resets the counter.
            if (failed && failureCount++ < MAX_FAILURES) {
                logger.warn(strings[0]);
            }
        } catch (RestConfigException e) {
            logger.warn(strings[3] + e);
            return null;
        }

        // This line is also reached after a logged failure, so a null response still returns null
        // here.
        if (response == null) return null;
        if (AgentDebugEventSender.hasBTChannelListeners) AgentFlags.reportExchange(request, response, null);
        return new DiscoveryResult(response);
    }

    static {
        // Each of the six pool entries is built by XORing its literal's characters with key(i) by
        // position and interning the result. The indexes used in fetchBusinessTransactions refer
        // to these slots.
        String[] values = new String[6];
        char[] data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[0] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[1] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[2] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[3] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[4] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[5] = new String(data).intern();
        strings = values;
    }

    /** Position-dependent XOR key for the string pool. */
    private static char key(int i) {
        // The key repeats every five positions: position 7 gives 7 % 5 = 2 and key 42.
        switch (i % 5) {
            case 0:
                return 113;
            case 1:
                return 125;
            case 2:
                return 42;
            case 3:
                return 65;
            default:
                return 115;
        }
    }

}
