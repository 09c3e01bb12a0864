/*
 * Installs bytecode interceptors for transaction monitoring in four separate registrar batches and
 * keeps a static enabled switch in step with a configuration property. The constructor subscribes
 * the instance to property changes, and initialize must then create the four
 * PojoInterceptorRegistrar instances before start() runs, because start calls begin on each of
 * them. start() installs main, entry, exit and completion interceptors in that order; each batch
 * is opened with begin, filled with bindings and committed. A BciEngineException2 in one batch is
 * logged there and does not stop later batches. The entry and exit TransformRules are built from
 * matcher, condition and callback objects that each receive this configurer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallbackInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorRegistration;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SingleClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the transaction monitor's interceptors and tracks the {@link #propertyKey} setting.
 */
public class ServiceMonitorConfigurer implements ServicePropertyListener
{
    public static boolean flowFlag;

    /**
     * Table of thirty names filled once in the static initializer; the install methods pick
     * entries by position, so reordering entries changes which class, method or log suffix each
     * binding uses.
     */
    private static final String[] strings;
    private static final Logger logger;

    static {
        // Static initialization runs in textual order, so the four blank-final String constants
        // declared further down get their values here, before any instance exists or any install
        // method reads them.
        String[] values = new String[30];
        defaultKey = decodeString(toXorChars(""));
        defaultClassName = decodeString(toXorChars(""));
        exitClassName = decodeString(toXorChars(""));
        propertyKey = decodeString(toXorChars(""));
        values[0] = decodeString(toXorChars(""));
        values[1] = decodeString(toXorChars(""));
        values[2] = decodeString(toXorChars(""));
        values[3] = decodeString(toXorChars(""));
        values[4] = decodeString(toXorChars(""));
        values[5] = decodeString(toXorChars(""));
        values[6] = decodeString(toXorChars(""));
        values[7] = decodeString(toXorChars(""));
        values[8] = decodeString(toXorChars(""));
        values[9] = decodeString(toXorChars(""));
        values[10] = decodeString(toXorChars(""));
        values[11] = decodeString(toXorChars(""));
        values[12] = decodeString(toXorChars(""));
        values[13] = decodeString(toXorChars(""));
        values[14] = decodeString(toXorChars(""));
        values[15] = decodeString(toXorChars(""));
        values[16] = decodeString(toXorChars(""));
        values[17] = decodeString(toXorChars(""));
        values[18] = decodeString(toXorChars(""));
        values[19] = decodeString(toXorChars(""));
        values[20] = decodeString(toXorChars(""));
        values[21] = decodeString(toXorChars(""));
        values[22] = decodeString(toXorChars(""));
        values[23] = decodeString(toXorChars(""));
        values[24] = decodeString(toXorChars(""));
        values[25] = decodeString(toXorChars(""));
        values[26] = decodeString(toXorChars(""));
        values[27] = decodeString(toXorChars(""));
        values[28] = decodeString(toXorChars(""));
        values[29] = decodeString(toXorChars(""));
        strings = values;
        // The logger is created last in this block, after the table it sits beside; every logging
        // call is in an instance method, which can only run after class initialization finishes.
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }


    /**
     * Boxed Short.MIN_VALUE, that is -32768.
     */
    public static final Short defaultShortValue = Short.MIN_VALUE;

    public static final String defaultKey;
    public static final String defaultClassName;
    public static final String exitClassName;
    /**
     * Property name that servicePropertyChanged compares against; the constructor registers for
     * changes to it.
     */
    public static final String propertyKey;


    /**
     * Volatile so a value written by the configuration callback is seen by other threads without
     * locking; it starts false, and within this class only servicePropertyChanged writes it.
     */
    public static volatile boolean enabled = false;

    /**
     * One registrar per batch so each batch begins and commits on its own; all four are null until
     * initialize runs.
     */
    private PojoInterceptorRegistrar registryMain;
    private PojoInterceptorRegistrar registryEntry;
    private PojoInterceptorRegistrar registryExit;
    private PojoInterceptorRegistrar registryCompletion;

    /**
     * Volatile because the setters below can replace these references after initialize, possibly
     * from another thread, and later reads must see the newest one.
     */
    private volatile ServiceEndpointRegistry endpoints;
    private volatile TransactionMatchPointConfig matchPointConfig;


