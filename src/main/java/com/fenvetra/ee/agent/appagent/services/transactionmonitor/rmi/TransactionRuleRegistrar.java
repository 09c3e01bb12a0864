/*
 * Builds groups of method-interception rules and applies them through the bytecode-instrumentation
 * engine. After attach stores the instrumentation context, register builds eight rule groups, each
 * pairing method matchers with interceptor classes, and passes every group to runRules, which
 * feeds its bindings into a fresh PojoInterceptorRegistrar and applies them. All class-name and
 * method text comes from static constants and a 42-entry table filled once during class
 * initialization by decodeString, which also creates the shared logger. Once all groups are
 * applied, RmiInterceptorBootstrap registers and installs further interceptors with the same
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomReceiverExitInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Each instance holds its own context and config handler, while the text constants, string table
 * and logger are static and shared by every instance.
 */
public class TransactionRuleRegistrar
{
    /**
     * Set only by attach, and passed to every registrar built in runRules and to the bootstrap
     * install, so attach must run before register.
     */
    private InstrumentationContext bciContext;
    /**
     * These public class-name constants and the private ones below are assigned once in the static
     * initializer, and each one serves as the first argument of a MethodMatcher.
     */
    public static final String cachedMapClassName;
    public static final String cachedMapMatchClassName;
    public static final String objectInterceptorClassName;
    public static final String socketExitClassName;
    public static final String socketClassName;
    private static final String mapCorrelationClassName;
    private static final String remoting3ClassName;
    /**
     * Created in the constructor and refreshed from the config manager on each configure call.
     */
    private final TraceSupport configHandler;
    /**
     * The build methods pick entries from this table by fixed index from 0 to 41, so reordering
     * the initializer changes which text each rule uses.
     */
    private static final String[] strings;
    /**
     * Assigned at the end of the static initializer, then used for info messages while groups are
     * built and for logging apply failures.
     */
    static Logger logger;

    public TransactionRuleRegistrar() {
        configHandler = new TraceSupport();
    }

    public void configure(final ConfigData configData, final IConfigManager manager) {
        // Only the manager is passed on to the handler's update; configData is not read here.
        configHandler.update(manager);
    }

    public void attach(final InstrumentationContext context, final SnapshotContext snapshotContext, final TransactionMatchPointConfig config, final ServiceEndpointRegistry endpoints) {
        // Only the instrumentation context is kept; the other arguments are not stored.
        bciContext = context;
    }

    /**
     * Order is the seven groups in registerAllRules, then the group from registerKeyRules, then
     * the bootstrap's register and install. Each group is built and applied before the next is
     * built, so a group's bindClass calls happen just before its own apply.
     */
    public void register() {
        registerAllRules();
        registerKeyRules();
        // Runs after every rule group has been applied; install receives the shared logger and the
        // same context that attach stored.
        RmiInterceptorBootstrap.register();
        RmiInterceptorBootstrap.install(TransactionRuleRegistrar.logger, bciContext);
    }

    public void applyConfig(final TransactionMatchPointConfig config) {
    }

    private void registerKeyRules() {
        runRules(buildJdbcRules());
    }

    private void registerAllRules() {
        // Groups are applied in this order, and a failed apply in one group is logged without
        // stopping the later ones.
        runRules(buildLoggingRules());
        runRules(buildCookieRules());
        runRules(buildServletRules());
        runRules(buildFilterRules());
        runRules(buildHeaderRules());
        runRules(buildParamRules());
        runRules(buildHttpRules());
    }

    private void runRules(final InterceptorRuleGroup group) {
        // Read once per group; when true, only the first binding is added, so a three-binding
        // group contributes just its first entry.
        final boolean stopAfterFirst = RmiExitCall.suppressFlag;
        // A new registrar for each group, so bindings never carry over from one group to the next.
        final PojoInterceptorRegistrar registrar = new PojoInterceptorRegistrar(TransactionRuleRegistrar.logger, bciContext);
        registrar.reset();
        // Iterates the group's bindings in insertion order; an empty group adds nothing but still
        // reaches apply.
        for (final InterceptorBinding binding : InterceptorRuleGroup.getBindings(group)) {
            registrar.add(binding);
            if (stopAfterFirst) {
                break;
            }
        }
        try {
            registrar.apply();
        }
        catch (BciEngineException2 ex) {
            // An engine failure is logged with the group's name and swallowed, so register goes on
            // with the next group and the bootstrap steps.
            ex.log(TransactionRuleRegistrar.logger, InterceptorRuleGroup.getName(group));
        }
    }

