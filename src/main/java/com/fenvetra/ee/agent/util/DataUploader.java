package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Periodically reads the configured static fields ("class.field", comma separated) and hands their values to a
 * listener.
 */
public class DataUploader implements JavaSpecificHook {
    static final long SCAN_INTERVAL_SECONDS = 60L;

    private static final Logger logger = Logger.getLogger(DataUploader.class.getName());

    private final InstrumentationContext instrumentationContext;
    private final Scheduler scheduler;
    private final ServiceListener listener;
    private volatile List<String[]> fields = Collections.emptyList();
    private ScheduledTask task;

    public DataUploader(InstrumentationContext instrumentationContext, Scheduler scheduler, ServiceListener listener) {
        this.instrumentationContext = instrumentationContext;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    public void configure(String fieldList) {
        List<String[]> parsed = new ArrayList<String[]>();
        if (fieldList != null) {
            for (String entry : fieldList.split(",")) {
                String trimmed = entry.trim();
                int dot = trimmed.lastIndexOf('.');
                if (dot > 0 && dot < trimmed.length() - 1) {
                    parsed.add(new String[]{trimmed.substring(0, dot), trimmed.substring(dot + 1)});
                }
            }
        }
        fields = parsed;
    }

    public void setStaticFields(String fieldList) {
        configure(fieldList);
    }

    public synchronized void start() {
        if (task == null && scheduler != null) {
            task = scheduler.scheduleWithFixedDelay(this, SCAN_INTERVAL_SECONDS, SCAN_INTERVAL_SECONDS,
                    AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    public void run() {
        for (String[] field : fields) {
            try {
                Object value = readStatic(field[0], field[1]);
                if (value != null) {
                    listener.trackField(value, field[0], field[1]);
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(field[0] + "." + field[1], e);
                }
            }
        }
    }

    private static Object readStatic(String className, String fieldName) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> cls = Class.forName(className, false, loader != null ? loader : ClassLoader.getSystemClassLoader());
        Field f = cls.getDeclaredField(fieldName);
        if (!Modifier.isStatic(f.getModifiers())) {
            return null;
        }
        f.setAccessible(true);
        return f.get(null);
    }
}
