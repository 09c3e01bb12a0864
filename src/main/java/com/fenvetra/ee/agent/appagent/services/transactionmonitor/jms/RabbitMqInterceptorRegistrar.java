package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NestedMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SingleClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMQDiscoveryNamer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqDiscoveryNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.javaspecific.SynchronizedValueHolder;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqInterceptorRegistrar {
    private static final Logger LOGGER;
    /**
     * Both holders start empty and are filled by initialize. Until then getConsumer and
     * getProducer return null.
     */
    private static final ValueHolder<RabbitMqDiscoveryNaming> consumerHolder;
    private static final ValueHolder<RabbitMQDiscoveryNamer> producerHolder;
    /**
     * Each registrar is created the first time its registration runs and is reused by every later
     * registerInterceptors call.
     */
    private static PojoInterceptorRegistrar consumerRegistry;
    private static PojoInterceptorRegistrar springRegistry;
    /**
     * Written only through the setters below. Volatile makes a value set on one thread visible to
     * readers on other threads.
     */
    private static volatile TransactionMatchPointConfig matchPointConfig;
    private static volatile ServiceEndpointRegistry serviceEndpoint;

    /**
     * The registration methods read entries by fixed index: 0 is the Spring class name and 1 and 7
     * are log suffixes, while the rest feed matchers. Reordering entries would silently change
     * what gets matched.
     */
    private static final String[] encodedStrings = {
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars("")),
        xorToString(xorToChars(""))
    };

    public static void setMatchPointConfig(TransactionMatchPointConfig config) {
        matchPointConfig = config;
    }

    public static void setServiceEndpoint(ServiceEndpointRegistry registry) {
        serviceEndpoint = registry;
    }

    /**
     * Each holder is checked and filled on its own, so a consumer that is already set does not
     * stop a missing producer being created. Repeated calls keep the first instances.
     */
    public static void initialize(MonitorConfig config, AgentContext agentContext) {
        if (consumerHolder.get() == null) {
            RabbitMqDiscoveryNaming consumer = new RabbitMqDiscoveryNaming(agentContext);
            consumerHolder.set(consumer);
        }
        if (producerHolder.get() == null) {
            RabbitMQDiscoveryNamer producer = new RabbitMQDiscoveryNamer(agentContext);
            producerHolder.set(producer);
        }
    }

    public static RabbitMqDiscoveryNaming getConsumer() {
        return consumerHolder.get();
    }

    public static RabbitMQDiscoveryNamer getProducer() {
        return producerHolder.get();
    }

    /**
     * The message-listener rules are registered before the Spring rules. Each method catches its
     * own engine exception, so the second still runs if the first fails.
     */
    public static void registerInterceptors(InstrumentationContext ctx) {
        registerMessageListener(ctx);
        registerCompletionListener(ctx);
    }

    private static void registerMessageListener(InstrumentationContext ctx) {
        try {
            if (null == consumerRegistry) {
                consumerRegistry = new PojoInterceptorRegistrar(LOGGER, ctx);
            }
            // Pending work on the registrar is applied before new rules are added.
            consumerRegistry.applyPending();
            // The interceptor class is bound by name before any binding refers to it.
            InterceptorClassRegistryBoot.bindClass(RabbitMqConsumerInterceptor.class.getName(), RabbitMqConsumerInterceptor.class);
            BaseMatcher matcher = MethodSignatureMatcherFactory.create(new MethodDescriptor(
                encodedStrings[13],
                encodedStrings[4],
                new String[]{
                    encodedStrings[6],
                    encodedStrings[12],
                    encodedStrings[11],
                    encodedStrings[10]
                }
            ));
            // The rule pairs a method matcher, built from encodedStrings[13] and encodedStrings[4]
            // with four parameter types, with the name in encodedStrings[9]. It is then given a
            // nested single-class matcher on encodedStrings[8].
            TransformRule rule = new ClassInterfaceMatch(encodedStrings[9], matcher);
            rule.setMatcher(new NestedMatcher(new SingleClassMatcher(encodedStrings[8])));
            InterceptorBinding binding = new InterceptorBinding(rule, RabbitMqConsumerInterceptor.class);
            // Bindings are prepared before being added, and syncRules runs only after all rules
            // for this registrar are in place.
            binding.prepare();
            consumerRegistry.addRule(binding);
            consumerRegistry.syncRules();
        } catch (BciEngineException2 ex) {
            // The error is logged under this class's simple name plus a suffix and is not
            // rethrown.
            ex.log(LOGGER, RabbitMqInterceptorRegistrar.class.getSimpleName() + encodedStrings[7]);
        }
    }

    private static void registerCompletionListener(InstrumentationContext ctx) {
        try {
            if (null == springRegistry) {
                springRegistry = new PojoInterceptorRegistrar(LOGGER, ctx);
            }
            springRegistry.applyPending();
            InterceptorClassRegistryBoot.bindClass(SpringAmqpConsumerInterceptor.class.getName(), SpringAmqpConsumerInterceptor.class);
            // Two method shapes share encodedStrings[5] and encodedStrings[4]: one takes only
            // encodedStrings[2], and the other adds encodedStrings[3]. Each becomes its own
            // binding, so either overload is intercepted.
            registerRule(MethodSignatureMatcherFactory.create(new MethodDescriptor(
                encodedStrings[5],
                encodedStrings[4],
                new String[]{
                    encodedStrings[2]
                }
            )));
            registerRule(MethodSignatureMatcherFactory.create(new MethodDescriptor(
                encodedStrings[5],
                encodedStrings[4],
                new String[]{
                    encodedStrings[2],
                    encodedStrings[3]
                }
            )));
            // A single sync covers both bindings added above.
            springRegistry.syncRules();
        } catch (BciEngineException2 ex) {
            ex.log(LOGGER, RabbitMqInterceptorRegistrar.class.getSimpleName() + encodedStrings[1]);
        }
    }

    /**
     * Relies on springRegistry already existing; it is only called from registerCompletionListener
     * after that registrar has been created.
     */
    private static void registerRule(BaseMatcher matcher) {
        ClassNameMatcher nameMatcher = new ClassNameMatcher(encodedStrings[0], matcher);
        InterceptorBinding binding = new InterceptorBinding(nameMatcher, SpringAmqpConsumerInterceptor.class);
        binding.prepare();
        springRegistry.addRule(binding);
    }

    static {
        // This block runs after the encodedStrings initializer because of textual order. The
        // logger and both holders are assigned here exactly once.
        LOGGER = Logger.getLogger(xorToString(xorToChars("")));
        consumerHolder = new SynchronizedValueHolder<>(null);
        producerHolder = new SynchronizedValueHolder<>(null);
    }

    /**
     * Only single-character strings get this extra XOR before xorToString decodes them; other
     * lengths are returned as is.
     */
    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 99);
        }
        return chars;
    }

    // Decodes in place with a repeating five-value XOR key.
    private static String xorToString(char[] chars) {
        int length = chars.length;
        char[] result = chars;
        // The key index repeats every five chars; for example index 13 gives 13 % 5 = 3 and uses
        // the fourth key.
        for (int i = 0; length > i; i++) {
            char[] current = result;
            int idx = i;
            char c = current[idx];
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 99;
                    break;
            }
            current[idx] = (char)(c ^ key);
        }
        return new String(result).intern();
    }
}
