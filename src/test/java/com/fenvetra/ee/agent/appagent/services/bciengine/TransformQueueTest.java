package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransformQueueTest {

    @Test
    void failedTransformKeepsTheRestAndLetsTheQueueDrainAgain() {
        final List<String> transformed = new ArrayList<String>();
        final ClassFileTransformer transformer = new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class<?> cls,
                                    ProtectionDomain domain, byte[] bytes) {
                if (className.equals("java/lang/String")) {
                    throw new IllegalStateException("broken");
                }
                transformed.add(className);
                return null;
            }
        };
        BciEngineService service = (BciEngineService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BciEngineService.class},
                (proxy, method, args) -> method.getName().equals("getTransformer") ? transformer : null);
        final List<Runnable> scheduled = new ArrayList<Runnable>();
        Scheduler scheduler = (Scheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Scheduler.class}, (proxy, method, args) -> {
                    scheduled.add((Runnable) args[0]);
                    return Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {ScheduledTask.class}, (p, m, a) -> null);
                });
        ClassLoader loader = getClass().getClassLoader();
        TransformQueue queue = new TransformQueue(service, scheduler);

        queue.enqueue(new ClassContext(loader, "java/lang/String"), new byte[0]);
        queue.enqueue(new ClassContext(loader, "java/lang/Integer"), new byte[0]);
        assertEquals(1, scheduled.size());
        queue.run();
        assertEquals(1, transformed.size());

        queue.enqueue(new ClassContext(loader, "java/lang/Long"), new byte[0]);
        assertEquals(2, scheduled.size());
    }
}
