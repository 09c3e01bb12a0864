/*
 * Builds the backend identity and property map for an intercepted JMS call. configure installs a
 * shared ExitCallCollection of backend definitions. buildExitCall then either names the backend
 * after the destination (default naming) or matches a definition, resolves a name through
 * resolveProperty, and stores both on the instance. buildExitCallProperties and resolveDisplayName
 * read that stored definition, so under custom naming they rely on buildExitCall having run first
 * on the same instance. Host, port and version come from JmsConnectionInfo using the class loader
 * of the intercepted object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCollection;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsExitCall extends AbstractExitCall {
    /**
     * Shared by all instances and replaced as a whole by configure; volatile so intercepting
     * threads see a collection installed on another thread.
     */
    private static volatile ExitCallCollection exitCalls;
    private static Logger logger;
    /**
     * Log and fallback texts picked by index; in resolveProperty, messages[22] is what an empty
     * resolved value is replaced with.
     */
    private static final String[] messages;
    /**
     * Set by buildExitCall only on the custom-naming path; it stays null under default naming or
     * before buildExitCall runs.
     */
    private BackendDefinition definition;
    private String resolvedName;
    /**
     * Property names handed to formatDisplayName with propertyValues; slots 1 to 6 hold the
     * JMSExitCallConstants names vendor, destination name, destination type, host, port and major
     * version, in that order.
     */
    private static final String[] propertyKeys;
    private static final String[] propertyValues;
    public static int invocationCount;

    public JmsExitCall(MethodExecutionEnvironment env, ExitCallConfig exitCallConfig) {
        super(env, exitCallConfig);
        // Under custom naming, buildExitCallProperties throws IllegalStateException until
        // buildExitCall sets a definition.
        definition = null;
    }

    public static void configure(List<BackendDefinition> definitionList, boolean enabled) {
        // A single assignment, so readers see either the old or the new collection, never a partly
        // built one.
        exitCalls = new ExitCallCollection(enabled, definitionList, BackendDefinition.getDefault());
    }

    @Override
    public boolean isEnabled() {
        // Before configure runs, this reads the no-argument collection created in the static
        // block, so it does not hit a null field.
        return exitCalls.isEnabled();
    }

    @Override
    public String[] createCommandArgs() {
        // A new array per call, with one slot per property name of the default definition, to be
        // passed to the matching and name-resolution steps.
        return new String[BackendDefinition.getDefault().getPropertyNames().length];
    }

    @Override
    public String resolveProperty(BackendNamingStrategy namingStrategy, ExitCallContext exitCallContext, Object obj) {
        // Computed for every call, even on branches that read only exitCall fields.
        ClassLoader currentClassLoader = ClassLoaderResolver.getClassLoader(this.environment.getInvokedObject());
        if (namingStrategy.getName().equals(messages[14])) {
            String destinationName = this.exitCall.getDestinationName();
            return !StringUtils.isEmpty(destinationName) ? destinationName : messages[22];
        } else if (namingStrategy.getName().equals(messages[17])) {
            // A null destination type throws NullPointerException from toString before the
            // emptiness test.
            String destinationType = this.exitCall.getDestinationType().toString();
            return !StringUtils.isEmpty(destinationType) ? destinationType : messages[22];
        } else if (namingStrategy.getName().equals(messages[10])) {
            try {
                // The host is looked up twice: once for the emptiness test and again for the
                // returned value.
                return !StringUtils.isEmpty(JmsConnectionInfo.getHost(currentClassLoader)) ? JmsConnectionInfo.getHost(currentClassLoader) : messages[22];
            } catch (Exception e) {
                logger.warn(messages[16], e);
                return null;
            }
        } else if (namingStrategy.getName().equals(messages[18])) {
            try {
                return !StringUtils.isEmpty(JmsConnectionInfo.getPort(currentClassLoader)) ? JmsConnectionInfo.getPort(currentClassLoader) : messages[22];
            } catch (Exception e2) {
                logger.warn(messages[20], e2);
                return null;
            }
        } else if (namingStrategy.getName().equals(messages[13])) {
            try {
                return !StringUtils.isEmpty(JmsConnectionInfo.getMajorVersion(currentClassLoader)) ? JmsConnectionInfo.getMajorVersion(currentClassLoader) : messages[22];
            } catch (Exception e3) {
                logger.warn(messages[21], e3);
                return null;
            }
        } else if (namingStrategy.getName().equals(messages[15])) {
            return !StringUtils.isEmpty(this.exitCall.getVendor()) ? this.exitCall.getVendor() : messages[22];
        } else {
            logger.debug(messages[19] + namingStrategy.getName());
            // The unknown name goes both to the debug log and into the exception text, between
            // messages[12] and messages[11].
            throw new IllegalStateException(messages[12] + namingStrategy.getName() + messages[11]);
        }
    }

    @Override
    public BackendKey buildExitCall() {
        try {
            ExitCallContext exitCallContext = TransactionMonitorService.getTransactionMonitor().createExitCallContext();
            String destinationName = JmsConnectionInfo.getDestinationName(this.environment.getInvokedObject());
            // Stored on the context before branching, so both naming paths and later property
            // building can see it.
            exitCallContext.setDestinationName(destinationName);
            if (exitCalls.getDefinitions() == null || exitCalls.getDefinitions().isEmpty()) {
                // A null or empty definition list logs a warning with the exit point type and
                // yields no key.
                logger.warn(messages[4] + exitCallContext.getExitPointType().name());
                return null;
            }
            if (exitCalls.isDefaultNaming()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[3]);
                }
                // The first definition is used as it stands, and this.definition is left unchanged
                // on this path.
                exitCallContext.setBackendDefinition((BackendDefinition) exitCalls.getDefinitions().get(0));
                return createBackendKey(destinationName);
            }
            String[] commandArgs = createCommandArgs();
            // Matching must come before name resolution, because resolveBackendName takes the
            // matched definition; both share the same commandArgs array.
            this.definition = findMatchingDefinition(exitCalls.getDefinitions(), commandArgs, exitCallContext, this.environment.getInvokedObject());
            this.resolvedName = resolveBackendName(this.definition, commandArgs, exitCallContext, this.environment.getInvokedObject());
            exitCallContext.setBackendDefinition(this.definition);
            return createBackendKey(this.resolvedName);
        } catch (Exception e) {
            // Any exception, such as a failing destination lookup, is logged with messages[5], and
            // the caller gets null instead of a thrown error.
            logger.error(messages[5], e);
            return null;
        }
    }

    @Override
    protected Map<String, String> buildExitCallProperties(ExitCallContext exitCallContext) throws Exception {
        if (!exitCalls.isDefaultNaming()) {
            if (this.definition != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(messages[8] + this.definition.getName() + messages[7]);
                }
                // Uses a fresh argument array, not the one filled during buildExitCall.
                return collectDefinitionProperties(createCommandArgs(), this.definition, exitCallContext, this.environment.getInvokedObject());
            }
            throw new IllegalStateException(messages[6]);
        } else if (!logger.isDebugEnabled()) {
            return buildDestinationProperties();
        } else {
            logger.debug(messages[9]);
            return buildDestinationProperties();
        }
    }

    /**
     * Builds six entries keyed by JMSExitCallConstants names through enumNameCopy. The destination
     * type is set to the QUEUE constant whatever the real destination is. Host, port and version
     * are read in order inside one try, so if getPort throws, the host entry is kept, port and
     * version are absent, and a warning naming the environment is logged.
     */
    protected Map<String, String> buildDestinationProperties() throws Exception {
        int i = invocationCount;
        HashMap hashMap = new HashMap();
        hashMap.put(EnumUtils.enumNameCopy(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME), JmsConnectionInfo.getDestinationName(this.environment.getInvokedObject()));
        hashMap.put(EnumUtils.enumNameCopy(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE), EnumUtils.enumNameCopy(MessageDestinationType.QUEUE, MessageDestinationType.QUEUE));
        ClassLoader classLoader = ClassLoaderResolver.getClassLoader(this.environment.getInvokedObject());
        try {
            hashMap.put(EnumUtils.enumNameCopy(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST), JmsConnectionInfo.getHost(classLoader));
            hashMap.put(EnumUtils.enumNameCopy(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT), JmsConnectionInfo.getPort(classLoader));
            hashMap.put(EnumUtils.enumNameCopy(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION), JmsConnectionInfo.getMajorVersion(classLoader));
        } catch (Exception e) {
            logger.warn(messages[1] + this.environment, e);
        }
        // The vendor is added outside the try, so it is present even when the connection lookups
        // fail.
        hashMap.put(EnumUtils.enumNameCopy(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR), this.exitCall.getVendor());
        if (logger.isDebugEnabled()) {
            logger.debug(messages[0] + this.environment + messages[2] + hashMap);
        }
        if (i != 0) {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
        return hashMap;
    }

    @Override
    protected String resolveDisplayName(Map<String, String> map, Map<String, String> map2) {
        String str;
        int i = invocationCount;
        String vendor = this.exitCall.getVendor();
        if (exitCalls.isDefaultNaming()) {
            return this.exitCall.getVendor() + "" + map.get(EnumUtils.enumName(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        }
        if (this.definition != null) {
            // The null check must come first so that isEmpty is never called on a null map.
            if (map == null || map.isEmpty()) {
                str = this.definition.getName();
            } else {
                str = formatDisplayName(propertyKeys, propertyValues, map, this.definition);
                if (i != 0) {
                    str = this.definition.getName();
                }
            }
        } else {
            // Reached under custom naming when buildExitCall has not stored a definition.
            str = vendor;
        }
        if (AFastMethodInterceptor.controlFlag) {
            invocationCount = i + 1;
        }
        return str;
    }

    // Reverses the single-character masking applied to obfuscated literals.
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        // Leaves input untouched unless it is exactly one character, which is XORed with 0x61.
        if (chars.length == 1) {
            chars[0] ^= 0x61;
        }
        return chars;
    }

    // XORs each character with a five-value rotating key.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Position modulo 5 picks the key: positions 0 and 5 use 20, and position 8 uses 2 (8
            // % 5 = 3).
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // propertyKeys and propertyValues are built together so that their indexes line up one to
        // one; propertyValues starts as nulls.
        String[] strArr = new String[7];
        strArr[0] = decodeString(decodeChars(""));
        strArr[1] = JMSExitCallConstants.VENDOR.name();
        strArr[2] = JMSExitCallConstants.DESTINATION_NAME.name();
        strArr[3] = JMSExitCallConstants.DESTINATION_TYPE.name();
        strArr[4] = JMSExitCallConstants.HOST.name();
        strArr[5] = JMSExitCallConstants.PORT.name();
        strArr[6] = JMSExitCallConstants.MAJOR_VERSION.name();
        propertyKeys = strArr;
        propertyValues = new String[propertyKeys.length];
    }

    static {
        String[] strArr = new String[23];
        strArr[0] = decodeString(decodeChars(""));
        strArr[1] = decodeString(decodeChars(""));
        strArr[2] = decodeString(decodeChars(""));
        strArr[3] = decodeString(decodeChars(""));
        strArr[4] = decodeString(decodeChars(""));
        strArr[5] = decodeString(decodeChars(""));
        strArr[6] = decodeString(decodeChars(""));
        strArr[7] = decodeString(decodeChars(""));
        strArr[8] = decodeString(decodeChars(""));
        strArr[9] = decodeString(decodeChars(""));
        strArr[10] = decodeString(decodeChars(""));
        strArr[11] = decodeString(decodeChars(""));
        strArr[12] = decodeString(decodeChars(""));
        strArr[13] = decodeString(decodeChars(""));
        strArr[14] = decodeString(decodeChars(""));
        strArr[15] = decodeString(decodeChars(""));
        strArr[16] = decodeString(decodeChars(""));
        strArr[17] = decodeString(decodeChars(""));
        strArr[18] = decodeString(decodeChars(""));
        strArr[19] = decodeString(decodeChars(""));
        strArr[20] = decodeString(decodeChars(""));
        strArr[21] = decodeString(decodeChars(""));
        strArr[22] = decodeString(decodeChars(""));
        messages = strArr;
        // A default collection so that isEnabled and buildExitCall work before configure is first
        // called.
        exitCalls = new ExitCallCollection();
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }
}
