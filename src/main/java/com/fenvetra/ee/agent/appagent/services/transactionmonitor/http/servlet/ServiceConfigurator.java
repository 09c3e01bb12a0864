package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceConfigurator implements ServicePropertyListener
{
    private static final Logger logger;
    public static final String defaultMode;
    public static final String servletTypeName;
    public static final String interceptorName;
    public static final String servletClassName;
    private InstrumentationContext engine;
    private ConfigData configStore;
    private static final String[] strings;
    
    static {
        interceptorName = decode("");
        servletTypeName = decode("");
        servletClassName = decode("");
        defaultMode = decode("");
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
        logger = Logger.getLogger(decode("")); 
    }
    
    public ServiceConfigurator() {
        InterceptorClassRegistryBoot.bindClass(ServletTransactionInterceptor.class.getName(), ServletTransactionInterceptor.class);
    }
    
    public void registerInterceptors() {
        ServiceConfigurator.logger.info(ServiceConfigurator.strings[2]);
        final MethodDescriptor method = new MethodDescriptor(ServiceConfigurator.servletClassName, new String[] { ServiceConfigurator.servletTypeName });
        final PojoInterceptorRegistrar dynamicInstr = new PojoInterceptorRegistrar(ServiceConfigurator.logger, this.engine);
        dynamicInstr.init();
        final MethodMatcher matcher = new MethodMatcher(ServiceConfigurator.interceptorName, method);
        dynamicInstr.addBinding(new InterceptorBinding(matcher, ServletTransactionInterceptor.class));
        final ClassInterfaceMatch interfaceMatcher = new ClassInterfaceMatch(ServiceConfigurator.interceptorName, method);
        dynamicInstr.addBinding(new InterceptorBinding(interfaceMatcher, ServletTransactionInterceptor.class));
        try {
            dynamicInstr.commit();
        }
        catch (BciEngineException2 ex) {
            ex.log(ServiceConfigurator.logger, ServiceConfigurator.strings[3]);
        }
    }
    
    public void initialize(final ConfigData agentConfig, final IConfigManager cfgManager) {
        this.configStore = agentConfig;
        final String[] properties = { ServiceConfigurator.strings[1] };
        cfgManager.registerConfigPropertyChangeListener(ServiceConfigurator.strings[0], properties, this);
        this.setMode(ServiceConfigurator.defaultMode);
    }
    
    public void setEngine(final InstrumentationContext engine) {
        this.engine = engine;
    }
    
    @Override
    public void servicePropertyChanged(final String serviceName, final String service, final String value) {
        if (service.equals(ServiceConfigurator.strings[1])) {
            String mode;
            if (StringUtils.isNotEmpty(value)) {
                mode = value;
                if (PatternMatcher.skipFlag != 0) {
                    mode = ServiceConfigurator.defaultMode;
                }
            }
            else {
                mode = ServiceConfigurator.defaultMode;
            }
            this.setMode(mode);
        }
    }
    
    private void setMode(final String val) {
        ServiceConfigurator.logger.info(String.valueOf(ServiceConfigurator.strings[4]) + val);
        this.configStore.getProperties().put(ServiceConfigurator.strings[1], val);
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final String arg) {
        final char[] array = arg.toCharArray();
        if (array.length == 1) {
            array[0] ^= '\u0005';
        }
        for (int index = 0; index < array.length; ++index) {
            switch (index % 5) {
                case 0: {
                    array[index] ^= (char)9;
                    continue;
                }
                case 1: {
                    array[index] ^= (char)51;
                    continue;
                }
                case 2: {
                    array[index] ^= (char)112;
                    continue;
                }
                case 3: {
                    array[index] ^= (char)10;
                    continue;
                }
                default: {
                    array[index] ^= (char)5;
                    continue;
                }
            }
        }
        return new String(array).intern();
    }
}