    public static boolean toggleState;



    /**
     * Registers this listener for propertyKey under the key strings[0]; servicePropertyChanged
     * touches only static state, so it does not depend on initialize having run first.
     */
    public ServiceMonitorConfigurer(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(strings[0], propertyKey, this);
    }

    /**
     * Must run before start: it creates the four registrars from the shared logger and
     * InstrumentationContext and stores the config and endpoint registry that the setters can
     * later replace.
     */
    public void initialize(
            InstrumentationContext instrumentationContext,
            SnapshotContext snapshotContext,
            TransactionMatchPointConfig matchPointConfig,
            ServiceEndpointRegistry serviceEndPoints)
    {
        boolean toggle = toggleState;
        this.registryMain = new PojoInterceptorRegistrar(logger, instrumentationContext);
        this.registryEntry = new PojoInterceptorRegistrar(logger, instrumentationContext);
        this.registryExit = new PojoInterceptorRegistrar(logger, instrumentationContext);
        this.registryCompletion = new PojoInterceptorRegistrar(logger, instrumentationContext);
        this.matchPointConfig = matchPointConfig;
        this.endpoints = serviceEndPoints;
        if (AFastMethodInterceptor.toggleFlag) {
            toggleState = !toggle;
        }
    }

    public void setEndpoints(ServiceEndpointRegistry endpoints) {
        this.endpoints = endpoints;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    /**
     * Each install method catches its own BciEngineException2, so a failure in one batch still
     * lets the following batches run and start never throws that exception.
     */
    public void start() {
        installMainInterceptors();
        installEntryInterceptors();
        installExitInterceptors();
        installCompletionInterceptors();
    }

    private void installMainInterceptors() {
        try {
            registryMain.begin();
            // The instance of each interceptor class is bound before any binding that names that
            // class is added to the batch.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MainMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MainNoArgMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MainRuleInterceptor());

            {
                // Method strings[21] with one parameter of type strings[18] on class strings[22];
                // unlike the two bindings after it, this one is added without calling enable().
                MethodDescriptor method = new MethodDescriptor(strings[21], new String[]{strings[18]});
                MethodMatcher matcher = new MethodMatcher(strings[22], method);
                InterceptorBinding interceptorBinding = new InterceptorBinding(matcher, MainMethodInterceptor.class);
                registryMain.addBinding(interceptorBinding);
            }

            {
                // An empty parameter array describes the no-argument form of method strings[20] on
                // the same class strings[22].
                MethodDescriptor method = new MethodDescriptor(strings[20], new String[0]);
                MethodMatcher matcher = new MethodMatcher(strings[22], method);
                InterceptorBinding interceptorBinding = new InterceptorBinding(matcher, MainNoArgMethodInterceptor.class);
                interceptorBinding.enable();
                registryMain.addBinding(interceptorBinding);
            }
            {
                // Rule-based binding: what gets intercepted is decided by the matcher, suffix
                // filter, condition and callback assembled in buildEntryRule, not by a fixed class
                // and method name.
                TransformRule rule = buildEntryRule();
                InterceptorBinding interceptorBinding = new InterceptorBinding(rule,
                        MainRuleInterceptor.class);
                interceptorBinding.enable();
                registryMain.addBinding(interceptorBinding);
            }

            // Commit applies the whole batch; if any earlier step throws, commit is skipped and
            // the catch logs the simple class name followed by strings[19].
            registryMain.commit();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[19]);
        }
    }



    /**
     * One matcher on class strings[28] covers ten strings entries, the same ten indexes that
     * installExitInterceptors binds one by one on exitClassName, and routes all of them to
     * CompletionMethodInterceptor.
     */
    private void installCompletionInterceptors() {
        try {
            registryCompletion.begin();
            String[] classMethodPrefixes = new String[]{
                    strings[14],
                    strings[10],
                    strings[8],
                    strings[12],
                    strings[7],
                    strings[16],
                    strings[17],
                    strings[13],
                    strings[15],
                    strings[9]};
            MethodMatcher matcher = new MethodMatcher(strings[28], classMethodPrefixes);
            InterceptorBinding interceptorBinding = new InterceptorBinding(matcher, CompletionMethodInterceptor.class);
            interceptorBinding.enable();
            registryCompletion.addBinding(interceptorBinding);
            registryCompletion.commit();
        } catch (BciEngineException2 e) {
            // The suffix strings[29] marks this batch's failure in the log, as strings[19],
            // strings[3] and strings[25] do for the other three.
            e.log(logger, getClass().getSimpleName() + strings[29]);
        }

    }

