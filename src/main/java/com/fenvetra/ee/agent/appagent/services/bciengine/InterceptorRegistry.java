/*
 * A process-wide registry that tracks whether inline interception is enabled and caches
 * interceptor instances by class name. The single instance is built lazily. Its constructor looks
 * up the instrumentation context from the lifecycle manager, registers for changes of one service
 * property and applies that property's current value. recordClass collects seen class names, while
 * getInterceptor loads and caches interceptors and marks failed loads with a no-op sentinel. When
 * the enabled state changes while the context is running, the collected names go to a
 * ClassNameRefreshTask on the agent scheduler for reinstrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.DiagnosticLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InterceptorRegistry
        implements ServicePropertyListener {
    /**
     * Sentinel stored in interceptorCache for class names that failed to load, so the load is not
     * retried; getInterceptor never returns it and gives null instead.
     */
    private static final IInlineInterceptor noOpInterceptor;
    private static final Logger logger;
    final DiagnosticLogger diagLog;
    /**
     * Looked up once in the constructor under service name strings[2]. Its context supplies the
     * diagnostic logger, and its isRunning decides whether an enable change flushes pending
     * classes.
     */
    final com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext lifecycleService;
    private static InterceptorRegistry instance;
    /**
     * Dot-separated names recorded since the last flush, guarded by this instance's monitor
     * through the synchronized recordClass and flushPending.
     */
    private final Set<String> pendingClasses;
    private final Map<String, IInlineInterceptor> interceptorCache;
    /**
     * Starts false and changes only through setEnabled; isEnabled reads it without locking.
     */
    private boolean enabled = false;
    public static boolean toggle;
    private static final String[] strings = {xorToString(xorChars("")),
            xorToString(xorChars("")), xorToString(xorChars("")),
            xorToString(xorChars(""))};

    static {
        noOpInterceptor = new NoOpInlineInterceptor();
        logger = Logger.getLogger(xorToString(xorChars("")));
    }

    /**
     * Checks without a lock first and enters the synchronized createInstance only when no instance
     * exists; createInstance checks again, so two racing first callers still share one registry.
     */
    public static InterceptorRegistry getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized InterceptorRegistry createInstance() {
        if (instance == null) {
            instance = new InterceptorRegistry();
        }
        return instance;
    }

    /**
     * The lifecycle service must be fetched first, because the diagnostic logger comes from its
     * context.
     */
    private InterceptorRegistry() {
        this.lifecycleService = getLifecycleService();
        this.pendingClasses = new HashSet();
        this.interceptorCache = new HashMap();

        this.diagLog = ((AgentContext) this.lifecycleService.getContext()).getDiagnosticLogger();

        JavaAgent.getAgent()
                .getServiceManager().getConfigManager().registerConfigPropertyChangeListener(
                strings[2], strings[1], this);

        // A missing or empty property leaves enabled false; otherwise the value goes through the
        // same path a live property change takes.
        String enabledStr = getServiceProperty(strings[1]);
        if (!StringUtil.isEmpty(enabledStr)) {
            servicePropertyChanged(strings[2], strings[1], enabledStr);
        }

        this.diagLog.log(strings[0]
                + Boolean.toString(this.enabled));
    }

    /**
     * Walks service config, config data and property map for service strings[2], returning null as
     * soon as any of them is missing.
     */
    private static final String getServiceProperty(String key) {
        String value = null;
        ServiceConfig svcCfg = JavaAgent.getAgent().getServiceManager()
                .getConfigManager().getServiceConfig(strings[2]);
        if (svcCfg != null) {
            ConfigData cfgData = svcCfg.getConfigData();
            if (cfgData != null) {
                Map props = cfgData.getProperties();
                if (props != null) {
                    value = (String) props.get(key);
                }
            }
        }
        return value;
    }

    /**
     * Changes for any other service or property name are ignored; the current enabled state is
     * passed to StringUtil.toBoolean as the default.
     */
    public void servicePropertyChanged(String serviceName, String configName, String value) {
        if ((strings[2].equals(serviceName))
                && (strings[1].equals(configName))) {
            setEnabled(StringUtil.toBoolean(value, this.enabled));
        }
    }

    /**
     * Only a real change logs and flushes, so repeating the same value does nothing. The flush
     * happens only while the lifecycle service runs; otherwise names stay pending until a later
     * change.
     */
    private synchronized void setEnabled(boolean enable) {
        if (enable != this.enabled) {
            this.enabled = enable;
            this.diagLog.log(strings[3]
                    + Boolean.toString(this.enabled));

            if (this.lifecycleService.isRunning()) {
                flushPending();
            }
        }
    }

    /**
     * Copies and clears the set under the lock, then schedules the refresh with zero delay, so
     * reinstrumentation runs on the scheduler rather than on the caller's thread. An empty set
     * schedules nothing.
     */
    private synchronized void flushPending() {
        String[] classesToFlush = this.pendingClasses.toArray(
                new String[this.pendingClasses.size()]);
        this.pendingClasses.clear();
        if (classesToFlush.length > 0) {
            AgentConfiguration.getScheduler().schedule(new ClassNameRefreshTask(this, classesToFlush), 0L,
                    AgentTimeUnit.MILLISECONDS);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Records the class for a later refresh whatever the enabled state, converting internal slash
     * form, for example java/util/Map to java.util.Map, and returns the enabled state read on
     * entry.
     */
    public synchronized boolean recordClass(String className, String superName, String interfaceName, int parseOptions) {
        boolean prevToggle = toggle;
        className = className.replace('/', '.');
        this.pendingClasses.add(className);

        boolean entryEnabled = this.enabled;
        if (AFastMethodInterceptor.flag) {
            toggle = !prevToggle;
        }
        return entryEnabled;
    }

    private InstrumentationContext getLifecycleService() {
        return (InstrumentationContext) JavaAgent.getAgent().getServiceManager().getLifeCycleManager()
                .getServices().get(strings[2]);
    }

    /**
     * Returns a cached interceptor, or loads classToLoad through the given class loader and
     * creates it with its no-arg constructor. The cache is keyed only by class name, so a later
     * call with another loader gets the instance from the first load.
     */
    public synchronized IInlineInterceptor getInterceptor(String classToLoad, ClassLoader classloader) {
        boolean prevToggle = toggle;
        IInlineInterceptor interceptor = interceptorCache.get(classToLoad);
        if (interceptor != null) {
            if (interceptor == noOpInterceptor) {
                interceptor = null;
            }
        } else {
            try {
                Class interceptorImplClass = classloader.loadClass(classToLoad);
                interceptor = (IInlineInterceptor) interceptorImplClass.newInstance();
                interceptorCache.put(classToLoad, interceptor);
            } catch (Throwable th) {
                // Any Throwable, including linkage errors or a failed cast, is logged and
                // remembered as the no-op sentinel, so later calls for this name return null
                // without retrying.
                this.diagLog.logError(th);
                interceptorCache.put(classToLoad, noOpInterceptor);
                if (prevToggle) {
                    AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
                }
                // this will break out of this block, therefore returning interceptor == null;
            }
        }
        return interceptor;
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * A one-char string has its char XORed with a tab before decoding; any other length passes
     * through unchanged.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\t';
        }
        return chars;
    }

    // decodes an obfuscated string constant
    private static String xorToString(char[] chars) {
        char[] ac;
        // Each char is XORed in place with one of five keys picked by index modulo 5, then the
        // string is interned.
        int j = (ac = chars).length;
        for (int i = 0; i < j; i++) {
            char c = ac[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 36;
                    break;
                case 1:
                    n = 48;
                    break;
                case 2:
                    n = 120;
                    break;
                case 3:
                    n = 27;
                    break;
                default:
                    n = 9;
                    break;
            }
            ac[i] = ((char) (c ^ n));
        }
        return new String(ac).intern();
    }
}
