package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.crashdetect.JVMProcessPersistenceFile;
import com.fenvetra.ee.agent.resolver.ResolverInfo;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CrashDetectionTest {

    @Test
    void aStartFindsThePreviousProcessAndRecordsItsOwnForTheNextStart(@TempDir File runtimeDir) {
        ResolverInfo before = AgentContext.getInstance().getResolverInfo();
        AgentContext.getInstance().setResolverInfo(new ResolverInfo("shop", "web", "node 1"));
        LoggerAdapter log = new LoggerAdapter(Logger.getLogger(CrashDetectionTest.class));
        try {
            CrashDetectorInitializer start = new CrashDetectorInitializer(new JavaAgent(), (IAgentKernel) stub(IAgentKernel.class, runtimeDir.getPath()));
            JVMProcessPersistenceFile.save(runtimeDir.getPath(), "shop", "web", "node 1", 12345L, 1L, "/", new CrashListener(start),
                    new java.util.HashMap<String, String>(), log);
            assertEquals(12345L, JVMProcessPersistenceFile.load(runtimeDir.getPath(), "node 1", log).getProcessId());
            start.run();

            JVMProcessPersistenceFile previous = JVMProcessPersistenceFile.load(runtimeDir.getPath(), "node 1", log);
            assertEquals(ProcessHandle.current().pid(), previous.getProcessId());
            assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), previous.getStartTime());
            assertEquals("shop/web/node 1", previous.getApplicationName() + "/" + previous.getTierName() + "/" + previous.getNodeName());
            assertEquals(System.getProperty("user.dir"), previous.getWorkingDir());
            assertEquals(System.getProperty("java.version"), previous.getConfigProperties().get("java.version"));
        } finally {
            AgentContext.getInstance().setResolverInfo(before);
        }
    }

    private static Object stub(Class<?> type, final String runtimeDir) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("getAgentRuntimeDir")) {
                return runtimeDir;
            }
            return method.getReturnType().isInterface() ? stub(method.getReturnType(), runtimeDir) : null;
        });
    }
}
