package com.fenvetra.ee.agent.appagent.services.agentoperation;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.ExecRequestImpl;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AgentOperationServiceTest {

    public interface PoolMBean {
        int getSize();

        void setSize(int size);

        void reset();
    }

    public static class Pool implements PoolMBean {
        private int size = 5;

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void reset() {
            size = 0;
        }
    }

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final ObjectName name = ObjectName.getInstance("test:type=Pool");

    AgentOperationServiceTest() throws Exception {
    }

    @AfterEach
    void unregister() throws Exception {
        server.unregisterMBean(name);
    }

    @Test
    void runbookIncrementFromTheConfigReplyRunsAndItsStatusGoesOutOnTheNextRequest() throws Exception {
        Pool pool = new Pool();
        server.registerMBean(pool, name);
        AtomicReference<ConfigDataListener> registered = new AtomicReference<ConfigDataListener>();
        AgentOperationService service = started(registered);

        registered.get().loadConfiguration(reply(operation(7L, "increment", "3", "100")));
        assertEquals(8, pool.getSize());
        registered.get().loadConfiguration(reply(operation(8L, "increment", "3", "10")));
        assertEquals(8, pool.getSize());

        ConfigRequest2 next = request();
        registered.get().applyTimestamps(next);
        assertEquals(AppAgentOperationStatus.SUCCESSFUL, next.getOperationStatuses().get(7L));
        assertEquals(AppAgentOperationStatus.FAILED, next.getOperationStatuses().get(8L));

        service.hotDisable();
        registered.get().loadConfiguration(reply(operation(9L, "increment", "1", "100")));
        ConfigRequest2 later = request();
        registered.get().applyTimestamps(later);
        assertEquals(8, pool.getSize());
        assertNull(later.getOperationStatuses());
    }

    @Test
    void runbookOperationThatReturnsNothingIsReportedAsSuccessful() throws Exception {
        Pool pool = new Pool();
        server.registerMBean(pool, name);
        AtomicReference<ConfigDataListener> registered = new AtomicReference<ConfigDataListener>();
        started(registered);
        AppAgentOperation operation = new AppAgentOperation();
        operation.setId(10L);
        operation.setOperationName("invokeOperation");
        operation.setProperties(new NameValuePair[]{new NameValuePair("name", name.toString()),
                new NameValuePair("operation", "reset")});

        registered.get().loadConfiguration(reply(operation));

        ConfigRequest2 next = request();
        registered.get().applyTimestamps(next);
        assertEquals(0, pool.getSize());
        assertEquals(AppAgentOperationStatus.SUCCESSFUL, next.getOperationStatuses().get(10L));
    }

    private AgentOperationService started(AtomicReference<ConfigDataListener> registered) throws Exception {
        AgentOperationService service = new AgentOperationService();
        service.setServiceContext(serviceContext(registered));
        service.start();
        return service;
    }

    private AppAgentOperation operation(long id, String operationName, String delta, String limit) {
        AppAgentOperation operation = new AppAgentOperation();
        operation.setId(id);
        operation.setOperationName(operationName);
        operation.setProperties(new NameValuePair[]{new NameValuePair("name", name.toString()),
                new NameValuePair("attribute", "Size"), new NameValuePair("delta", delta), new NameValuePair("limit", limit)});
        return operation;
    }

    private static ConfigRequest2 request() {
        return new ExecRequestImpl(new LoggerAdapter(Logger.getLogger("test")), "localhost", 0, "machine");
    }

    private static ConfigRequest2 reply(AppAgentOperation operation) {
        ConfigRequest2 reply = request();
        AppAgentOperationInfo info = new AppAgentOperationInfo();
        info.addToNewOperation(operation);
        reply.setAppAgentOperationInfo(info);
        return reply;
    }

    private static ServiceContext serviceContext(final AtomicReference<ConfigDataListener> registered) {
        final IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(IConfigManager.class.getClassLoader(),
                new Class[]{IConfigManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("registerConfigDataChangeListener")) {
                        registered.set((ConfigDataListener) args[1]);
                    }
                    return null;
                });
        final IKernel kernel = (IKernel) Proxy.newProxyInstance(IKernel.class.getClassLoader(), new Class[]{IKernel.class},
                (proxy, method, args) -> method.getName().equals("getConfigManager") ? configManager : null);
        return (ServiceContext) Proxy.newProxyInstance(ServiceContext.class.getClassLoader(), new Class[]{ServiceContext.class},
                (proxy, method, args) -> method.getName().equals("getKernel") ? kernel : null);
    }
}
