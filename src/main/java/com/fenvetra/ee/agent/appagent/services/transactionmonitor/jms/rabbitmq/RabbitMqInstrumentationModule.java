/*
 * Registers the RabbitMQ interceptors with the bytecode engine and pushes backend configuration
 * into RabbitMQExitCall. initialize must run first: it creates the PojoInterceptorRegistrar that
 * registerInterceptors uses. In one begin/commit batch, the registrar binds
 * RabbitMqExitPointInterceptor to a six-parameter method signature and
 * RabbitMqClientCorrelationInterceptor to a one-parameter signature. applyConfig binds identity
 * options onto backend definitions and hands them to the shared exit call, counting applies in a
 * static field of RabbitMQExitCall. Class, method and module names come from the keys table built
 * by decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsInstrumentationModule;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class RabbitMqInstrumentationModule extends AbstractConfigHandler implements JmsInstrumentationModule {

    /**
     * Runs decode before keys is initialised, which works because decode does not read keys.
     */
    private static Logger LOG = Logger.getLogger(decode(charsOf("")));

    /**
     * Null until initialize runs; registerInterceptors dereferences it.
     */
    private PojoInterceptorRegistrar registrar;

    @Override
    protected String getModuleName() {
        return keys[0];
    }

    @Override
    public void initialize(InstrumentationContext instContext, SnapshotContext snapshotContext) {
        // The registrar gets this class's logger, so registration messages go to the same
        // category.
        registrar = new PojoInterceptorRegistrar(LOG, instContext, false);

        registerInterceptors();
    }

    @Override
    public void applyConfig(ConfigSnapshot configSnapshot,
            boolean logPresentationConfigUpdate) {
        // Read from RabbitMQExitCall's static counter, so the count spans every instance of this
        // module.
        int applyCount = RabbitMQExitCall.applyCount;
        
        List<BackendDefinition> configuredBackends = new ArrayList<BackendDefinition>(configSnapshot.getBackendDefinitions().size());
        
        for (BackendDefinition b : configSnapshot.getBackendDefinitions()) {
            // Binding mutates each BackendDefinition from the snapshot before it is added to the
            // list.
            b.bindIdentityOptions(BackendDiscoveryDefaults.rabbitMqAltIdentityOptions, BackendDefinition.pProps);
            configuredBackends.add(b);
            // With a counter of 0, every definition is bound and kept. Once the counter is above
            // 0, the loop stops after the first definition.
            if (applyCount != 0) {
                break;
            }
        }
        
        // The exit call gets the list built above, the logging flag and
        // BackendDefinition.getPBackend().
        RabbitMQExitCall.getInstance().configure(configuredBackends, logPresentationConfigUpdate, BackendDefinition.getPBackend());
        // The counter advances only when AFastMethodInterceptor.countApplies is set; otherwise it
        // stays 0 and every later apply takes all definitions.
        if (AFastMethodInterceptor.countApplies) {
            applyCount++;
            RabbitMQExitCall.applyCount = applyCount;
        }
    }
    
    private void registerInterceptors() {
        try {
            // Opens the batch that commit closes. Bindings added before an exception are followed
            // by no commit call.
            registrar.begin();
            
            // The interceptor instance is bound to the fast registry before its class-based
            // binding is added.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqExitPointInterceptor());

            // Matches class keys[11], method keys[9], with six parameter types in this exact
            // order: keys[10] twice, keys[2] twice, then keys[5] and keys[4].
            BaseMatcher matcherRabbitExit = MethodSignatureMatcherFactory.forMethod(
                    new MethodDescriptor(keys[11], keys[9], new String[] {keys[10], keys[10], keys[2],
                        keys[2], keys[5], keys[4]
                    }));
            MethodMatcher methodMatcherRabbitExit = new MethodMatcher(keys[7], matcherRabbitExit);
            InterceptorBinding interceptorBindingRabbitExit = new InterceptorBinding(methodMatcherRabbitExit, RabbitMqExitPointInterceptor.class);
            // Each binding is activated before it is handed to the registrar.
            interceptorBindingRabbitExit.activate();
            registrar.add(interceptorBindingRabbitExit);
            
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RabbitMqClientCorrelationInterceptor());
            // Same method name keys[9], but on class keys[1] and with a single parameter of type
            // keys[6].
            BaseMatcher clOperationSignatureMatcher = MethodSignatureMatcherFactory.forMethod(
                    new MethodDescriptor(keys[1], keys[9], new String[] {
                        keys[6]
                    }));
            MethodMatcher clOperationMethodMatcher = new MethodMatcher(keys[3], clOperationSignatureMatcher);
            InterceptorBinding interceptorBindingCLExit = new InterceptorBinding(clOperationMethodMatcher, RabbitMqClientCorrelationInterceptor.class);
            interceptorBindingCLExit.activate();
            registrar.add(interceptorBindingCLExit);
            
            // Reached only if every step above succeeded.
            registrar.commit();

        } catch (BciEngineException2 e) {
            // The log message is the class's simple name followed by keys[8].
            e.log(LOG, getClass().getSimpleName() + keys[8]);
        }
    }

    /**
     * Copies the string to a new array; a one-character array gets an extra XOR with a fixed mask.
     */
    private static char[] charsOf(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 0x20);
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5. For example, index 11 gives 11 % 5
     * = 1 and uses the second key. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Twelve entries read by position above (0 to 11); reordering them changes which names the
     * matchers and log messages use.
     */
    private final static String[] keys = new String[] { decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")), };

}
