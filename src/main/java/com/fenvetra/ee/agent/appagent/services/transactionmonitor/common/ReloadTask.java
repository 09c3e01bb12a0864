package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies the custom activity rules that changed after start-up to the
 * classes already loaded, by retransforming them.
 */
class ReloadTask implements Runnable {
    private static final Logger LOG = Logger.getLogger(ReloadTask.class.getName());

    private final ActivityConfigLoader loader;

    ReloadTask(ActivityConfigLoader loader) {
        this.loader = loader;
    }

    public void run() {
        InstrumentationContext engine = ActivityConfigLoader.getEngine(this.loader);
        Instrumentation instrumentation = AgentKernel.getInstance() != null
                ? AgentKernel.getInstance().getInstrumentation() : null;
        if (engine == null || instrumentation == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (instrumentation.isModifiableClass(loaded) && !loaded.isArray()) {
                names.add(loaded.getName());
            }
        }
        try {
            engine.retransform(names.toArray(new String[names.size()]));
        } catch (BciEngineException2 e) {
            e.log(LOG, getClass().getSimpleName());
        }
    }
}