    private void installExitInterceptors() {
        // Each interceptor below is bound to one method of exitClassName.
        try {
            // All eleven method bindings and the class registration land in registryExit and take
            // effect together at commit; an exception in any block skips the remaining blocks and
            // the commit.
            registryExit.begin();

            {
                // Each of the next ten blocks repeats the same steps with one strings index: bind
                // the interceptor instance, match that single name on exitClassName, enable, add.
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FirstExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[14]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, FirstExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SecondExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[10]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, SecondExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThirdExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[8]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, ThirdExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FourthExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[12]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, FourthExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FifthExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[7]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, FifthExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SixthExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[16]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, SixthExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SeventhExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[17]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, SeventhExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new EighthExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[13]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, EighthExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NinthExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[15]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, NinthExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TenthExitMethodInterceptor());
                MethodMatcher methodMatcher = new MethodMatcher(ServiceMonitorConfigurer.exitClassName, new String[]{strings[9]});
                InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, TenthExitMethodInterceptor.class);
                interceptorBinding.enable();
                registryExit.addBinding(interceptorBinding);
            }
            {
                // Unlike the ten blocks above, this binding matches through a MethodDescriptor
                // (name strings[6], one parameter of type strings[5]) and is added without calling
                // enable().
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ExitDescriptorInterceptor());
                MethodDescriptor method = new MethodDescriptor(strings[6], new String[]{strings[5]});

                MethodMatcher matcher = new MethodMatcher(
                        exitClassName, method);
                InterceptorBinding interceptorBinding = new InterceptorBinding(matcher, ExitDescriptorInterceptor.class);

