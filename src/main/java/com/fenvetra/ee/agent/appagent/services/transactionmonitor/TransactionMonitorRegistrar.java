/*
 * Sets up bytecode instrumentation of socket and stream I/O classes for transaction monitoring,
 * through a lazily created singleton. configure reads a property map, with a fallback lookup, to
 * decide whether the feature is enabled. initialize stores the instrumentation context and, once
 * and only when enabled, calls registerInterceptors. That method registers a match key per target
 * class name, gathers bindings from the build methods, and applyInterceptors hands them to one
 * shared PojoInterceptorRegistrar under the instance lock. record and registerStreamClass later
 * add bindings for stream classes seen at run time, and two name sets keep each name from being
 * built twice.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchDescriptorWrapper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameTranslator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.OrFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SingleClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionMonitorRegistrar implements TransactionListener
{
    public static int toggleCount;

    private static final Logger logger;
    private static final String primaryClassName;
    private static final String inputStreamClassName;
    private static final String outputStreamClassName;
    private static final String readMethodName;
    private static final String writeMethodName;
    private static final String secondaryClassName;
    private static final String tertiaryClassName;
    private static final String enabledConfigKey;
    private static final String fallbackConfigKey;
    private static final String[] allClassNames;
    /**
     * One InterceptorState instance passed to every TransformRule built here, so all rules share
     * it.
     */
    private static final InterceptorState bciFilter;

    /**
     * Names of input stream classes whose binding has been built, read and written only inside
     * blocks synchronized on this set. A name stays here even if applying its binding later fails,
     * so it is not tried again.
     */
    private final Set<String> instrumentedInputStreams;
    /**
     * Output counterpart of instrumentedInputStreams, guarded the same way by its own monitor.
     */
    private final Set<String> instrumentedOutputStreams;

    /**
     * Set by initialize. addInterceptor and createTransformer dereference it, so initialize must
     * run before any registration.
     */
    private InstrumentationContext context;
    private PojoInterceptorRegistrar transformer;
    /**
     * True from transformer creation until applyInterceptors gets past its add loop; it selects
     * start over restart.
     */
    private boolean pendingReset;

    /**
     * Synchronized set of every MatchKey passed to addInterceptor; being a HashSet, it keeps one
     * entry per equal key.
     */
    final Set<MatchKey> registeredInterceptors;

    /**
     * volatile so the unlocked read in getInstance sees a fully constructed object published by
     * createInstance.
     */
    private static volatile TransactionMonitorRegistrar instance;

    /**
     * Set after registerInterceptors runs from initialize, so repeated initialize calls register
     * only once.
     */
    private boolean configured;
    /**
     * Written only by configure; keeps its last value when the map lacks the key and the fallback
     * yields nothing.
     */
    private boolean enabled;

    /**
     * A nonzero value changes several paths: configure goes on when disabled, registerInterceptors
     * registers one name and flips AFastMethodInterceptor.controlFlag, and applyInterceptors
     * restarts after start and adds only one binding.
     */
    public static int overrideFlag;

    /**
     * Decoded log messages, method names and descriptors that the build and log calls index into,
     * slots 0 to 19.
     */
    private static final String[] stringTable;

    // Strings are kept encoded and decoded when the class is loaded
    static
    {
        // Filled slot by slot, then published to stringTable only once complete.
        String[] strings = new String[20];
        inputStreamClassName = decodeChars(encodeChars(""));
        readMethodName = decodeChars(encodeChars(""));
        writeMethodName = decodeChars(encodeChars(""));
        primaryClassName = decodeChars(encodeChars(""));
        fallbackConfigKey = decodeChars(encodeChars(""));
        outputStreamClassName = decodeChars(encodeChars(""));
        tertiaryClassName = decodeChars(encodeChars(""));
        enabledConfigKey = decodeChars(encodeChars(""));
        secondaryClassName = decodeChars(encodeChars(""));
        strings[0] = decodeChars(encodeChars(""));
        strings[1] = decodeChars(encodeChars(""));
        strings[2] = decodeChars(encodeChars(""));
        strings[3] = decodeChars(encodeChars(""));
        strings[4] = decodeChars(encodeChars(""));
        strings[5] = decodeChars(encodeChars(""));
        strings[6] = decodeChars(encodeChars(""));
        strings[7] = decodeChars(encodeChars(""));
        strings[8] = decodeChars(encodeChars(""));
        strings[9] = decodeChars(encodeChars(""));
        strings[10] = decodeChars(encodeChars(""));
        strings[11] = decodeChars(encodeChars(""));
        strings[12] = decodeChars(encodeChars(""));
        strings[13] = decodeChars(encodeChars(""));
        strings[14] = decodeChars(encodeChars(""));
        strings[15] = decodeChars(encodeChars(""));
        strings[16] = decodeChars(encodeChars(""));
        strings[17] = decodeChars(encodeChars(""));
        strings[18] = decodeChars(encodeChars(""));
        strings[19] = decodeChars(encodeChars(""));
        stringTable = strings;
        logger = Logger.getLogger(decodeChars(encodeChars("")));
        // This order fixes the order of MatchKey registration; with overrideFlag set, registration
        // stops after the first entry, primaryClassName.
        allClassNames = new String[] { primaryClassName, inputStreamClassName, outputStreamClassName, secondaryClassName, tertiaryClassName };
        bciFilter = new InterceptorState();
        // Binds seven interceptor instances at class load, before any binding that names their
        // classes can be applied.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketGetInputStreamInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ClassMethodInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new OutputStreamWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomReceiverExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NioSocketWriteInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NioSocketWriteLongInterceptor());
    }

    /**
     * Double-checked lazy singleton: the fast path reads the volatile field without locking, and
     * only a null result enters the synchronized createInstance.
     */
    public static TransactionMonitorRegistrar getInstance()
    {
        if (instance == null)
            createInstance();

        return instance;
    }

    /**
     * Rechecks under the class lock so two threads that both saw null still create only one
     * instance.
     */
    private static synchronized TransactionMonitorRegistrar createInstance()
    {
        if (instance == null)
            instance = new TransactionMonitorRegistrar();

        return instance;
    }

    private TransactionMonitorRegistrar()
    {
        instrumentedInputStreams = new HashSet<String>();
        instrumentedOutputStreams = new HashSet<String>();
        registeredInterceptors = Collections.synchronizedSet(new HashSet<MatchKey>());
    }

    public void configure(ConfigData configData)
    {
        configure(configData, null);
    }

    /**
     * Reads enabledConfigKey from the map and, if that leaves the feature disabled, asks
     * PropertyUtil for the fallback key. For example, a map value of false with a fallback value
     * of true ends enabled. A null map leaves enabled untouched. When still disabled it logs and
     * returns, unless overrideFlag is nonzero.
     */
    public void configure(ConfigData configData, IConfigManager configManager)
    {
        Map<?, ?> properties = configData.getProperties();

        if (properties != null)
        {
            // The cast expects the map to hold this value as a String; any other type throws
            // ClassCastException.
            String value = (String) properties.get(enabledConfigKey);
            if (value != null)
                enabled = StringUtils.toBoolean(value, false);
            if (!enabled)
            {
                // Looked up only while still disabled, so an enabling map value is never
                // overridden by the fallback.
                value = PropertyUtil.getProperty(fallbackConfigKey);
                if (value != null)
                    enabled = StringUtils.toBoolean(value, false);
            }

            if (!enabled)
            {
                logger.info(stringTable[1]);
                if (overrideFlag == 0)
                    return;
            }

            if (logger.isDebugEnabled())
                logger.debug(stringTable[0]);
        }
    }

    /**
     * context is replaced on every call, but registration runs at most once and only if configure
     * already set enabled. A call made before configure registers nothing, and a later call made
     * after enabling registers then.
     */
    public void initialize(InstrumentationContext ctx, SnapshotContext snapshotContext)
    {
        this.context = ctx;

        if (!configured && enabled)
        {
            registerInterceptors();
            configured = true;
        }
    }

    public void initialize(InstrumentationContext context)
    {
        initialize(context, null);
    }

    /**
     * Called only from applyInterceptors under the instance lock; a new registrar needs start
     * before its first use, hence pendingReset.
     */
    private void createTransformer()
    {
        transformer = new PojoInterceptorRegistrar(logger, context, true);
        pendingReset = true;
    }

    /**
     * Registers a MatchKey for each of the five class names, then collects bindings: two primary,
     * two secondary, one input stream, two output stream and eight monitor. That is fifteen when
     * no stream class was claimed before, applied in a single pass.
     */
    public void registerInterceptors()
    {
        boolean isOverride = (overrideFlag != 0);
        for (String className : allClassNames)
        {
            MatchKey key = new MatchKey(new StringMatch(StringMatchType.EQUALS, className));
            addInterceptor(key);
            // With overrideFlag set, only primaryClassName gets a key, and controlFlag is toggled
            // once per call.
            if (isOverride)
            {
                AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
                break;
            }
        }

        List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();
        bindings.addAll(buildPrimaryInterceptors());
        bindings.addAll(buildSecondaryInterceptors());
        // Claims inputStreamClassName in instrumentedInputStreams, which is why record skips that
        // name.
        bindings.add(buildInterceptorForClass(inputStreamClassName));
        bindings.addAll(buildOutputInterceptors(outputStreamClassName));
        bindings.addAll(buildMonitorInterceptors());

        applyInterceptors(bindings);

        if (logger.isDebugEnabled())
            logger.debug(stringTable[19]);
    }

    /**
     * Builds one method rule for readMethodName, passed through NameTranslator, and binds it twice
     * to SocketGetInputStreamInterceptor. One binding is a TransformRule on the exact class and
     * the other a ClassInterfaceMatch on the same name, and both share one wrapper.
     */
    private Collection<InterceptorBinding> buildPrimaryInterceptors()
    {
        Collection<InterceptorBinding> result = new ArrayList<InterceptorBinding>(2);

        InstrumentationRule rule = new InstrumentationRule(stringTable[12], NameTranslator.lookupName(readMethodName), new String[0]);
        MatchDescriptorWrapper wrapper = new MatchDescriptorWrapper(rule);
        // SingleClassMatcher takes the internal form, so a.b.C becomes a/b/C, while the name
        // filter keeps the dotted form.
        TransformRule transformRule = new TransformRule(new SingleClassMatcher(primaryClassName.replace('.', '/')), new ClassNameMatchFilter(
                new StringMatch(StringMatchType.EQUALS, primaryClassName)), bciFilter, wrapper);
        InterceptorBinding binding = new InterceptorBinding(transformRule, SocketGetInputStreamInterceptor.class);
        result.add(binding);

        ClassInterfaceMatch classInterfaceMatch = new ClassInterfaceMatch(primaryClassName, wrapper);
        binding = new InterceptorBinding(classInterfaceMatch, SocketGetInputStreamInterceptor.class);
        result.add(binding);

        if (logger.isTraceEnabled())
            logger.trace(stringTable[11]);

        return result;
    }

    /**
     * Mirrors buildPrimaryInterceptors on the same class, with writeMethodName and
     * SocketOutputStreamInterceptor.
     */
    private Collection<InterceptorBinding> buildSecondaryInterceptors()
    {
        Collection<InterceptorBinding> result = new ArrayList<InterceptorBinding>(2);

        InstrumentationRule rule = new InstrumentationRule(stringTable[17], NameTranslator.lookupName(writeMethodName), new String[0]);
        MatchDescriptorWrapper wrapper = new MatchDescriptorWrapper(rule);
        TransformRule transformRule = new TransformRule(new SingleClassMatcher(primaryClassName.replace('.', '/')), new ClassNameMatchFilter(
                new StringMatch(StringMatchType.EQUALS, primaryClassName)), bciFilter, wrapper);
        InterceptorBinding binding = new InterceptorBinding(transformRule, SocketOutputStreamInterceptor.class);
        result.add(binding);

        ClassInterfaceMatch classInterfaceMatch = new ClassInterfaceMatch(primaryClassName, wrapper);
        binding = new InterceptorBinding(classInterfaceMatch, SocketOutputStreamInterceptor.class);
        result.add(binding);

        if (logger.isTraceEnabled())
            logger.trace(stringTable[18]);

        return result;
    }

    /**
     * Returns a binding only to the first caller that claims className in
     * instrumentedInputStreams; later calls for that name return null. Check and add share one
     * lock, so concurrent callers cannot both build.
     */
    @SuppressWarnings("ConstantConditions")
    private InterceptorBinding buildInterceptorForClass(String className)
    {
        InterceptorBinding result = null;
        boolean shouldInstrument = false;

        synchronized (instrumentedInputStreams)
        {
            if (!instrumentedInputStreams.contains(className))
            {
                instrumentedInputStreams.add(className);
                shouldInstrument = true;
            }
        }

        if (shouldInstrument)
        {
            // Input Stream
            InstrumentationRule rule1 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[5], stringTable[4], new String[] { stringTable[3], stringTable[4], stringTable[4] }));
            InstrumentationRule rule2 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[5], stringTable[4], new String[] { stringTable[3] }));
            InstrumentationRule rule3 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[5], stringTable[4], new String[] { stringTable[3], stringTable[4], stringTable[4], stringTable[4] }));
            
            // The three rules share the method name and return descriptor and differ only in
            // having one, three or four parameters; the nested OrFilters let any of them match.
            OrFilter filter = new OrFilter(new MatchDescriptorWrapper(rule1), new OrFilter(new MatchDescriptorWrapper(rule2), new MatchDescriptorWrapper(rule3)));

            // Only the exact class is matched, with no ClassInterfaceMatch, so every other stream
            // class needs its own pass through record.
            TransformRule class1Rule = new TransformRule(new SingleClassMatcher(className.replace('.', '/')), new ClassNameMatchFilter(
                    new StringMatch(StringMatchType.EQUALS, className)), bciFilter, filter);
            result = new InterceptorBinding(class1Rule, ClassMethodInterceptor.class);
        }

        if (logger.isTraceEnabled())
            logger.trace(stringTable[2]);

        return result;
    }

    /**
     * Same claim-once scheme as buildInterceptorForClass, but on instrumentedOutputStreams. It
     * yields two bindings on one method name: the three-parameter form goes to
     * OutputStreamWriteInterceptor and the one-parameter form to OutputStreamFlushInterceptor. An
     * already claimed name yields an empty collection, never null.
     */
    @SuppressWarnings("ConstantConditions")
    private Collection<InterceptorBinding> buildOutputInterceptors(String className)
    {
        Collection<InterceptorBinding> result = new ArrayList<InterceptorBinding>(2);
        boolean shouldInstrument = false;

        synchronized (instrumentedOutputStreams)
        {
            if (!instrumentedOutputStreams.contains(className))
            {
                instrumentedOutputStreams.add(className);
                shouldInstrument = true;
            }
        }

        if (shouldInstrument)
        {
            // Output Stream
            InstrumentationRule rule1 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[10], stringTable[8], new String[] { stringTable[3], stringTable[4], stringTable[4] }));
            MatchDescriptorWrapper matchDescriptor = new MatchDescriptorWrapper(rule1);
            TransformRule class2Rule = new TransformRule(new SingleClassMatcher(className.replace('.', '/')), new ClassNameMatchFilter(
                    new StringMatch(StringMatchType.EQUALS, className)), bciFilter, matchDescriptor);
            InterceptorBinding binding = new InterceptorBinding(class2Rule, OutputStreamWriteInterceptor.class);
            result.add(binding);

            InstrumentationRule rule2 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[10], stringTable[8], new String[] { stringTable[3] }));
            matchDescriptor = new MatchDescriptorWrapper(rule2);
            class2Rule = new TransformRule(new SingleClassMatcher(className.replace('.', '/')), new ClassNameMatchFilter(
                    new StringMatch(StringMatchType.EQUALS, className)), bciFilter, matchDescriptor);
            binding = new InterceptorBinding(class2Rule, OutputStreamFlushInterceptor.class);
            result.add(binding);
        }

        if (logger.isTraceEnabled())
            logger.trace(stringTable[9]);

        return result;
    }

    /**
     * Builds eight bindings on secondaryClassName as four pairs, each an exact-class TransformRule
     * plus a ClassInterfaceMatch sharing one matcher. Two method names are used, each with a
     * one-parameter rule and an OrFilter of one- and three-parameter forms. tertiaryClassName gets
     * a MatchKey in registerInterceptors but no binding here.
     */
    @SuppressWarnings("ConstantConditions")
    private Collection<InterceptorBinding> buildMonitorInterceptors()
    {
        Collection<InterceptorBinding> result = new ArrayList<InterceptorBinding>(8);

        InstrumentationRule outputClassInterceptorRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[5], stringTable[4], new String[] { stringTable[16] }));
        MatchDescriptorWrapper outputClassInterceptorMatch = new MatchDescriptorWrapper(outputClassInterceptorRule);
        TransformRule focusOutputClassRule = new TransformRule(new SingleClassMatcher(secondaryClassName.replace('.', '/')), new ClassNameMatchFilter(
                new StringMatch(StringMatchType.EQUALS, secondaryClassName)), bciFilter, outputClassInterceptorMatch);
        InterceptorBinding class3Binding = new InterceptorBinding(focusOutputClassRule, ClassMethodInterceptor.class);
        result.add(class3Binding);

        ClassInterfaceMatch classInterfaceMatch = new ClassInterfaceMatch(secondaryClassName, outputClassInterceptorMatch);
        class3Binding = new InterceptorBinding(classInterfaceMatch, ClassMethodInterceptor.class);
        result.add(class3Binding);

        InstrumentationRule customReceiverExitInstrumentationRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[5], stringTable[13], new String[] { stringTable[14] }));
        InstrumentationRule customReceiverExitInstrumentationRuleVal2 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[5], stringTable[13],
                new String[] { stringTable[14], stringTable[4], stringTable[4] }));

        // Either the one-parameter or the three-parameter form of the method triggers
        // CustomReceiverExitInterceptor.
        OrFilter customReceiverExitMethodMatcherComposite = new OrFilter(new MatchDescriptorWrapper(customReceiverExitInstrumentationRule),
                new MatchDescriptorWrapper(customReceiverExitInstrumentationRuleVal2));

        TransformRule customReceiverExitTransformRule = new TransformRule(new SingleClassMatcher(secondaryClassName.replace('.', '/')), new ClassNameMatchFilter(new StringMatch(StringMatchType.EQUALS,
                secondaryClassName)), bciFilter, customReceiverExitMethodMatcherComposite);
        InterceptorBinding customReceiverExitInterceptor = new InterceptorBinding(customReceiverExitTransformRule, CustomReceiverExitInterceptor.class);
        result.add(customReceiverExitInterceptor);

        ClassInterfaceMatch customReceiverExitClassInterfaceMatch = new ClassInterfaceMatch(secondaryClassName, customReceiverExitMethodMatcherComposite);
        customReceiverExitInterceptor = new InterceptorBinding(customReceiverExitClassInterfaceMatch, CustomReceiverExitInterceptor.class);

        result.add(customReceiverExitInterceptor);

        InstrumentationRule writeInterceptorRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[10], stringTable[4], new String[] { stringTable[16] }));
        MatchDescriptorWrapper writeInterceptorMatch = new MatchDescriptorWrapper(writeInterceptorRule);
        TransformRule class2Rule = new TransformRule(new SingleClassMatcher(secondaryClassName.replace('.', '/')), new ClassNameMatchFilter(new StringMatch(StringMatchType.EQUALS, secondaryClassName)), bciFilter, writeInterceptorMatch);
        InterceptorBinding binding = new InterceptorBinding(class2Rule, NioSocketWriteInterceptor.class);
        result.add(binding);

        classInterfaceMatch = new ClassInterfaceMatch(secondaryClassName, writeInterceptorMatch);
        binding = new InterceptorBinding(classInterfaceMatch, NioSocketWriteInterceptor.class);
        result.add(binding);

        InstrumentationRule writeLongInterceptorRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[10], stringTable[13], new String[] { stringTable[14] }));
        InstrumentationRule writeLongInterceptorRuleVal2 = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[10], stringTable[13],
                new String[] { stringTable[14], stringTable[4], stringTable[4] }));

        // Same pair of shapes as the custom receiver exit filter, but under the other method name,
        // bound to NioSocketWriteLongInterceptor.
        OrFilter writeInterceptorComposite = new OrFilter(new MatchDescriptorWrapper(writeLongInterceptorRule), new MatchDescriptorWrapper(writeLongInterceptorRuleVal2));

        TransformRule writeLongTransformRule = new TransformRule(new SingleClassMatcher(secondaryClassName.replace('.', '/')), new ClassNameMatchFilter(new StringMatch(StringMatchType.EQUALS, secondaryClassName)), bciFilter, writeInterceptorComposite);

        InterceptorBinding writeLongInterceptor = new InterceptorBinding(writeLongTransformRule, NioSocketWriteLongInterceptor.class);
        result.add(writeLongInterceptor);

        ClassInterfaceMatch writeLongClassInterfaceMatch = new ClassInterfaceMatch(secondaryClassName, writeInterceptorComposite);
        writeLongInterceptor = new InterceptorBinding(writeLongClassInterfaceMatch, NioSocketWriteLongInterceptor.class);

        result.add(writeLongInterceptor);

        if (logger.isTraceEnabled())
            logger.trace(stringTable[15]);

        return result;
    }

    /**
     * The instance lock covers the whole start, add and apply sequence, so concurrent record and
     * registerStreamClass calls cannot interleave bindings on the shared transformer. A new
     * transformer is started, while an existing one is restarted before the batch is added.
     * Returns false after logging when BciEngineException2 is thrown.
     */
    private boolean applyInterceptors(Collection<InterceptorBinding> interceptors)
    {
        boolean isOverride = (overrideFlag != 0);
        boolean success = false;

        try
        {
            synchronized (this)
            {
                if (transformer == null)
                    createTransformer();

                // If start or a later step throws, pendingReset stays true, so the next call
                // starts again rather than restarting.
                if (pendingReset)
                {
                    transformer.start();
                    if (isOverride)
                        transformer.restart();
                }
                else
                    transformer.restart();

                for (InterceptorBinding binding : interceptors)
                {
                    transformer.addBinding(binding);
                    // With overrideFlag set, only the first binding of the batch is added.
                    if (isOverride)
                        break;
                }

                pendingReset = false;
                transformer.apply();

                success = true;
            }
        }
        catch (BciEngineException2 e)
        {
            // The log message is prefixed with the runtime class's simple name.
            e.log(logger, getClass().getSimpleName() + stringTable[6]);
        }

        if (logger.isTraceEnabled())
            logger.trace(stringTable[7]);

        return success;
    }

    /**
     * Add an interceptor with the match key.
     */
    private void addInterceptor(MatchKey matchKey)
    {
        // Throws NullPointerException if initialize has not yet set context. The context registers
        // the key first, so a failure there leaves the key out of registeredInterceptors.
        context.getInterceptorRegistry().register(matchKey);
        registeredInterceptors.add(matchKey);
    }

    /**
     * Takes a stream class met at run time; inputStreamClassName is skipped because
     * registerInterceptors already claimed it. The unlocked contains check is only a cheap filter:
     * buildInterceptorForClass rechecks and claims under the lock, so of two racing threads one
     * gets null and applies nothing.
     */
    void record(Class<? extends InputStream> streamClass)
    {
        if (streamClass.getName().equals(inputStreamClassName))
            return;

        boolean shouldInstrument = false;

        synchronized (instrumentedInputStreams)
        {
            if (!instrumentedInputStreams.contains(streamClass.getName()))
                shouldInstrument = true;
        }

        if (shouldInstrument)
        {
            List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>(1);
            InterceptorBinding result = buildInterceptorForClass(streamClass.getName());
            if (result != null)
            {
                bindings.add(result);
                applyInterceptors(bindings);
            }
        }
    }

    /**
     * Output counterpart of record, building the write and flush bindings for a new OutputStream
     * class. A thread that loses the claim race gets an empty collection, and applyInterceptors
     * still runs a restart and apply with no new bindings.
     */
    void registerStreamClass(Class<? extends OutputStream> streamClass)
    {
        if (streamClass.getName().equals(outputStreamClassName))
            return;

        boolean shouldInstrument = false;

        synchronized (instrumentedOutputStreams)
        {
            if (!instrumentedOutputStreams.contains(streamClass.getName()))
                shouldInstrument = true;
        }

        if (shouldInstrument)
        {
            List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>(1);
            Collection<InterceptorBinding> result = buildOutputInterceptors(streamClass.getName());
            if (result != null)
            {
                bindings.addAll(result);
                applyInterceptors(bindings);
            }
        }
    }

    /**
     * XORs a one-character input with 61; input of any other length comes back unchanged as its
     * characters.
     */
    private static char[] encodeChars(String str) {
        char[] buf = str.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char) (buf[0] ^ 61);
        }
        return buf;
    }

    /**
     * XORs each character in place with one of five key characters picked by index modulo 5; index
     * 7 uses the third key and index 10 the first. The input array itself is overwritten.
     */
    private static String decodeChars(char[] cs)
    {
        int length = cs.length;
        char[] chars = cs;
        for (int i = 0; i < length; i++)
        {
            char c = chars[i];

            char c2;
            switch (i % 5)
            {
                case 0:
                    c2 = '\u006C';
                    break;
                case 1:
                    c2 = '\u004B';
                    break;
                case 2:
                    c2 = '\u0071';
                    break;
                case 3:
                    c2 = '\u0043';
                    break;
                default:
                    c2 = '\u003D';
            }
            chars[i] = ((char) (c ^ c2));
        }
        // intern returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
