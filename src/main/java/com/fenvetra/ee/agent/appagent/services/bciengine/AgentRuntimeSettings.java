package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.util.AgentLogFile;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The fallback of the class transformer: a class that couldn't be transformed while it was loaded is
 * retransformed through the JVM once it is loaded.
 */
public class AgentRuntimeSettings {

    private static final Logger logger = Logger.getLogger(AgentRuntimeSettings.class);

    private final Instrumentation instrumentation;
    private final ClassFileTransformer transformer;
    private final AgentLogFile logFile;
    private final InstrumentationContext service;
    private final ExecutorService retries = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, AgentRuntimeSettings.class.getSimpleName());
            thread.setDaemon(true);
            return thread;
        }
    });

    public AgentRuntimeSettings(Instrumentation instrumentation, ClassFileTransformer transformer, AgentLogFile logFile,
                                InstrumentationContext service) {
        this.instrumentation = instrumentation;
        this.transformer = transformer;
        this.logFile = logFile;
        this.service = service;
    }

    /**
     * Retransforms the loaded class of the given name and class loader; returns whether it was retransformed.
     */
    public boolean retransform(String className, byte[] classBytes, ClassLoader loader) {
        if (instrumentation == null || !instrumentation.isRetransformClassesSupported()) {
            return false;
        }
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            if (clazz.getName().equals(className) && clazz.getClassLoader() == loader) {
                if (!instrumentation.isModifiableClass(clazz)) {
                    return false;
                }
                try {
                    instrumentation.retransformClasses(clazz);
                    return true;
                } catch (UnmodifiableClassException e) {
                    return false;
                } catch (RuntimeException e) {
                    logger.warn(className + ": " + e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Retransforms the class later, once it is loaded.
     */
    public void logTransform(final String className, final byte[] classBytes, final ClassLoader loader) {
        retries.execute(new Runnable() {
            public void run() {
                if (!retransform(className, classBytes, loader) && logFile != null) {
                    logFile.logError(className + " was not retransformed by " + transformer.getClass().getName()
                            + " for " + service.getClass().getSimpleName());
                }
            }
        });
    }
}