    /**
     * Three bindings: two matchers share descriptor1 and both target RmiDescriptorInterceptor,
     * differing only in their first argument; the third pairs descriptor2 with
     * WLSRMIClientCorrelationInterceptor and reuses the first matcher's first argument.
     */
    private InterceptorRuleGroup buildHttpRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[36], null);
        // Each interceptor class is registered under its own getName() before any binding in the
        // group refers to it.
        InterceptorClassRegistryBoot.bindClass(RmiDescriptorInterceptor.class.getName(), RmiDescriptorInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WLSRMIClientCorrelationInterceptor.class.getName(), WLSRMIClientCorrelationInterceptor.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[1], new String[] { TransactionRuleRegistrar.strings[39], TransactionRuleRegistrar.strings[38], TransactionRuleRegistrar.strings[40], TransactionRuleRegistrar.strings[34] });
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.strings[41], descriptor1);
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, RmiDescriptorInterceptor.class);
        // Bindings are appended in order, which is the order runRules adds them and decides which
        // one survives when the suppress flag keeps only the first.
        InterceptorRuleGroup.getBindings(group).add(binding1);
        MethodMatcher matcher2 = new MethodMatcher(TransactionRuleRegistrar.strings[35], descriptor1);
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, RmiDescriptorInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding2);
        MethodDescriptor descriptor2 = new MethodDescriptor(TransactionRuleRegistrar.strings[33], new String[] { TransactionRuleRegistrar.strings[37] });
        MethodMatcher matcher3 = new MethodMatcher(TransactionRuleRegistrar.strings[41], descriptor2);
        InterceptorBinding binding3 = new InterceptorBinding(matcher3, WLSRMIClientCorrelationInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding3);
        return group;
    }

    /**
     * A single binding of RmiCorrelationExitCall to a three-argument descriptor whose argument
     * array holds one entry.
     */
    private InterceptorRuleGroup buildServletRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[9], null);
        InterceptorClassRegistryBoot.bindClass(RmiCorrelationExitCall.class.getName(), RmiCorrelationExitCall.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[1], TransactionRuleRegistrar.strings[0], new String[] { TransactionRuleRegistrar.strings[4] });
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.strings[10], descriptor1);
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, RmiCorrelationExitCall.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        return group;
    }

    /**
     * Uses the same descriptor indices as buildServletRules (1, 0 and 4), but with a different
     * matcher target and JBossJrmpServerCorrelationInterceptor.
     */
    private InterceptorRuleGroup buildFilterRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[3], null);
        InterceptorClassRegistryBoot.bindClass(JBossJrmpServerCorrelationInterceptor.class.getName(), JBossJrmpServerCorrelationInterceptor.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[1], TransactionRuleRegistrar.strings[0], new String[] { TransactionRuleRegistrar.strings[4] });
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.strings[2], descriptor1);
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, JBossJrmpServerCorrelationInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        return group;
    }

    /**
     * Every matcher here takes a StringMatch of type EQUALS instead of a MethodDescriptor, with a
     * class-name constant as its first argument.
     */
    private InterceptorRuleGroup buildHeaderRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[8], null);
        InterceptorClassRegistryBoot.bindClass(RmiSocketExitCall.class.getName(), RmiSocketExitCall.class);
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.socketExitClassName, new StringMatch(StringMatchType.EQUALS, TransactionRuleRegistrar.strings[7]));
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, RmiSocketExitCall.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        InterceptorClassRegistryBoot.bindClass(RmiMapCorrelationInterceptor.class.getName(), RmiMapCorrelationInterceptor.class);
        MethodMatcher matcher2 = new MethodMatcher(TransactionRuleRegistrar.mapCorrelationClassName, new StringMatch(StringMatchType.EQUALS, TransactionRuleRegistrar.strings[5]));
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, RmiMapCorrelationInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding2);
        MethodMatcher matcher3 = new MethodMatcher(TransactionRuleRegistrar.remoting3ClassName, new StringMatch(StringMatchType.EQUALS, TransactionRuleRegistrar.strings[6]));
        InterceptorBinding binding3 = new InterceptorBinding(matcher3, JBossRemoting3ServerCorrelationInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding3);
        return group;
    }

    /**
     * Logs an info message, then binds RmiCachedMapInterceptor twice, once through a descriptor on
     * cachedMapClassName and once through an EQUALS match on cachedMapMatchClassName, and binds
     * RmiObjectInterceptor once.
     */
    private InterceptorRuleGroup buildLoggingRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[14], null);
        TransactionRuleRegistrar.logger.info(TransactionRuleRegistrar.strings[11]);
        InterceptorClassRegistryBoot.bindClass(RmiCachedMapInterceptor.class.getName(), RmiCachedMapInterceptor.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[13], TransactionRuleRegistrar.strings[0], new String[] { TransactionRuleRegistrar.strings[0] });
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.cachedMapClassName, descriptor1);
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, RmiCachedMapInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        MethodMatcher matcher2 = new MethodMatcher(TransactionRuleRegistrar.cachedMapMatchClassName, new StringMatch(StringMatchType.EQUALS, TransactionRuleRegistrar.strings[15]));
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, RmiCachedMapInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding2);
        InterceptorClassRegistryBoot.bindClass(RmiObjectInterceptor.class.getName(), RmiObjectInterceptor.class);
        MethodMatcher matcher3 = new MethodMatcher(TransactionRuleRegistrar.objectInterceptorClassName, new StringMatch(StringMatchType.EQUALS, TransactionRuleRegistrar.strings[12]));
        InterceptorBinding binding3 = new InterceptorBinding(matcher3, RmiObjectInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding3);
        return group;
    }

    /**
     * One binding of RmiSocketInterceptor on socketClassName, a constant separate from the
     * socketExitClassName used in buildHeaderRules.
     */
    private InterceptorRuleGroup buildCookieRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[17], null);
        InterceptorClassRegistryBoot.bindClass(RmiSocketInterceptor.class.getName(), RmiSocketInterceptor.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[1], TransactionRuleRegistrar.strings[0], new String[] { TransactionRuleRegistrar.strings[16] });
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.socketClassName, descriptor1);
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, RmiSocketInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        return group;
    }

    /**
     * Mixes both matcher styles: an EQUALS match for CustomReceiverExitInterceptor and a
     * descriptor match for WASIIOPServerCorrelationInterceptor, with an info message logged first.
     */
    private InterceptorRuleGroup buildParamRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[27], null);
        TransactionRuleRegistrar.logger.info(TransactionRuleRegistrar.strings[29]);
        InterceptorClassRegistryBoot.bindClass(CustomReceiverExitInterceptor.class.getName(), CustomReceiverExitInterceptor.class);
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.strings[30], new StringMatch(StringMatchType.EQUALS, TransactionRuleRegistrar.strings[32]));
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, CustomReceiverExitInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        InterceptorClassRegistryBoot.bindClass(WASIIOPServerCorrelationInterceptor.class.getName(), WASIIOPServerCorrelationInterceptor.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[31], TransactionRuleRegistrar.strings[26], new String[] { TransactionRuleRegistrar.strings[28] });
        MethodMatcher matcher2 = new MethodMatcher(TransactionRuleRegistrar.strings[25], descriptor1);
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, WASIIOPServerCorrelationInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding2);
        return group;
    }

    /**
     * Applied last of all groups, through registerKeyRules; its three bindings use two-argument
     * descriptors, and the first two share argument entry 21.
     */
    private InterceptorRuleGroup buildJdbcRules() {
        final InterceptorRuleGroup group = new InterceptorRuleGroup(this, TransactionRuleRegistrar.strings[23], null);
        InterceptorClassRegistryBoot.bindClass(RmiCorrelationInterceptor.class.getName(), RmiCorrelationInterceptor.class);
        MethodDescriptor descriptor1 = new MethodDescriptor(TransactionRuleRegistrar.strings[24], new String[] { TransactionRuleRegistrar.strings[21] });
        MethodMatcher matcher1 = new MethodMatcher(TransactionRuleRegistrar.strings[19], descriptor1);
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, RmiCorrelationInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding1);
        InterceptorClassRegistryBoot.bindClass(AgentFlags.class.getName(), AgentFlags.class);
        MethodDescriptor descriptor2 = new MethodDescriptor(TransactionRuleRegistrar.strings[1], new String[] { TransactionRuleRegistrar.strings[21] });
        MethodMatcher matcher2 = new MethodMatcher(TransactionRuleRegistrar.strings[22], descriptor2);
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, AgentFlags.class);
        InterceptorRuleGroup.getBindings(group).add(binding2);
        InterceptorClassRegistryBoot.bindClass(SpringRmiEntryInterceptor.class.getName(), SpringRmiEntryInterceptor.class);
        MethodDescriptor descriptor3 = new MethodDescriptor(TransactionRuleRegistrar.strings[1], new String[] { TransactionRuleRegistrar.strings[18] });
        MethodMatcher matcher3 = new MethodMatcher(TransactionRuleRegistrar.strings[20], descriptor3);
        InterceptorBinding binding3 = new InterceptorBinding(matcher3, SpringRmiEntryInterceptor.class);
        InterceptorRuleGroup.getBindings(group).add(binding3);
        return group;
    }

    /**
     * Returns the characters as a new array from toCharArray; a one-character array first has that
     * character XORed with '>' (62). Together with decodeString's index-0 key of 16, a single
     * character c ends up as c ^ 62 ^ 16, which is c ^ 46, while longer arrays reach decodeString
     * unchanged.
     */
    private static char[] encodeChars(final String s) {
        final char[] chars = (char[])(Object)s.toCharArray();
        if (chars.length == 1) {
            final char[] target = chars;
            final int first = 0;
            target[first] ^= '>';
        }
        return chars;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decodeString(final char[] array) {
        // Works in place, so the caller's array is overwritten; here each array comes fresh from
        // encodeChars, so nothing else sees the change.
        final int length = array.length;
        for (int index = 0; length > index; ++index) {
            final char[] chars = array;
            final int position = index;
            final char c = chars[position];
            int key = 0;
            // The key cycles with the index: 0 uses 16, 1 uses 103, 2 uses 8, 3 uses 57, 4 uses
            // 62, and 5 starts over at 16. For example, index 7 gives 7 % 5 = 2 and key 8.
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 103;
                    break;
                }
                case 2: {
                    key = 8;
                    break;
                }
                case 3: {
                    key = 57;
                    break;
                }
                default: {
                    key = 62;
                    break;
                }
            }
            // XOR is its own inverse, so applying the same key again would restore the input
            // character; both operands fit in 16 bits, so the cast back to char loses nothing.
            chars[position] = (char)(c ^ key);
        }
        // Interned, so equal decoded texts share one String instance across the table and the
        // constants.
        return new String(array).intern();
    }

    static {
        // Filled locally and published to strings only after all 42 entries are set.
        final String[] values = new String[42];
        // The class-name constants are decoded before the table, and every value passes through
        // encodeChars and then decodeString.
        remoting3ClassName = decodeString(encodeChars(""));
        socketExitClassName = decodeString(encodeChars(""));
        cachedMapClassName = decodeString(encodeChars(""));
        cachedMapMatchClassName = decodeString(encodeChars(""));
        objectInterceptorClassName = decodeString(encodeChars(""));
        socketClassName = decodeString(encodeChars(""));
        mapCorrelationClassName = decodeString(encodeChars(""));
        values[0] = decodeString(encodeChars(""));
        values[1] = decodeString(encodeChars(""));
        values[2] = decodeString(encodeChars(""));
        values[3] = decodeString(encodeChars(""));
        values[4] = decodeString(encodeChars(""));
        values[5] = decodeString(encodeChars(""));
        values[6] = decodeString(encodeChars(""));
        values[7] = decodeString(encodeChars(""));
        values[8] = decodeString(encodeChars(""));
        values[9] = decodeString(encodeChars(""));
        values[10] = decodeString(encodeChars(""));
        values[11] = decodeString(encodeChars(""));
        values[12] = decodeString(encodeChars(""));
        values[13] = decodeString(encodeChars(""));
        values[14] = decodeString(encodeChars(""));
        values[15] = decodeString(encodeChars(""));
        values[16] = decodeString(encodeChars(""));
        values[17] = decodeString(encodeChars(""));
        values[18] = decodeString(encodeChars(""));
        values[19] = decodeString(encodeChars(""));
        values[20] = decodeString(encodeChars(""));
        values[21] = decodeString(encodeChars(""));
        values[22] = decodeString(encodeChars(""));
        values[23] = decodeString(encodeChars(""));
        values[24] = decodeString(encodeChars(""));
        values[25] = decodeString(encodeChars(""));
        values[26] = decodeString(encodeChars(""));
        values[27] = decodeString(encodeChars(""));
        values[28] = decodeString(encodeChars(""));
        values[29] = decodeString(encodeChars(""));
        values[30] = decodeString(encodeChars(""));
        values[31] = decodeString(encodeChars(""));
        values[32] = decodeString(encodeChars(""));
        values[33] = decodeString(encodeChars(""));
        values[34] = decodeString(encodeChars(""));
        values[35] = decodeString(encodeChars(""));
        values[36] = decodeString(encodeChars(""));
        values[37] = decodeString(encodeChars(""));
        values[38] = decodeString(encodeChars(""));
        values[39] = decodeString(encodeChars(""));
        values[40] = decodeString(encodeChars(""));
        values[41] = decodeString(encodeChars(""));
        strings = values;
        // The logger name is decoded the same way; class initialization finishes before any
        // instance exists, so the logger is always set by the time an instance method uses it.
        TransactionRuleRegistrar.logger = Logger.getLogger(decodeString(encodeChars("")));
    }
}
