/*
 * Turns memory-structure configurations into bytecode interception rules and a list of static
 * fields, and records each configuration in MonitorRegistry under the MEMORY_STRUCTURE type. When
 * setConfigurations gets isAll, it only registers every entry and prunes registry entries missing
 * from the batch, returning there when MemoryObjectMonitor.debugFlag is zero. Otherwise
 * applyConfigurations resets the PojoInterceptorRegistrar, adds one ClassMatchRule2 per enabled
 * method or constructor entry, applies the rules, hands the joined static-field names to the
 * DataUploader, prunes the registry and refreshes the class tracker. The DataUploader is built
 * with a MemoryObjectListener bound to this monitor, and start and stop only drive that uploader.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.util.DataUploader;
import com.fenvetra.ee.controller.api.dto.ClassFieldDefinition;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MemoryMonitor {
    /**
     * Assigned at the end of the static initializer, from a name built there.
     */
    private static final Logger logger;
    /**
     * Holds the interception rules; applyConfigurations and refresh both call reset and then apply
     * on it.
     */
    PojoInterceptorRegistrar bciEngine;
    /**
     * Receives the static-field list from applyConfigurations and is started and stopped through
     * this monitor.
     */
    DataUploader cacheMonitor;

    /**
     * Registers both interceptor classes in InterceptorClassRegistryBoot, each under its own class
     * name.
     */
    public MemoryMonitor(Logger log, InstrumentationContext instrCtx, Scheduler scheduler) {
        super();
        bciEngine = new PojoInterceptorRegistrar(log, instrCtx);
        // The null second argument selects MemoryObjectListener's package constructor, which
        // ignores it and delegates to the private one.
        cacheMonitor = new DataUploader(instrCtx, scheduler, new MemoryObjectListener(this, null));
        InterceptorClassRegistryBoot.bindClass(MemoryConstructorInterceptor.class.getName(),
                MemoryConstructorInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(MethodInterceptor.class.getName(), MethodInterceptor.class);
    }

    /**
     * With isAll, entries are only registered, with no rule building; without isAll, or when the
     * debug flag is nonzero, the full rebuild in applyConfigurations runs.
     */
    public void setConfigurations(CustomCacheConfiguration[] configs, boolean isAll) {
        int debugLevel = MemoryObjectMonitor.debugFlag;
        if (isAll) {
            // Collects the ids in this batch so removeUnlistedEntries can drop registry entries
            // that are absent from it; duplicate ids collapse into one entry.
            Set<Long> list = new HashSet<>(configs.length);
            for (int i = 0; i < configs.length; ++i) {
                CustomCacheConfiguration conf = configs[i];
                long id = conf.getId();
                list.add(id);
                POJOObjectConfiguration cacheObject = conf.getCacheObject();
                if (cacheObject.isMethod() || cacheObject.isConstructor()) {
                    // The enabled flag is passed for both boolean arguments. With the debug flag
                    // at zero, a method or constructor entry goes no further.
                    MonitorRegistry.register(new ObjectMonitorConfig(id, conf.isEnabled(), conf.isEnabled(),
                            ConfigurationInfo.Type.MEMORY_STRUCTURE, conf));
                    if (debugLevel == 0) continue;
                }
                if (cacheObject.isStaticField()) {
                    ClassFieldDefinition cfd = cacheObject.getClassField();
                    // Static fields are registered under their class and field name, which is the
                    // key MemoryObjectListener later uses in findIdByQualifiedName.
                    MonitorRegistry.registerQualified(
                            new ObjectMonitorConfig(id, conf.isEnabled(), conf.isEnabled(),
                                    ConfigurationInfo.Type.MEMORY_STRUCTURE, conf), cfd.getClassName(),
                            cfd.getStaticFieldName());
                }
                if (debugLevel != 0) break;
            }
            MonitorRegistry.removeUnlistedEntries(list, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            if (debugLevel == 0) return;
        }
        this.applyConfigurations(configs);
    }

    /**
     * The whole rebuild sits in one try block. If a BciEngineException2 escapes any step, the
     * steps after it are skipped and the error is logged with this class's simple name.
     */
    private void applyConfigurations(CustomCacheConfiguration[] configs) {
        int debugLevel = MemoryObjectMonitor.debugFlag;
        Set<Long> list = new HashSet<>(configs.length);
        try {
            // Resets first, so the rules added below are built from this batch alone. Disabled
            // entries get no rule but are still registered.
            this.bciEngine.reset();
            StringBuilder sb = new StringBuilder();
            String delimit = "";
            for (int i = 0; i < configs.length; ++i) {
                CustomCacheConfiguration conf = configs[i];
                long id = conf.getId();
                list.add(id);
                POJOObjectConfiguration cacheObject = conf.getCacheObject();
                if (cacheObject.isMethod() || cacheObject.isConstructor()) {
                    if (conf.isEnabled()) {
                        Class interceptor;
                        // Methods get MethodInterceptor. Constructors get
                        // MemoryConstructorInterceptor, except when the debug flag is nonzero,
                        // when they also get MethodInterceptor.
                        if (!cacheObject.isMethod()) {
                            interceptor = MemoryConstructorInterceptor.class;
                            if (debugLevel != 0) {
                                interceptor = MethodInterceptor.class;
                            }
                        } else {
                            interceptor = MethodInterceptor.class;
                        }
                        POJOMethodDefinition pojo = cacheObject.getPojoMethod();
                        ClassMatchRule2 detail =
                                new ClassMatchRule2(pojo.getMatchType(), pojo.getClassName(), pojo.getMethodName(),
                                        pojo.getMethodParameterTypes(), interceptor);
                        // Attaches the identifying name, configuration id and full configuration
                        // to the rule, so the interception side can tie its data back to this
                        // entry.
                        detail.setConfigProvider(new CacheConfigProvider(cacheObject.getIdentifyingName(), strings[2],
                                conf.getId(), conf));
                        this.bciEngine.addRule(detail);
                    }
                    // Registered whether or not the entry is enabled, so a disabled entry stays in
                    // the registry with its flag false.
                    MonitorRegistry.register(new ObjectMonitorConfig(id, conf.isEnabled(), conf.isEnabled(),
                            ConfigurationInfo.Type.MEMORY_STRUCTURE, conf));
                    if (debugLevel == 0) continue;
                }
                if (cacheObject.isStaticField()) {
                    ClassFieldDefinition cfd = cacheObject.getClassField();
                    if (conf.isEnabled()) {
                        // delimit starts empty and becomes strings[1] after the first enabled
                        // field, so the separator falls only between entries. For example, fields
                        // A.x and B.y give "A#x", the separator, then "B#y".
                        sb.append(delimit);
                        sb.append(cfd.getClassName()).append('#').append(cfd.getStaticFieldName());
                        delimit = strings[1];
                    }
                    MonitorRegistry.registerQualified(
                            new ObjectMonitorConfig(id, conf.isEnabled(), conf.isEnabled(),
                                    ConfigurationInfo.Type.MEMORY_STRUCTURE, conf), cfd.getClassName(),
                            cfd.getStaticFieldName());
                }
                if (debugLevel != 0) break;
            }
            // Rules take effect only here, after every entry has been added.
            this.bciEngine.apply();
            // Passed even when no static field is enabled.
            this.cacheMonitor.setStaticFields(sb.toString());
            MonitorRegistry.removeUnlistedEntries(list, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            // Refreshes the class tracker after the registry has changed.
            ObjectMonitorService2.getObjectMonitor().getCacheManager().getClassTracker().refresh();
        }
        catch (BciEngineException2 e) {
            e.log(logger, this.getClass().getSimpleName() + strings[0]);
        }
    }

    /**
     * Runs reset and then apply on the registrar without adding rules. A BciEngineException2 is
     * logged, not rethrown.
     */
    public void refresh() {
        try {
            this.bciEngine.reset();
            this.bciEngine.apply();
        }
        catch (BciEngineException2 e) {
            e.log(logger, this.getClass().getSimpleName() + strings[3]);
        }
    }

    public void start() {
        cacheMonitor.start();
    }

    public void stop() {
        cacheMonitor.stop();
    }

    /**
     * Package-level accessor, used by MemoryObjectListener to log its warning.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * Index 0 and index 3 are appended to log context, index 1 separates static-field entries, and
     * index 2 goes to CacheConfigProvider.
     */
    private static final String[] strings;

    static {
        // Each entry, and the logger name, comes from a char array in which every char is XORed
        // with one of five values picked by index % 5 (index 7 uses 7 % 5 = 2, so 120). The result
        // is then interned. A one-char array gets an extra XOR with 0x29 first.
        String[] stringArray = new String[4];
        String s = "";
        char[] cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x29;
        }
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c2 = c;
            char c3 = (char)(switch (i % 5) {
                case 0 -> 94;
                case 1 -> 90;
                case 2 -> 120;
                case 3 -> 34;
                default -> 41;
            });
            cArray[i] = (char)(c2 ^ c3);
        }
        stringArray[0] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x29;
        }
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c4 = c;
            char c5 = (char)(switch (i % 5) {
                case 0 -> 94;
                case 1 -> 90;
                case 2 -> 120;
                case 3 -> 34;
                default -> 41;
            });
            cArray[i] = (char)(c4 ^ c5);
        }
        stringArray[1] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x29;
        }
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c6 = c;
            char c7 = (char)(switch (i % 5) {
                case 0 -> 94;
                case 1 -> 90;
                case 2 -> 120;
                case 3 -> 34;
                default -> 41;
            });
            cArray[i] = (char)(c6 ^ c7);
        }
        stringArray[2] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x29;
        }
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c8 = c;
            char c9 = (char)(switch (i % 5) {
                case 0 -> 94;
                case 1 -> 90;
                case 2 -> 120;
                case 3 -> 34;
                default -> 41;
            });
            cArray[i] = (char)(c8 ^ c9);
        }
        stringArray[3] = new String(cArray).intern();
        // logger name
        s = "";
        cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] ^= 0x29;
        }
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c10 = c;
            char c11 = (char)(switch (i % 5) {
                case 0 -> 94;
                case 1 -> 90;
                case 2 -> 120;
                case 3 -> 34;
                default -> 41;
            });
            cArray[i] = (char)(c10 ^ c11);
        }
        strings = stringArray;
        logger = Logger.getLogger(new String(cArray).intern());
    }
}
