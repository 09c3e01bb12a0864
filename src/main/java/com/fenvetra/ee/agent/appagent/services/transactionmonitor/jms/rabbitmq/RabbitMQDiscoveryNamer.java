/*
 * Decides whether an intercepted RabbitMQ message call forms a business transaction and names it,
 * reading everything from the call's first argument by reflection. matchesRequest calls a getter
 * on the message to get a properties object, takes a Map from it and looks up one entry. It passes
 * that entry's text to the inherited registerFromProperties, whose answer becomes the match
 * result. nameFromScheme reads a different value from the same properties object and returns its
 * text, or a fixed default name. Both accept only calls with one or two arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AbstractJmsTransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.RuleMatchHandler;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RabbitMQDiscoveryNamer
        extends AbstractJmsTransactionDefinition {
    private static final Logger logger = Logger.getLogger(xorDecodeString(xorDecodeChars("")));
    /**
     * Rule matcher returned by getMatcher; each namer instance has its own.
     */
    private final TransactionMatcher definitionPojo = new RuleMatchHandler();
    private static final String[] strings = {
            xorDecodeString(xorDecodeChars("")), xorDecodeString(xorDecodeChars("")),
            xorDecodeString(xorDecodeChars("")), xorDecodeString(xorDecodeChars("")),
            xorDecodeString(xorDecodeChars("")), xorDecodeString(xorDecodeChars("")),
            xorDecodeString(xorDecodeChars("")), xorDecodeString(xorDecodeChars("")),
            xorDecodeString(xorDecodeChars("")), xorDecodeString(xorDecodeChars("")),
            xorDecodeString(xorDecodeChars(""))
    };

    public RabbitMQDiscoveryNamer(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected TransactionMatcher getMatcher() {
        return this.definitionPojo;
    }

    /**
     * Every early return yields false: a wrong argument count, a null message, a null properties
     * object, a null map or a missing entry.
     */
    @Override
    protected boolean matchesRequest(TransactionContext3 requestContext) {
        boolean isMatch = false;
        // Assumes the request context is an InvocationBuilder; any other type throws
        // ClassCastException here.
        Object[] methodParams = ((InvocationBuilder)requestContext).getInvocation().getParamValues();
        if (!this.hasValidParams(methodParams)) return isMatch;
        Object messageObj = methodParams[0];
        if (messageObj == null) return isMatch;
        try {
            Object propertiesObj = ReflectionHelper.invokeNoArgMethod(messageObj, strings[3]);
            if (propertiesObj == null) {
                return isMatch;
            }
            // Raw cast. If the getter returns something other than a Map, the ClassCastException
            // is not caught below, since only ReflectionException2 is handled.
            Map map = (Map) ReflectionHelper.invokeNoArgMethod(propertiesObj, strings[10]);
            if (map == null) {
                return isMatch;
            }
            Object typeObj = map.get(strings[9]);
            if (typeObj == null) {
                return isMatch;
            }
            String typeName = typeObj.toString();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[8] + typeName + strings[7]);
            }
            isMatch = this.registerFromProperties(typeName);
        }
        catch (ReflectionException2 e) {
            logger.error(strings[6], e);
        }
        return isMatch;
    }

    /**
     * Falls back to the constant strings[2] when the argument count is wrong, the message or
     * properties object is null, the named value is null, or reflection fails.
     */
    @Override
    protected String nameFromScheme(TransactionContext3 requestContext, DetectionContext context) {
        Object[] methodParams = ((InvocationBuilder)requestContext).getInvocation().getParamValues();
        if (this.hasValidParams(methodParams)) {
            Object messageObj = methodParams[0];
            if (messageObj != null) {
                try {
                    Object messageType;
                    Object propertiesObj = ReflectionHelper.invokeNoArgMethod(messageObj, strings[3]);
                    // Uses the same properties getter as matchesRequest, but reads the value
                    // through a direct getter rather than through the map.
                    if (propertiesObj != null && (messageType = ReflectionHelper.invokeNoArgMethod(propertiesObj, strings[5])) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[0] + messageType + strings[4]);
                        }
                        return messageType.toString();
                    }
                }
                catch (ReflectionException2 e) {
                    logger.error(strings[1], e);
                }
            }
        }
        return strings[2];
    }

    /**
     * Ignores the naming config and passes a null DetectionContext; nameFromScheme does not read
     * that argument.
     */
    @Override
    public String nameFromNamingConfig(TransactionContext3 requestContext, DiscoveryNamingConfig discoveryNamingConfig) {
        return this.nameFromScheme(requestContext, (DetectionContext) null);
    }

    /**
     * For example, null and arrays of length 0 or 3 give false, while lengths 1 and 2 give true.
     */
    private boolean hasValidParams(Object[] params) {
        if (params == null) {
            return false;
        }
        if (params.length == 1 || params.length == 2) return true;
        return false;
    }

    // Prepares an encoded string constant for decoding.
    private static char[] xorDecodeChars(String encoded) {
        char[] charArray = encoded.toCharArray();
        // Changes only one-character inputs here; longer arrays pass through unchanged to
        // xorDecodeString.
        if (charArray.length == 1) {
            charArray[0] ^= 95;
        }
        return charArray;
    }

    // Decodes a string constant with a rolling five-value XOR key.
    private static String xorDecodeString(char[] encodedChars) {
        int length = encodedChars.length;
        char[] charArray = encodedChars;
        int index = 0;
        // Decodes in place in the given array, picking the key by index % 5, so index 7 uses slot
        // 2. Interning makes equal constants share one String.
        while (length > index) {
            char ch = charArray[index];
            int xor = switch (index % 5) {
                case 0 -> 109;
                case 1 -> 9;
                case 2 -> 11;
                case 3 -> 73;
                default -> 95;
            };
            charArray[index] = (char)(ch ^ xor);
            ++index;
        }
        return new String(charArray).intern();
    }
}
