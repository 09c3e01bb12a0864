/*
 * Sets up JMS tracing for the agent by registering interceptor bindings. Each binding ties a
 * class-name or method matcher to a send, receive, custom-receiver or error-handler interceptor,
 * and one fast interceptor is registered as well. instrument stores the instrumentation context
 * and then runs the private bind methods, which all read that context, so they only work after it
 * is set. configWasArmed initializes the binder and subscribes this object to one config property;
 * each change to that property replaces the static package-name set returned by getPackageNames.
 * updateExitCalls applies JMS identity options to backend definitions from a config snapshot and
 * passes them on to AbstractExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorHandlerInterceptor;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomReceiverExitInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PackageRegistry extends AbstractConfigHandler implements JmsInstrumentationModule,
        ServicePropertyListener
{

    private static final Logger LOG = Logger.getLogger(xorDecrypt(toXorChars("")));

    /**
     * Property key used both when subscribing in configWasArmed and when filtering in
     * servicePropertyChanged; both places must use this same constant or changes are ignored.
     */
    public static final String PROPERTY_NAME = xorDecrypt(toXorChars(""));

    public static final String ENTRY_POINT_NAME = xorDecrypt(toXorChars(""));

    /**
     * Passed as the second constructor argument of every MethodDescriptor built below, for sender
     * and receiver classes alike.
     */
    public static final String METHOD_SIGNATURE = xorDecrypt(toXorChars(""));

    /**
     * Appears twice in each descriptor that carries the longer parameter list, between
     * DESTINATION_TYPE and SESSION_TYPE.
     */
    public static final String MESSAGE_TYPE = xorDecrypt(toXorChars(""));

    public static final String SESSION_TYPE = xorDecrypt(toXorChars(""));

    public static final String RECEIVER_CLASS = xorDecrypt(toXorChars(""));

    public static final String SENDER_CLASS = xorDecrypt(toXorChars(""));

    /**
     * List value matched with INLIST by all five custom-receiver matchers.
     */
    public static final String CUSTOM_RECEIVER_CLASSES = xorDecrypt(toXorChars(""));

    public static final String SEND_METHOD = xorDecrypt(toXorChars(""));

    public static final String SEND_METHOD_ALT = xorDecrypt(toXorChars(""));

    public static final String DESTINATION_TYPE = xorDecrypt(toXorChars(""));

    public static final String RECEIVE_METHOD = xorDecrypt(toXorChars(""));

    /**
     * Appended to descriptors by attachDestinationRule.
     */
    public static final String PARAM_NAME = xorDecrypt(toXorChars(""));

    /**
     * List value matched with INLIST by the three error-handler matchers.
     */
    public static final String ERROR_CLASSES = xorDecrypt(toXorChars(""));

    /**
     * Indexed by position: 0 is passed when registering the property listener, 1 to 4 name the
     * custom-receiver class matchers, 5 the custom-receiver method matcher, 6 the method matchers
     * of the primary bindings, 7 to 11 their class matchers, and 12 to 14 the error-handler
     * matchers. Reordering entries moves bindings onto different targets.
     */
    private static final String[] METHOD_NAMES = {
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars(""))
    };

    /**
     * Static and volatile, so it is shared by every instance and read by any thread. The set is
     * replaced as a whole rather than changed in place, so a reader sees either the old set or the
     * new one. It starts as the immutable empty set until the first matching property change.
     */
    private static volatile Set<String> packageNames = Collections.emptySet();
    /**
     * Null until instrument runs; every bind method dereferences it.
     */
    private InstrumentationContext instrumentationContext;

    private JmsInterceptorBinder binder = new JmsInterceptorBinder();

    private TransactionConfiguration transactionConfig;

    @Override
    public void updateExitCalls(ConfigSnapshot configSnapshot, boolean chgNotify)
    {
        // When LoopFlags.breakAfterFirst is nonzero, the loop stops after the first definition, so
        // only that one gets the options and is applied. For example, a snapshot with three
        // definitions yields a list of size one. When it is zero, all definitions are processed in
        // snapshot order.
        int loopFlag = LoopFlags.breakAfterFirst;
        List<BackendDefinition> definitionList =
                new ArrayList<BackendDefinition>(configSnapshot.getBackendDefinitions().size());
        for (BackendDefinition definition : configSnapshot.getBackendDefinitions())
        {
            definition.applyOptions(BackendDiscoveryDefaults.jmsIdentityOptions, BackendDefinition.jmsQueueProps);

            definitionList.add(definition);
            if (loopFlag != 0)
            {
                break;
            }
        }
        // chgNotify is passed through unchanged to the exit-call applier.
        AbstractExitCall.applyExitCalls(definitionList, chgNotify);
    }

    @Override
    public void configWasArmed(final ConfigData configData, final IConfigManager configManager)
    {
        // The binder is initialized before the listener is registered, so it is ready by the time
        // this object can receive property changes.
        binder.initialize(configData, configManager);

        /**
         * Register a callback for the config properties changes.
         */
        configManager.registerConfigPropertyChangeListener(METHOD_NAMES[0],
                PROPERTY_NAME, this);

    }

    @Override
    public void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapCtx)
    {
        // Must be stored before the bind calls below, since each of them reads this field.
        this.instrumentationContext = instrumentationContext;
        bindPrimaryInterceptors();
        bindCustomReceiverInterceptors();
        bindFastInterceptor();
        bindErrorInterceptors();
    }

    private void bindFastInterceptor()
    {
        // Goes through the static boot registry rather than instrumentationContext, and each
        // instrument call creates a new JmsFastInterceptor instance.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JmsFastInterceptor());
    }

    private void bindErrorInterceptors()
    {
        // The three error-handler bindings are identical apart from the matcher name, taken from
        // METHOD_NAMES entries 12, 14 and 13 in that order, and all of them route to
        // ErrorHandlerInterceptor.
        ClassNameMatcher errorHandlerClassMatcher1 =
                new ClassNameMatcher(METHOD_NAMES[12], new StringMatch(StringMatchType.INLIST,
                        ERROR_CLASSES));
        InterceptorBinding errorHandlerInterceptorBinding1 =
                new InterceptorBinding(errorHandlerClassMatcher1,
                        ErrorHandlerInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(errorHandlerInterceptorBinding1);

        ClassNameMatcher errorHandlerClassMatcher2 =
                new ClassNameMatcher(METHOD_NAMES[14], new StringMatch(StringMatchType.INLIST,
                        ERROR_CLASSES));
        InterceptorBinding errorHandlerInterceptorBinding2 =
                new InterceptorBinding(errorHandlerClassMatcher2,
                        ErrorHandlerInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(errorHandlerInterceptorBinding2);

        ClassNameMatcher errorHandlerClassMatcher3 =
                new ClassNameMatcher(METHOD_NAMES[13], new StringMatch(StringMatchType.INLIST,
                        ERROR_CLASSES));
        InterceptorBinding errorHandlerInterceptorBinding3 =
                new InterceptorBinding(errorHandlerClassMatcher3,
                        ErrorHandlerInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(errorHandlerInterceptorBinding3);
    }

    private void bindCustomReceiverInterceptors()
    {
        // Register the interceptor to the registry.
        InterceptorClassRegistryBoot.bindClass(CustomReceiverExitInterceptor.class.getName(),
                CustomReceiverExitInterceptor.class);

        ClassNameMatcher customExitMatcher1 =
                new ClassNameMatcher(METHOD_NAMES[4], new StringMatch(StringMatchType.INLIST,
                        CUSTOM_RECEIVER_CLASSES));
        InterceptorBinding customExitBinding1 =
                new InterceptorBinding(customExitMatcher1,
                        CustomReceiverExitInterceptor.class);
        this.instrumentationContext.getInterceptorRegistry().addBinding(customExitBinding1);

        ClassNameMatcher customExitMatcher2 =
                new ClassNameMatcher(METHOD_NAMES[1], new StringMatch(StringMatchType.INLIST,
                        CUSTOM_RECEIVER_CLASSES));
        InterceptorBinding customExitBinding2 =
                new InterceptorBinding(customExitMatcher2,
                        CustomReceiverExitInterceptor.class);
        this.instrumentationContext.getInterceptorRegistry().addBinding(customExitBinding2);

        ClassNameMatcher customExitMatcher3 =
                new ClassNameMatcher(METHOD_NAMES[2], new StringMatch(StringMatchType.INLIST,
                        CUSTOM_RECEIVER_CLASSES));
        InterceptorBinding customExitBinding3 =
                new InterceptorBinding(customExitMatcher3,
                        CustomReceiverExitInterceptor.class);
        this.instrumentationContext.getInterceptorRegistry().addBinding(customExitBinding3);

        ClassNameMatcher customExitMatcher4 =
                new ClassNameMatcher(METHOD_NAMES[3], new StringMatch(StringMatchType.INLIST,
                        CUSTOM_RECEIVER_CLASSES));
        InterceptorBinding customExitBinding4 =
                new InterceptorBinding(customExitMatcher4,
                        CustomReceiverExitInterceptor.class);
        this.instrumentationContext.getInterceptorRegistry().addBinding(customExitBinding4);

        // Unlike the four bindings above, this one uses a MethodMatcher with entry 5, but it
        // matches against the same INLIST value.
        MethodMatcher methodMatcher =
                new MethodMatcher(METHOD_NAMES[5], new StringMatch(
                        StringMatchType.INLIST, CUSTOM_RECEIVER_CLASSES));

        InterceptorBinding interceptorBinding =
                new InterceptorBinding(methodMatcher, CustomReceiverExitInterceptor.class);
        this.instrumentationContext.getInterceptorRegistry().addBinding(interceptorBinding);

    }

    /**
     * Always throws UnsupportedOperationException, so no caller can get a result from it.
     */
    public void handle() {
        throw new UnsupportedOperationException();
    }

    private void bindPrimaryInterceptors()
    {
        // Both interceptor classes are registered under their own class names before the bindings
        // below refer to them.
        InterceptorClassRegistryBoot.bindClass(JmsSendInterceptor.class.getName(),
                JmsSendInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JmsReceiveInterceptor.class.getName(),
                JmsReceiveInterceptor.class);

        // Throughout this method the routing follows one rule. Descriptor lists whose descriptors
        // begin with DESTINATION_TYPE (buildSendSimple, buildReceiveSimple) go to
        // JmsSendInterceptor. Lists whose descriptors begin with SEND_METHOD, SEND_METHOD_ALT or
        // RECEIVE_METHOD go to JmsReceiveInterceptor. Each binding calls a builder again, so no
        // descriptor list is shared between bindings.
        ClassNameMatcher sendMatcher1 =
                new ClassNameMatcher(METHOD_NAMES[8], buildSendSimple());
        InterceptorBinding sendBinding1 =
                new InterceptorBinding(sendMatcher1, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding1);

        ClassNameMatcher sendMatcher2 =
                new ClassNameMatcher(METHOD_NAMES[11], buildSendSimple());
        InterceptorBinding sendBinding2 =
                new InterceptorBinding(sendMatcher2, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding2);

        MethodMatcher sendMatcher3 =
                new MethodMatcher(METHOD_NAMES[6], buildSendSimple());
        InterceptorBinding sendBinding3 =
                new InterceptorBinding(sendMatcher3, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding3);

        // attachDestinationRule changes the list it is given and returns that same list. Because
        // buildSendSimple returns a fresh list here, sendBinding1's descriptors are not affected.
        ClassNameMatcher sendMatcher4 =
                new ClassNameMatcher(METHOD_NAMES[8],
                        attachDestinationRule(buildSendSimple()));
        InterceptorBinding sendBinding4 =
                new InterceptorBinding(sendMatcher4, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding4);

        ClassNameMatcher sendMatcher5 =
                new ClassNameMatcher(METHOD_NAMES[8],
                        attachDestinationRule(buildSendDescriptors()));
        InterceptorBinding sendBinding5 =
                new InterceptorBinding(sendMatcher5, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding5);

        // buildSingleSend gives only the two-parameter send descriptor, so this entry-10 matcher
        // does not cover the five-parameter form.
        ClassNameMatcher sendMatcher6 =
                new ClassNameMatcher(METHOD_NAMES[10], buildSingleSend());
        InterceptorBinding sendBinding6 =
                new InterceptorBinding(sendMatcher6, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding6);

        ClassNameMatcher matcher7 =
                new ClassNameMatcher(METHOD_NAMES[8], buildSendDescriptors());
        InterceptorBinding binding7 =
                new InterceptorBinding(matcher7, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(binding7);

        ClassNameMatcher sendMatcher7 =
                new ClassNameMatcher(METHOD_NAMES[11], buildSendDescriptors());
        InterceptorBinding sendBinding7 =
                new InterceptorBinding(sendMatcher7, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding7);

        MethodMatcher matcher8 =
                new MethodMatcher(METHOD_NAMES[6], buildSendDescriptors());
        InterceptorBinding binding8 =
                new InterceptorBinding(matcher8, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(binding8);

        ClassNameMatcher recvMatcher1 =
                new ClassNameMatcher(METHOD_NAMES[8], buildReceiveSimple());
        InterceptorBinding recvBinding1 =
                new InterceptorBinding(recvMatcher1, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(recvBinding1);

        ClassNameMatcher recvMatcher2 =
                new ClassNameMatcher(METHOD_NAMES[11], buildReceiveSimple());
        InterceptorBinding recvBinding2 =
                new InterceptorBinding(recvMatcher2, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(recvBinding2);

        MethodMatcher sendMatcher8 =
                new MethodMatcher(METHOD_NAMES[6], buildReceiveSimple());
        InterceptorBinding sendBinding8 =
                new InterceptorBinding(sendMatcher8, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding8);

        ClassNameMatcher sendMatcher9 =
                new ClassNameMatcher(METHOD_NAMES[8], buildReceiveDescriptors());
        InterceptorBinding sendBinding9 =
                new InterceptorBinding(sendMatcher9, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding9);

        ClassNameMatcher sendMatcher10 =
                new ClassNameMatcher(METHOD_NAMES[11], buildReceiveDescriptors());
        InterceptorBinding sendBinding10 =
                new InterceptorBinding(sendMatcher10, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding10);

        MethodMatcher sendMatcher11 =
                new MethodMatcher(METHOD_NAMES[6], buildReceiveDescriptors());
        InterceptorBinding sendBinding11 =
                new InterceptorBinding(sendMatcher11, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding11);

        // Entry 9 receives only the two receiver lists; it has no send bindings.
        ClassNameMatcher sendMatcher12 =
                new ClassNameMatcher(METHOD_NAMES[9], buildReceiveSimple());
        InterceptorBinding sendBinding12 =
                new InterceptorBinding(sendMatcher12, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding12);

        ClassNameMatcher sendMatcher13 =
                new ClassNameMatcher(METHOD_NAMES[9], buildReceiveDescriptors());
        InterceptorBinding sendBinding13 =
                new InterceptorBinding(sendMatcher13, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding13);

        // Entry 7 pairs the simple send list with the alternate list built on SEND_METHOD_ALT
        // rather than SEND_METHOD.
        ClassNameMatcher sendMatcher14 =
                new ClassNameMatcher(METHOD_NAMES[7], buildSendSimple());
        InterceptorBinding sendBinding14 =
                new InterceptorBinding(sendMatcher14, JmsSendInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding14);

        ClassNameMatcher sendMatcher15 =
                new ClassNameMatcher(METHOD_NAMES[7], buildAltSendDescriptors());
        InterceptorBinding sendBinding15 =
                new InterceptorBinding(sendMatcher15, JmsReceiveInterceptor.class);
        instrumentationContext.getInterceptorRegistry().addBinding(sendBinding15);
    }

    /**
     * Adds PARAM_NAME to every descriptor of the given list.
     * @param list
     * @return the same list
     */
    private List<MethodDescriptor> attachDestinationRule(List<MethodDescriptor> list)
    {
        // When LoopFlags.breakAfterFirst is nonzero, only the first descriptor gets PARAM_NAME.
        // For example, with buildSendSimple's list the first descriptor's parameters become
        // DESTINATION_TYPE, PARAM_NAME and the second descriptor is left as built. When it is
        // zero, every descriptor gets the parameter.
        int loopFlag = LoopFlags.breakAfterFirst;
        for (int i = 0; i < list.size(); i++)
        {
            MethodDescriptor md = list.get(i);
            md.addParameter(PARAM_NAME);
            if (loopFlag != 0)
            {
                break;
            }
        }

        return list;
    }

    private List<MethodDescriptor> buildSendDescriptors()
    {
        // Two descriptors on SENDER_CLASS: the first has five parameters, SEND_METHOD,
        // DESTINATION_TYPE, MESSAGE_TYPE twice and SESSION_TYPE, and the second keeps only the
        // first two.
        List<MethodDescriptor> list = new ArrayList<MethodDescriptor>(2);

        MethodDescriptor md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(SEND_METHOD);
        md.addParameter(DESTINATION_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(SESSION_TYPE);
        list.add(md);

        md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(SEND_METHOD);
        md.addParameter(DESTINATION_TYPE);
        list.add(md);

        return list;
    }

    /**
     * @return Alternate method descriptors
     */
    private List<MethodDescriptor> buildAltSendDescriptors()
    {
        // Same shape as buildSendDescriptors, with SEND_METHOD_ALT in first place instead of
        // SEND_METHOD.
        List<MethodDescriptor> list = new ArrayList<MethodDescriptor>(2);

        MethodDescriptor md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(SEND_METHOD_ALT);
        md.addParameter(DESTINATION_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(SESSION_TYPE);
        list.add(md);

        md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(SEND_METHOD_ALT);
        md.addParameter(DESTINATION_TYPE);
        list.add(md);

        return list;
    }

    /**
     * Build the receiver descriptors
     * @return
     */
    private List<MethodDescriptor> buildReceiveDescriptors()
    {
        // Same shape as the send lists, but on RECEIVER_CLASS with RECEIVE_METHOD in first place.
        List<MethodDescriptor> list = new ArrayList<MethodDescriptor>(2);

        MethodDescriptor md = new MethodDescriptor(RECEIVER_CLASS, METHOD_SIGNATURE);
        md.addParameter(RECEIVE_METHOD);
        md.addParameter(DESTINATION_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(SESSION_TYPE);
        list.add(md);

        md = new MethodDescriptor(RECEIVER_CLASS, METHOD_SIGNATURE);
        md.addParameter(RECEIVE_METHOD);
        md.addParameter(DESTINATION_TYPE);
        list.add(md);

        return list;
    }

    private List<MethodDescriptor> buildSingleSend()
    {
        List<MethodDescriptor> list = new ArrayList<MethodDescriptor>(1);

        MethodDescriptor md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(SEND_METHOD);
        md.addParameter(DESTINATION_TYPE);
        list.add(md);

        return list;
    }

    private List<MethodDescriptor> buildSendSimple()
    {
        // The send lists without a leading method parameter: the first descriptor has only
        // DESTINATION_TYPE, and the second has DESTINATION_TYPE, MESSAGE_TYPE twice and
        // SESSION_TYPE.
        List<MethodDescriptor> mds = new ArrayList<MethodDescriptor>(2);
        MethodDescriptor md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(DESTINATION_TYPE);
        mds.add(md);

        md = new MethodDescriptor(SENDER_CLASS, METHOD_SIGNATURE);
        md.addParameter(DESTINATION_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(SESSION_TYPE);
        mds.add(md);

        return mds;
    }

    private List<MethodDescriptor> buildReceiveSimple()
    {
        // Mirrors buildSendSimple on RECEIVER_CLASS.
        List<MethodDescriptor> mds = new ArrayList<MethodDescriptor>(2);
        MethodDescriptor md = new MethodDescriptor(RECEIVER_CLASS, METHOD_SIGNATURE);
        md.addParameter(DESTINATION_TYPE);
        mds.add(md);

        md = new MethodDescriptor(RECEIVER_CLASS, METHOD_SIGNATURE);
        md.addParameter(DESTINATION_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(MESSAGE_TYPE);
        md.addParameter(SESSION_TYPE);
        mds.add(md);

        return mds;
    }

    /**
     * Service property listener
     */
    @Override
    public void servicePropertyChanged(String previous, final String propertyName, final String newPropValue)
    {
        // Changes to any other property are ignored, and so is the previous value; a null
        // propertyName would throw NullPointerException from equals.
        if (propertyName.equals(PROPERTY_NAME))
        {
            // Assigns a newly built set rather than changing the current one, which keeps
            // concurrent readers of getPackageNames consistent.
            packageNames = com.fenvetra.ee.util.string.StringUtils.splitToSet(newPropValue);
        }
    }

    /**
     * Returns the current package names.
     */
    public static Set<String> getPackageNames()
    {
        // Returns the shared field itself, not a copy; before any property change it is the
        // immutable empty set.
        return packageNames;
    }

    @Override
    protected String getEntryPointName()
    {
        return ENTRY_POINT_NAME;
    }

    // String constants are stored XOR-encoded; these two helpers decode them.
    private static char[] toXorChars(String s) {
        // A one-character input is XORed with 109 (0x6d) here and then with 0x47 at position 0 in
        // xorDecrypt, so its net key is 0x2a; longer inputs pass through unchanged.
        int key = 109;
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] = (char) (data[0] ^ key);
        }
        return data;
    }

    private static String xorDecrypt(char[] data) {
        for (int i = 0; i < data.length; i++) {
            int key;
            // The key cycles with the position modulo 5: positions 0 and 5 use 0x47, and position
            // 8 uses 0x66.
            switch (i % 5) {
                case 0:
                    key = 0x47;
                    break;
                case 1:
                    key = 0x16;
                    break;
                case 2:
                    key = 0x3b;
                    break;
                case 3:
                    key = 0x66;
                    break;
                default:
                    key = 0x6d;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(data).intern();
    }
}
