/*
 * Sets up JMS monitoring in the bytecode instrumentation engine. initialize keeps the
 * configuration properties and registers for property changes. start then adds a fixed set of
 * interceptor bindings for JMS message handlers and hook methods, adds configured rules through a
 * PojoInterceptorRegistrar, and subscribes to listener callbacks. Later, consume adds bindings for
 * reported class names and reinstruments those classes, and servicePropertyChanged can apply the
 * rule list again. initialize must run before start, and start before consume, because they read
 * the config and engine fields that the earlier calls set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transaction monitor that registers the JMS interceptors and rules.
 */

public class JmsTransactionMonitorService extends AbstractTransactionMonitor implements JmsInstrumentationModule,
                                                                                        ServicePropertyListener, 
                                                                                        TransactionListener2
{
    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Live property map from ConfigData. servicePropertyChanged writes into it, and registerRules
     * reads the rule list from it.
     */
    private Map<String, String> config;


    /**
     * The three method names are public constants. The descriptor builders below pair them with
     * parameter type lists to form method specs.
     */
    public static final String primaryHookName = decodeString(decodeChars(""));
    public static final String secondaryHookName = decodeString(decodeChars(""));
    public static final String messageHandlerName = decodeString(decodeChars(""));

    // State
    private InstrumentationContext bciEngine;
    /**
     * Created in start and reused by every registerRules call, so rules committed later go through
     * the same registrar.
     */
    private PojoInterceptorRegistrar ruleSession;
    private final JmsAgentConfig agentConfig;

    public JmsTransactionMonitorService(JmsAgentConfig agentConfig)
    {
        this.agentConfig = agentConfig;
    }

    /**
     * Must precede start. registerRules dereferences this.config and would throw
     * NullPointerException if it were still null.
     */
    @Override
    public void initialize(ConfigData eejec, IConfigManager configManager)
    {
        this.config = eejec.getProperties();

        // listen to property changes
        configManager.registerConfigPropertyChangeListener(decodeString(decodeChars("")), decodeString(decodeChars("")), this);
    }

    @Override
    public void configureMatchPoint(InstrumentationContext bciEngine, SnapshotContext snapshot, TransactionMatchPointConfig txnMatchPointConfig, ServiceEndpointRegistry serviceEndpoints)
    {
    }

    public void reset()
    {
    }

    /**
     * @param bciEngine Context for the agent access to the Bytecode Instrumentation Engine facilities
     * @param snapshot Context for the agent to access a snapshot
     */
    public void start(InstrumentationContext bciEngine, SnapshotContext snapshot)
    {
    	// The engine reference is stored even when monitoring is off, because consume later adds
    	// bindings and reinstruments through it.
    	this.bciEngine = bciEngine;
    	this.ruleSession = new PojoInterceptorRegistrar(log, bciEngine);

    	// Interceptors are installed if either flag is on. registerRules checks only the agent
    	// monitor config flag, so enabling through isMonitoringEnabled alone installs the
    	// interceptors but no rules.
    	if (this.agentConfig.getMonitorConfig().isEnabled() || isMonitoringEnabled())
        {
            if (log.isInfoEnabled())
            {
                log.info(decodeString(decodeChars("")));
            }
            // Fixed bindings go in first, then configured rules, and only after both is the
            // controller notified through the snapshot.
            this.registerInterceptors(bciEngine);
            this.registerRules();

            ControllerEventNotifier notifier = new ControllerEventNotifier(snapshot);
            notifier.send();
        }
        else
        {
            if (log.isInfoEnabled())
            {
                log.info(decodeString(decodeChars("")));
            }
        }

        // These listener registrations happen whether or not monitoring was enabled, so consume
        // can still receive callbacks on a disabled agent.
        bciEngine.getListenerRegistry().register(decodeString(decodeChars("")), this);
        bciEngine.getListenerRegistry().register(decodeString(decodeChars("")), this);
    }

    /**
     * The message handler spec with a single parameter type. buildQualifiedHandlerSpec uses the
     * same method name with two parameter types.
     */
    private MethodDescriptor buildMessageHandlerSpec()
    {
        return new MethodDescriptor(messageHandlerName, new String[] {decodeString(decodeChars(""))});
    }

    /**
     * Two descriptors: the primary hook with one parameter type and the secondary hook with two,
     * both bound to the completion listener interceptor.
     */
    private List<MethodDescriptor> buildHookSpecs()
    {
        List<MethodDescriptor> result = new ArrayList<MethodDescriptor>();
        result.add(new MethodDescriptor(primaryHookName, new String[] {decodeString(decodeChars(""))}));
        result.add(new MethodDescriptor(secondaryHookName, new String[] {decodeString(decodeChars("")),
                                                                      decodeString(decodeChars(""))}));
        return result;
    }

    private MethodDescriptor buildQualifiedHandlerSpec()
    {
        return new MethodDescriptor(messageHandlerName, new String[] {decodeString(decodeChars("")),
                                                                      decodeString(decodeChars(""))});
    }

    /**
     * Each class name in the configured list becomes one method-matcher binding to the message
     * listener interceptor. All of them are added between begin and commit on the registrar.
     */
    private void registerRules()
    {
        // if enabled initially, enable this
        if (this.agentConfig.getMonitorConfig().isEnabled())
        {
            try
            {
                // If add throws partway through, commit is skipped and the exception is only
                // logged. Rules from this call may therefore not be applied, and start carries on.
                ruleSession.begin();
                for (String ruleName : StringUtils.splitToList(this.config.get(decodeString(decodeChars("")))))
                {
                    log.info(decodeString(decodeChars("")) + ruleName + "");
                    MethodMatcher matcher = new MethodMatcher(ruleName, buildMessageHandlerSpec());
                    InterceptorBinding rule = new InterceptorBinding(matcher, JmsMessageListenerInterceptor.class);
                    ruleSession.add(rule);
                }
                ruleSession.commit();
            }
            catch (BciEngineException2 e)
            {
                e.logTo(log, this.getClass().getSimpleName() + decodeString(decodeChars("")));
            }
        }
    }

    /**
     * Builds and registers the interceptors
     */
    private void registerInterceptors(InstrumentationContext bciEngine)
    {
        // register Interceptor loaded in bootstrap CL
        InterceptorClassRegistryBoot.bindClass(JmsMessageListenerInterceptor.class.getName(), JmsMessageListenerInterceptor.class);

        // JMS. Create a class matcher; class name filtering is done in our package filter.
        ClassNameMatcher cm = new ClassNameMatcher(decodeString(decodeChars("")), new JmsPackageFilter(), buildMessageHandlerSpec());
        // Five bindings are added straight to the engine in order: class name with package filter,
        // hook methods by class name, class hierarchy, method name, and class name with the
        // qualified handler spec. All but the second use the message listener interceptor.
        InterceptorBinding rule;
        rule = new InterceptorBinding(cm, JmsMessageListenerInterceptor.class);
        rule.setRole(decodeString(decodeChars("")));
        // Only the first two bindings get a role set. The other three are added without one.
        bciEngine.getBindings().add(rule);

        // register Interceptor loaded in bootstrap CL
        InterceptorClassRegistryBoot.bindClass(JmsCompletionListenerInterceptor.class.getName(), JmsCompletionListenerInterceptor.class);

        // match the hook methods by class name
        cm = new ClassNameMatcher(decodeString(decodeChars("")), buildHookSpecs());
        // Unlike the first binding, this class-name matcher has no package filter and matches the
        // hook descriptors rather than the handler spec.
        rule = new InterceptorBinding(cm, JmsCompletionListenerInterceptor.class);
        rule.setRole(decodeString(decodeChars("")));
        bciEngine.getBindings().add(rule);
        log.info(decodeString(decodeChars("")));

        // match by class hierarchy
        ClassHierarchyMatch hierarchyMatch = new ClassHierarchyMatch(decodeString(decodeChars("")), buildMessageHandlerSpec());
        rule = new InterceptorBinding(hierarchyMatch, JmsMessageListenerInterceptor.class);
        bciEngine.getBindings().add(rule);
        log.info(decodeString(decodeChars("")));

        // match by method name
        MethodMatcher mm = new MethodMatcher(decodeString(decodeChars("")), buildMessageHandlerSpec());
        // Same handler spec as the first binding, but selected by a method matcher rather than a
        // class-name matcher with a filter.
        rule = new InterceptorBinding(mm, JmsMessageListenerInterceptor.class);
        bciEngine.getBindings().add(rule);

        // match by class name with the qualified handler spec
        cm = new ClassNameMatcher(decodeString(decodeChars("")), buildQualifiedHandlerSpec());
        // The two-parameter handler variant, so handlers with either signature are covered.
        rule = new InterceptorBinding(cm, JmsMessageListenerInterceptor.class);
        bciEngine.getBindings().add(rule);
    }

    /**
     * Callback for class names reported under a property name. Each name gets its own binding and
     * an immediate reinstrument of just that class, so one failure is logged and the loop moves on
     * to the next name.
     */
    public void consume(String propertyName, Set<String> interceptorNames)
    {
        // The two checks are separate ifs, not else-if. A property name equal to both decoded
        // names would run both loops.
        if (propertyName.equals(decodeString(decodeChars(""))))
        {
            for (String type : interceptorNames)
            {
                log.info(decodeString(decodeChars("")) + type + "");
                MethodMatcher matcher = new MethodMatcher(type, buildMessageHandlerSpec());
                InterceptorBinding rule = new InterceptorBinding(matcher, JmsMessageListenerInterceptor.class);
                this.bciEngine.getBindings().add(rule);

                // The binding was already added before reinstrumenting, so it stays registered
                // even if reinstrument throws.
                try
                {
                    this.bciEngine.reinstrument(new String[] {type});
                }
                catch (BciEngineException2 e)
                {
                    e.logTo(log, this.getClass().getSimpleName() + decodeString(decodeChars("")));
                }
            }
        }
        // Hook-method variant: the binding uses the two hook descriptors and the completion
        // listener interceptor instead of the handler spec.
        if (propertyName.equals(decodeString(decodeChars(""))))
        {
            for (String type : interceptorNames)
            {
                log.info(decodeString(decodeChars("")) + type + "");
                MethodMatcher matcher = new MethodMatcher(type, buildHookSpecs());
                InterceptorBinding rule = new InterceptorBinding(matcher, JmsCompletionListenerInterceptor.class);
                this.bciEngine.getBindings().add(rule);

                try
                {
                    this.bciEngine.reinstrument(new String[] {type});
                }
                catch (BciEngineException2 e)
                {
                    e.logTo(log, this.getClass().getSimpleName() + decodeString(decodeChars("")));
                }
            }
        }
    }

    //##############################################################
    // ServicePropertyListener methods
    //##############################################################

    public void servicePropertyChanged(String serviceName, String propName, String propValue)
    {
        log.info(decodeString(decodeChars("")) + propName + decodeString(decodeChars("")) + propValue + "");

        // Only one property name is handled here. Changes to any other name are logged and
        // otherwise ignored.
        if (propName.equals(decodeString(decodeChars(""))))
        {
            this.config.put(propName, propValue);
            // The new value is always stored. Rules are rebuilt only while the kernel is not
            // ready, and once it reports ready the stored value is not applied here.
            if (AgentKernel.getInstance().isReady())
            {
                return;
            }


            // Runs the same begin/add/commit sequence as at start, so it still requires the
            // monitor config flag and a ruleSession created by start.
            registerRules();
        }
    }

    /**
     * A single-character input is XORed with 19. Inputs of any other length are returned as their
     * plain character arrays.
     */
    private static char[] decodeChars(String originalString)
    {
        char[] chars = originalString.toCharArray();
        if (chars.length != 1)
        {
            return chars;
        }
        char hiddenKey = 19;
        chars[0] ^= hiddenKey;
        return chars;
    }

    /**
     * XORs the array in place with five keys rotating by index modulo 5, then interns the
     * resulting string.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, max = chars.length; i < max; i++)
        {
            char key = 0;
            switch(i % 5)
            {
                case 0 : key = 67; break;
                case 1 : key = 121; break;
                case 2 : key = 32; break;
                case 3 : key = 21; break;
                default: key = 19; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
