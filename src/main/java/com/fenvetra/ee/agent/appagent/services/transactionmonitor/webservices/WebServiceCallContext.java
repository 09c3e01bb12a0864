/*
 * Gathers a web service call's service name, endpoint URL and operation name by reading fields
 * reflectively. The constructor does all the work: ReflectionHelper reads fields named in three
 * lists from the first parameter and from the invoked object, and WebServiceReflector turns two of
 * the results into strings. The getters only return what the constructor stored, and getSoapAction
 * returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Webservice implementation of WebServiceCallInfo that reflects on the invoked
 * object and its first parameter to retrieve the target name, endpoint,
 * and parameter value.
 */

public class WebServiceCallContext implements WebServiceCallInfo {
    private String targetName;
    private String endpoint;
    private String paramValue;

    /**
     * Fields are set in order paramValue, targetName, endpoint; an exception at any step,
     * including an empty parameter array at index 0 or a failed cast, is logged as a warning and
     * leaves that field and every later one null while earlier ones keep their values.
     */
    public WebServiceCallContext(MethodExecutionEnvironment details) {

        try {
            Object pojoPayload = ReflectionHelper.getFieldValue(details.getParamValues()[0], paramFieldNames);
            paramValue = WebServiceReflector.getValueString(pojoPayload);
            if (LOG.isDebugEnabled()) {
                LOG.debug(messageFormats[1] + paramValue);
            }
            Object pojoEndpoint = ReflectionHelper.getFieldValue(details.getInvokedObject(), invokedFieldNames);
            targetName = WebServiceReflector.getValueString(pojoEndpoint);
            if (LOG.isDebugEnabled()) {
                LOG.debug(messageFormats[0] + targetName);
            }
            // The field value is cast directly to String; a value of any other type throws
            // ClassCastException, which the catch below handles.
            endpoint = (String) ReflectionHelper.getFieldValue(details.getInvokedObject(), targetFieldNames);
            if (LOG.isDebugEnabled()) {
                LOG.debug(messageFormats[2] + endpoint);
            }
        } catch (Exception e) {
            LOG.warn(messageFormats[3], e);
        }
    }

    public String getServiceName() {
        return targetName;
    }

    public String getEndpointUrl() {
        return endpoint;
    }

    /**
     * The operation name is the value read from the first parameter, not from the invoked object.
     */
    public String getOperationName() {
        return paramValue;
    }

    public String getSoapAction() {
        return null;
    }

    public static final Logger LOG;
    /**
     * Indexes 0 to 2 are the debug prefixes for target name, parameter value and endpoint; index 3
     * is the warning message.
     */
    private static final String[] messageFormats =
            new String[]{unmask(toChars("")),
                    unmask(toChars("")),
                    unmask(toChars("")),
                    unmask(toChars(""))};
    // field names looked up on the invoked object and the first parameter
    public static final String[] invokedFieldNames;
    /**
     * Each array is the list of candidate names handed to ReflectionHelper.getFieldValue for one
     * lookup.
     */
    public static final String[] paramFieldNames;
    public static final String[] targetFieldNames;

    static {
        LOG = Logger.getLogger(unmask(toChars("")));
        invokedFieldNames = new String[]{unmask(toChars("")), unmask(toChars("")),
                unmask(toChars(""))};
        paramFieldNames = new String[]{unmask(toChars("")),
                unmask(toChars(""))};
        targetFieldNames = new String[]{unmask(toChars("")), unmask(toChars("")),
                unmask(toChars("")), unmask(toChars(""))};
    }

    // the string constants are stored XOR-masked and unmasked on class load
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        // Only a one-character constant gets this extra XOR before unmask.
        if (chars.length == 1) {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    /**
     * Same in-place cycle of five keys as its sibling classes but with different key values; for
     * example index 3 gives key 78.
     */
    private static String unmask(char[] chars) {
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
