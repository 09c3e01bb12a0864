/*
 * Intercepts outgoing RabbitMQ calls as JMS exit points and builds their backend names and
 * identifying properties: host, port, routing key and exchange. The values come by reflection from
 * one of two places. collectProperties reads the exit-call context and serves formatName and
 * formatParameter, which caches the map on the context. collectParameters reads the intercepted
 * arguments and nameScheme. buildDisplayName chooses among the connection's text when ruleConfig
 * is enabled, a name composed from command properties, and the backend definition's own name.
 * getInstance creates one shared instance on demand, and the static block must fill strings before
 * keyNames and defaultNames, which derive from it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RabbitMQExitCallConstants;
import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.collections.bounded.BoundedCacheMode;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RabbitMQExitCall extends AbstractExitCallInterceptor {
    private static final Logger logger;
    private static final String emptyString = "";
    /**
     * Holds at most 500 entries, mapping connection objects to their toString text. The
     * three-argument buildDisplayName reuses each connection's text while it stays cached.
     */
    private final Cache<Object, String> cache = new BoundedCache<Object, String>(500, BoundedCacheMode.DEFAULT, strings[9], strings[8]);
    private static RabbitMQExitCall instance;
    /**
     * Property key for each constant, lowercased. It is filled once in the static block and
     * afterwards only read through lookupKeyName.
     */
    private static final Map<RabbitMQExitCallConstants, String> keyNames;
    /**
     * Five entries: a separate constant, then the host, port, routing key and exchange keys in
     * that order. It is passed to composeName together with the equally long nameValues.
     */
    private static final String[] defaultNames;
    private static final String[] nameValues;
    private static final String[] strings;
    /**
     * When nonzero, collected host names are replaced by the fallback host constant and
     * buildDisplayName returns the backend name instead of the composed one.
     * AbstractThreadLocalInvoker.process also reads this flag.
     */
    static public int debugFlag2;
    static public int applyCount;

    private static Map<RabbitMQExitCallConstants, String> buildKeyNameMap() {
        // Sized to the enum's constant count; four keys are stored.
        Map<RabbitMQExitCallConstants, String> result = new HashMap<RabbitMQExitCallConstants, String>(RabbitMQExitCallConstants.values().length);
        result.put(RabbitMQExitCallConstants.HOST, strings[0].toLowerCase());
        result.put(RabbitMQExitCallConstants.PORT, strings[3].toLowerCase());
        result.put(RabbitMQExitCallConstants.ROUTING_KEY, strings[6].toLowerCase());
        result.put(RabbitMQExitCallConstants.EXCHANGE, strings[2].toLowerCase());
        return result;
    }

    /**
     * Checks without locking first. createInstance repeats the check under the class lock, so two
     * threads that both see null still create only one instance.
     */
    public static RabbitMQExitCall getInstance() {
        if (instance != null) return instance;
        RabbitMQExitCall.createInstance();
        return instance;
    }

    private synchronized static RabbitMQExitCall createInstance() {
        if (instance != null) return instance;
        instance = new RabbitMQExitCall();
        return instance;
    }

    private RabbitMQExitCall() {
    }

    /**
     * The array length equals the number of identity adapters, and every element is left null.
     */
    @Override
    public String[] getParameterNames() {
        return new String[BackendDefinition.getInstance().getIdentityAdapters().length];
    }

    /**
     * Joins host, port, routing key and exchange from a freshly collected map, using emptyString
     * between them. StringBuilder writes a missing value as the text null. Any exception is logged
     * and null is returned.
     */
    @Override
    public String formatName(ExitCallContext callContext, Object nameScheme) {
        RabbitMqExitCallContext context = (RabbitMqExitCallContext)callContext;
        StringBuilder name = new StringBuilder();
        try {
            Map<String, String> properties = this.collectProperties(context);
            name.append(properties.get(strings[0])).append(emptyString);
            name.append(properties.get(strings[3])).append(emptyString);
            name.append(properties.get(strings[6])).append(emptyString);
            name.append(properties.get(strings[2]));
        }
        catch (Exception e) {
            logger.error(strings[11] + e.toString() + strings[14], e);
            return null;
        }
        return name.toString();
    }

    /**
     * Three outcomes. With ruleConfig enabled, the name comes from nameScheme's connection plus
     * methodParams[0] and [1]. Otherwise, non-empty cmdProperties give the composeName result when
     * debugFlag2 is zero. In all other cases the backend definition's name is used. A
     * ReflectionException2 returns the fallback strings[12] and is logged only when unexpected.
     */
    @Override
    protected String buildDisplayName(Object nameScheme, String classType, String memberNameSig, Object[] methodParams, Throwable runtimeException, Object methodReturnValue, ExitCallContext context, Map<String, String> cmdProperties, Map<String, String> cmdParameters) {
        try {
            if (this.ruleConfig.isEnabled()) {
                return this.buildDisplayName(nameScheme, methodParams[0], methodParams[1]);
            }
            BackendDefinition backend = context.getBackendDefinition();
            String name;
            if (cmdProperties != null && !cmdProperties.isEmpty()) {
                name = this.composeName(defaultNames, nameValues, cmdProperties, backend);
                if (debugFlag2 == 0) {
                    return name;
                }
            }
            name = backend.getName();
            return name;
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[13], e);
            }
            return strings[12];
        }
    }

    @Override
    protected String getSeparator() {
        return emptyString;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    /**
     * Collects the property map once per context and stores it there, so later adapters for the
     * same call reuse it. A failure is logged with the adapter's property name and null is
     * returned.
     */
    @Override
    public String formatParameter(BackendNamingStrategy identAdapter, ExitCallContext exitCall, Object nameScheme) {
        RabbitMqExitCallContext context = (RabbitMqExitCallContext)exitCall;
        String param = null;
        try {
            Map<String, String> properties = context.getCachedProperties();
            if (properties == null) {
                properties = this.collectProperties(context);
                context.setCachedProperties(properties);
            }
            param = properties.get(identAdapter.getPropertyName());
        }
        catch (Exception e) {
            logger.error(strings[11] + e.toString() + strings[10] + identAdapter.getPropertyName(), e);
        }
        return param;
    }

    /**
     * Entries added before a reflection failure stay in the returned map, and expected failures
     * are not logged.
     */
    private Map<String, String> collectProperties(RabbitMqExitCallContext context) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        Object bindObj = context.getInvokedObject();
        Object exchangeObj = context.getExchange();
        Object routingObj = context.getRoutingKey();
        try {
            Object connObj;
            // With no invoked object or no connection, host and port are left out entirely. A
            // connection with no host name gets the fallback host constant instead.
            if (bindObj != null && (connObj = ReflectionHelper.invokeNoArgMethod(bindObj, strings[1])) != null) {
                Object portObj = ReflectionHelper.invokeNoArgMethod(connObj, strings[7]);
                String hostName = RabbitMQConnectionHelper.getHostName(connObj);
                if (hostName != null) {
                    properties.put(strings[0], hostName);
                    if (debugFlag2 != 0) {
                        properties.put(strings[0], strings[4]);
                    }
                } else {
                    properties.put(strings[0], strings[4]);
                }
                if (portObj != null) {
                    properties.put(strings[3], portObj.toString());
                }
            }
            if (routingObj != null) {
                properties.put(strings[6], routingObj.toString());
            }
            if (exchangeObj != null) {
                properties.put(strings[2], exchangeObj.toString());
            }
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[5], e);
            }
        }
        return properties;
    }

    /**
     * Follows the same rules as collectProperties, but takes the connection factory from
     * nameScheme and the exchange and routing key from methodParams[0] and [1]. It stores entries
     * under the lowercased keys from keyNames, so the call needs at least two arguments.
     */
    @Override
    protected Map<String, String> collectParameters(Object nameScheme, String classType, String memberNameSig, Object[] methodParams, Throwable runtimeException, Object methodReturnValue, ExitCallContext context) throws Exception {
        HashMap<String, String> parameters = new HashMap<String, String>();
        Object connectionFactoryObj = nameScheme;
        try {
            Object connObj = null;
            Object portObj = null;
            if (connectionFactoryObj != null) {
                connObj = ReflectionHelper.invokeNoArgMethod(connectionFactoryObj, strings[1]);
                portObj = connObj != null ? ReflectionHelper.invokeNoArgMethod(connObj, strings[7]) : null;
            }
            Object exchangeObj = methodParams[0];
            Object routingKeyObj = methodParams[1];
            // Reached even when nameScheme or its connection is null, so the host entry is set
            // from whatever getHostName returns, or else from the fallback constant.
            String hostName = RabbitMQConnectionHelper.getHostName(connObj);
            if (hostName != null) {
                parameters.put(RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.HOST), hostName);
                if (debugFlag2 != 0) {
                    parameters.put(RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.HOST), strings[4]);
                }
            } else {
                parameters.put(RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.HOST), strings[4]);
            }
            if (portObj != null) {
                parameters.put(RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.PORT), portObj.toString());
            }
            if (routingKeyObj != null) {
                parameters.put(RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.ROUTING_KEY), routingKeyObj.toString());
            }
            if (exchangeObj != null) {
                parameters.put(RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.EXCHANGE), exchangeObj.toString());
            }
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[5], e);
            }
        }
        return parameters;
    }

    private String buildDisplayName(Object connectionFactoryObj, Object exchange, Object routingKey) throws ReflectionException2 {
        // Starts from the connection's cached text. Exchange and routing key are appended only
        // when non-blank after trimming, so a routing key of only spaces adds nothing.
        Object connObj = ReflectionHelper.invokeNoArgMethod(connectionFactoryObj, strings[1]);
        String url = this.cache.get(connObj);
        if (url == null) {
            url = connObj.toString();
            this.cache.put(connObj, url);
        }
        StringBuilder displayName = new StringBuilder(url);
        if (exchange != null && exchange.toString().trim().length() > 0) {
            displayName.append(exchange).append(emptyString);
        }
        if (routingKey != null && routingKey.toString().trim().length() > 0) {
            displayName.append(routingKey);
        }
        return displayName.toString();
    }

    private static String lookupKeyName(RabbitMQExitCallConstants key) {
        return keyNames.get(key);
    }

    /**
     * Gives other classes in this package this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }

    // Prepares an encoded string constant for decoding.
    private static char[] toXorChars(String ptn) {
        char[] charArray = ptn.toCharArray();
        if (charArray.length == 1) {
            // Changes only one-character inputs; longer ones pass to decodeString unchanged.
            charArray[0] ^= 2;
        }
        return charArray;
    }

    // Decodes a string constant with a rolling five-value XOR key.
    private static String decodeString(char[] encChars) {
        int length = encChars.length;
        char[] charArray = encChars;
        int index = 0;
        while (length > index) {
            char ch = charArray[index];
            // Decodes in place, choosing each index's key by index % 5, so index 6 uses the second
            // value.
            int xor = switch (index % 5) {
                case 0 -> 40;
                case 1 -> 17;
                case 2 -> 48;
                case 3 -> 115;
                default -> 2;
            };
            charArray[index] = (char)(ch ^ xor);
            ++index;
        }
        return new String(charArray).intern();
    }

    static {
        // Order matters: buildKeyNameMap reads strings, and defaultNames reads keyNames through
        // lookupKeyName, so each must be set before the next.
        strings = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
        logger = Logger.getLogger(decodeString(toXorChars("")));
        keyNames = RabbitMQExitCall.buildKeyNameMap();
        defaultNames = new String[]{decodeString(toXorChars("")), RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.HOST), RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.PORT), RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.ROUTING_KEY), RabbitMQExitCall.lookupKeyName(RabbitMQExitCallConstants.EXCHANGE)};
        // Same length as defaultNames, with every element starting as null.
        nameValues = new String[defaultNames.length];
    }
}
