/*
 * Matches and names transactions from intercepted invocations that carry exactly four parameter
 * values. matchesRequest reads a header map from the third parameter and passes one header value
 * to registerFromProperties. nameFromScheme names the transaction from a value read off the second
 * parameter. Both call no-arg methods by name through ReflectionHelper, and every method name,
 * header key and log text comes from the keys table that decode builds at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AbstractJmsTransactionDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.RuleMatchHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RabbitMqDiscoveryNaming extends AbstractJmsTransactionDefinition {

    private static final Logger LOG = Logger.getLogger(decode(charsOf("")));
    /**
     * Per-instance matcher handed out by getMatcher.
     */
    private final TransactionMatcher collector = new RuleMatchHandler();

    public RabbitMqDiscoveryNaming(AgentContext agentContext) {
        super(agentContext);
    }

    @Override
    protected TransactionMatcher getMatcher() {
        return collector;
    }

    @Override
    protected boolean matchesRequest(TransactionContext3 context) {
        // The cast assumes the context is also an InvocationBuilder; the parameter values are
        // those of the intercepted call.
        Object[] params = ((InvocationBuilder)context).getInvocation().getParamValues();
        // Any other parameter count falls through to false without any reflection.
        if (params.length == 4) {
            Object headerWrapperObj = params[2];
            if (headerWrapperObj != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> headers = (Map<String, Object>) ReflectionHelper.invokeNoArgMethod(headerWrapperObj, keys[2]);
                    // A missing map or a missing header value means no match rather than an error.
                    if (headers == null) {
                        return false;
                    }
                    
                    Object correlationObject = headers.get(keys[1]);
                    if (correlationObject == null) {
                        return false;
                    }
                    
                    String correlation = correlationObject.toString();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(keys[3] + correlation + keys[4]);
                    }
                    
                    // The match outcome is whatever registerFromProperties returns for the header
                    // value's string form.
                    return registerFromProperties(correlation);
                } catch (ReflectionException2 e) {
                    // A reflection failure is logged and the method ends with false.
                    LOG.error(keys[0], e);
                }
                
            }
        }
        return false;
    }

    @Override
    protected String nameFromScheme(TransactionContext3 context, DetectionContext scheme) {
        Object[] params = ((InvocationBuilder)context).getInvocation().getParamValues();
        if (params.length == 4) {
            // The second parameter is the object the name is read from.
            Object msgObj = params[1];
            if (msgObj != null) {
                try {
                    Object routingKeyObject = ReflectionHelper.invokeNoArgMethod(msgObj, keys[9]);
                    if (routingKeyObject != null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(keys[8] + routingKeyObject + keys[5]);
                        }
                        
                        // The returned name is the toString of the reflected value.
                        return routingKeyObject.toString();
                    }
                } catch (ReflectionException2 e) {
                    LOG.error(keys[7], e);
                }
            }
        }
        // Fallback for every other path: wrong parameter count, null parameter, null reflected
        // value, or a reflection failure.
        return keys[6];
    }
    
    @Override
    public String nameFromNamingConfig(TransactionContext3 context, DiscoveryNamingConfig namingConifg) {
        // The naming config is not consulted; nameFromScheme never reads its scheme argument, so
        // passing null is fine.
        return nameFromScheme(context, (DetectionContext) null);
    }

    /**
     * Copies the string to a new array; a one-character array gets an extra XOR with a fixed mask
     * before decode sees it.
     */
    private static char[] charsOf(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 0x1d);
        return chars;
    }

    /**
     * XORs each char in place with one of five keys chosen by index mod 5. For example, index 7
     * gives 7 % 5 = 2 and uses the third key. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built after LOG during static initialisation, in this order; the methods above index into it
     * by position, so inserting an entry shifts every later index.
     */
    private final static String[] keys = new String[] { decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
            decode(charsOf("")), decode(charsOf("")),
    };


}
