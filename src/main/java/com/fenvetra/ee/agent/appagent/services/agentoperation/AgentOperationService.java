package com.fenvetra.ee.agent.appagent.services.agentoperation;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.ManagedService;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxInvocationInterceptor;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxOperationHandler;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.JmxAttributeUpdater;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.UpdateResult;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitorHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperation;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.matchrule.AbstractAgentService;
import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent operation service: runs the JMX actions of runbooks and takes thread dumps while the agent is enabled.
 * An operation is named after the handler method that runs it, its properties after that method's parameters.
 */
public class AgentOperationService extends AbstractAgentService implements ConfigDataListener {

    private static final Logger LOG = Logger.getLogger(AgentOperationService.class.getName());

    static final String THREAD_DUMP = "threadDump";

    private ServiceContext serviceContext;
    private volatile JmxOperationHandler jmxHandler;
    private volatile boolean disabled;
    private final Map<Long, AppAgentOperationStatus> operationStatuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();

    public String getName() {
        return "AgentOperationService";
    }

    public void setServiceContext(ServiceContext context) {
        this.serviceContext = context;
    }

    public void configure(ConfigData config) throws AgentConfigException {
    }

    public void start() throws AgentStartException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        jmxHandler = new JmxAttributeUpdater(new JmxInvocationInterceptor(
                loader != null ? loader : AgentOperationService.class.getClassLoader()));
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(getName(), this);
        LOG.info("Agent operation service started");
    }

    public void allServicesStarted() {
    }

    public void stop() throws AgentStopException {
        jmxHandler = null;
    }

    public void hotDisable() {
        disabled = true;
    }

    public void hotEnable() {
        disabled = false;
    }

    public void applyTimestamps(ConfigRequest2 request) {
        ObjectMonitorConfigDataListener.reportStatuses(request, takeOperationStatuses());
    }

    public void loadConfiguration(ConfigRequest2 reply) {
        AppAgentOperationInfo info = reply.getAppAgentOperationInfo();
        if (info != null) {
            processOperations(info.getNewOperations(), (int) reply.getNodeId());
        }
    }

    /**
     * Runs the operations that this service knows; the others are left to the other operation handlers.
     */
    void processOperations(Collection<AppAgentOperation> operations, int nodeId) {
        JmxOperationHandler handler = jmxHandler;
        if (disabled || handler == null || operations == null) {
            return;
        }
        for (AppAgentOperation operation : operations) {
            Map<String, String> properties = operation.getProperties() == null ? Collections.<String, String>emptyMap()
                    : NameValuePair.convertNameValuePairsToMap(operation.getProperties());
            try {
                if (THREAD_DUMP.equals(operation.getOperationName())) {
                    dumpThreads(operation, nodeId);
                    operationStatuses.put(operation.getId(), AppAgentOperationStatus.SUCCESSFUL);
                    continue;
                }
                UpdateResult result = runJmxAction(handler, operation.getOperationName(), properties);
                if (result != null) {
                    operationStatuses.put(operation.getId(),
                            result.isSuccess() ? AppAgentOperationStatus.SUCCESSFUL : AppAgentOperationStatus.FAILED);
                    if (!result.isSuccess()) {
                        LOG.warn("Agent operation " + operation.getOperationName() + " on " + result.getTarget()
                                + " failed: " + result.getMessage(), result.getError());
                    } else if (result.getOutput() != null) {
                        LOG.info("Agent operation " + operation.getOperationName() + " on " + result.getTarget()
                                + " returned " + result.getOutput());
                    }
                }
            } catch (Exception e) {
                LOG.warn("Agent operation " + operation.getOperationName() + " failed", e);
                operationStatuses.put(operation.getId(), AppAgentOperationStatus.FAILED);
            }
        }
    }

    /**
     * The statuses not yet reported; each is handed out once.
     */
    Map<Long, AppAgentOperationStatus> takeOperationStatuses() {
        Map<Long, AppAgentOperationStatus> taken = new HashMap<Long, AppAgentOperationStatus>();
        for (Long id : operationStatuses.keySet()) {
            AppAgentOperationStatus status = operationStatuses.remove(id);
            if (status != null) {
                taken.put(id, status);
            }
        }
        return taken;
    }

    private static UpdateResult runJmxAction(JmxOperationHandler handler, String name, Map<String, String> properties)
            throws Exception {
        if (!"increment".equals(name) && !"decrement".equals(name) && !"setAttributeValue".equals(name)
                && !"invokeOperation".equals(name)) {
            return null;
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName target = new ObjectName(properties.get("name"));
        if ("invokeOperation".equals(name)) {
            String[] params = split(properties.get("params"));
            return handler.invokeOperation(server, target, properties.get("operation"), params, split(properties.get("types")));
        }
        String attribute = properties.get("attribute");
        Object current = server.getAttribute(target, attribute);
        if ("setAttributeValue".equals(name)) {
            return handler.setAttributeValue(server, target, attribute, typed(current, properties.get("value")));
        }
        Object limit = typed(current, properties.get("limit"));
        Object delta = typed(current, properties.get("delta"));
        return "increment".equals(name) ? handler.increment(server, target, attribute, limit, delta)
                : handler.decrement(server, target, attribute, limit, delta);
    }

    private void dumpThreads(AppAgentOperation operation, int nodeId) {
        ManagedService instrumentation = (ManagedService) serviceContext.getService(ManagedService.class);
        if (instrumentation == null) {
            throw new IllegalStateException("No instrumentation service to take thread dumps");
        }
        String file = new File(((AgentKernelSpi) serviceContext).getAgentRuntimeDir(), THREAD_DUMP + ".log").getPath();
        LogMonitorHandler monitor = instrumentation.createLogMonitor(new LoggerAdapter(LOG), THREAD_DUMP, file, null, null, null);
        monitor.start();
        monitor.submit(new ObjectMonitorOperation(operation), nodeId);
        monitor.flush();
        monitor.stop();
    }

    private static String[] split(String values) {
        return values == null || values.length() == 0 ? new String[0] : values.split(",");
    }

    private static Object typed(Object current, String text) {
        if (text == null) {
            return null;
        }
        if (current instanceof Short) {
            return Short.valueOf(text);
        }
        if (current instanceof Integer) {
            return Integer.valueOf(text);
        }
        if (current instanceof Long) {
            return Long.valueOf(text);
        }
        if (current instanceof Boolean) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