                registryExit.addBinding(interceptorBinding);
            }
            {
                // Class-level registration instead of a method binding: it targets the single
                // class strings[4] with a new CallbackInterceptor and a fresh InterceptorState,
                // passes strings[2] and strings[11] as its two name arrays, and is added with
                // addRegistration.
                ClassInterceptorRegistration paramListenerRegistration = new ClassInterceptorRegistration(
                        new SingleClassMatcher(
                                strings[4]),
                        new CallbackInterceptor(), new InterceptorState(),
                        new String[]{strings[2]},
                        new String[]{strings[11]});

                registryExit.addRegistration(paramListenerRegistration);
            }

            registryExit.commit();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[3]);
        }
    }


    /**
     * Logs every change received, but only a change to propertyKey alters state;
     * Boolean.parseBoolean returns true only for "true" in any letter case, so a null, "yes" or
     * "1" value sets enabled to false.
     */
    public void servicePropertyChanged(String key, String propertyName, String value) {
        logger.info(strings[27] + propertyName + strings[26] + value);
		if (propertyKey.equals(propertyName)) {
			enabled = Boolean.parseBoolean(value);
		}
    }

    /**
     * Unlike the other batches, CompletionMethodInterceptor is bound here by class name through
     * InterceptorClassRegistryBoot rather than as an instance; the completion batch, which start
     * runs last, also routes matches to that class.
     */
    private void installEntryInterceptors() {
        try {
            registryEntry.begin();
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FirstEntryMethodInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SecondEntryMethodInterceptor());
            InterceptorClassRegistryBoot.bindClass(CompletionMethodInterceptor.class.getName(), CompletionMethodInterceptor.class);
            {
                // Two no-argument method bindings, for strings[24] and strings[23], on
                // strings[22], the same class the main batch matches.
                MethodDescriptor method = new MethodDescriptor(strings[24], new String[0]);
                MethodMatcher matcher = new MethodMatcher(strings[22], method);
                InterceptorBinding interceptorBinding = new InterceptorBinding(matcher, FirstEntryMethodInterceptor.class);
                interceptorBinding.enable();
                registryEntry.addBinding(interceptorBinding);
            }
            {
                MethodDescriptor method = new MethodDescriptor(strings[23], new String[0]);
                MethodMatcher matcher = new MethodMatcher(strings[22], method);
                InterceptorBinding interceptorBinding = new InterceptorBinding(matcher, SecondEntryMethodInterceptor.class);
                interceptorBinding.enable();
                registryEntry.addBinding(interceptorBinding);
            }
            {
                // The rule from buildExitRule is added to registryEntry, not registryExit, so it
                // is committed with the entry batch and routes its matches to
                // CompletionMethodInterceptor.
                TransformRule rule = buildExitRule();
                InterceptorBinding interceptorBinding = new InterceptorBinding(rule, CompletionMethodInterceptor.class);
                interceptorBinding.enable();
                registryEntry.addBinding(interceptorBinding);
            }
            registryEntry.commit();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[25]);
        }
    }

    /**
     * Combines four parts into one TransformRule: a matcher, a filter that keeps only class names
     * ending in strings[1], a condition and a callback; the matcher, condition and callback each
     * receive this configurer.
     */
    private TransformRule buildEntryRule() {
        TransactionMatcher classMethodMatcher = createEntryMatcher();

        SuffixMatchFilter classNameMatch = new SuffixMatchFilter(new StringMatch(StringMatchType.ENDSWITH,
                strings[1]));

        MatchCondition matchCondition = createEntryAccessor();

        BaseMatcher scopingEventMatcher = createEntryCallback();

        return new TransformRule(classMethodMatcher, classNameMatch, matchCondition, scopingEventMatcher);
    }

    /**
     * These factories return a new object on every call, so each built rule owns its own matcher,
     * condition and callback.
     */
    private TransactionMatcher createEntryMatcher() {
        return new EntryRuleMatcher(this);
    }

    private MatchCondition createEntryAccessor() {
        return new EntryRuleCondition(this);
    }

    private BaseMatcher createEntryCallback() {
        return new EntryRuleCallback(this);
    }

    /**
     * Same shape and the same ENDSWITH filter on strings[1] as buildEntryRule; only the matcher,
     * condition and callback classes differ.
     */
    private TransformRule buildExitRule() {
        TransactionMatcher classMethodMatcher = createExitMatcher();

        SuffixMatchFilter classNameMatch = new SuffixMatchFilter(new StringMatch(StringMatchType.ENDSWITH,
                strings[1]));

        MatchCondition matchCondition = createExitAccessor();

        BaseMatcher scopingEventMatcher = createExitCallback();

        return new TransformRule(classMethodMatcher, classNameMatch, matchCondition, scopingEventMatcher);
    }

    private TransactionMatcher createExitMatcher() {
        return new ExitRuleMatcher(this);
    }

    private MatchCondition createExitAccessor() {
        return new ExitRuleCondition(this);
    }

    private BaseMatcher createExitCallback() {
        return new ExitRuleCallback(this);
    }

    // Decodes the obfuscated string constants: a lone char is pre-XORed, then each char is XORed by position.
    private static char[] toXorChars(String src) {
        char[] input = src.toCharArray();
        // Only a one-character input gets this extra XOR with 94; longer inputs pass through
        // unchanged, and decodeString then XORs every char again.
        if (input.length == 1) {
            input[0] = (char) (94 ^ input[0]);
        }
        return input;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5 and written back into the same
     * array; for example index 7 gives 7 % 5 = 2, so that char uses 60, and a lone char gets 94
     * here after its 94 above. The result is interned, so equal decoded names share one String
     * instance.
     */
    private static String decodeString(final char[] input) {
        int i = 0, len = input.length;
        for (; i < len; i++) {
            char c = input[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 18);
                    break;
                case 1:
                    c = (char) (c ^ 58);
                    break;
                case 2:
                    c = (char) (c ^ 60);
                    break;
                case 3:
                    c = (char) (c ^ 66);
                    break;
                default:
                    c = (char) (c ^ 94);
                    break;
            }
            input[i] = c;
        }
        return new String(input).intern();
    }

}
