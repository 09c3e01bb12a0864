/*
 * Filters incoming SOAP calls by endpoint before passing them to the generic interceptor.
 * intercept looks up a data-gathering config for the call's int argument and uses it to extract a
 * value from the intercepted method. It then resolves an endpoint URI from that value. Only a
 * non-empty URI reaches super.intercept, whose result is wrapped together with whether the
 * transaction monitor excludes that URI. The other paths through the method return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for incoming SOAP calls.
 */
public class SoapIncomingInterceptor extends AbstractInterceptor {
    private static final String name = decodeString(toXorChars(""));
    private static final String description = decodeString(toXorChars(""));
    /**
     * Fixed id taken from the enum ordinal, so reordering that enum changes the id returned here.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SOAPIncomingInterceptor.ordinal();
    
    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    
    /**
     * Index 4 is the key passed to the endpoint lookup; the other entries are log messages.
     */
    private static final String[] decodedStrings = new String[] {
    	
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /*
     * Resolves the endpoint from the gathered method data; returns null when no data,
     * no endpoint or an error is found, else the base result together with the exclusion state.
     */
    @Override
    public Object intercept(Object object, String className, String methodName, Object[] args, int user) {
        // The int argument selects the config and is passed on unchanged to super.intercept.
        MethodInvocationDataGathererConfig config = ConfigLookup.lookup(user);
        
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[2]);
            // Logged before the null check, so a missing config also shows up in the debug output.
            logger.debug(decodedStrings[1] + config);
        }
        if (config == null) {
            return null;
        }

        // Extraction uses the config found above; a null result ends interception without calling
        // the delegate.
        Object result = MethodDataExtractor.extractValue(object, className, methodName, args, null, config);
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[3] + result);
        }
        if (result == null) {
            return null;
        }
        try {
        	
            String uri = WebServiceReflection.lookupEndpoint(result, decodedStrings[4]); 
            if (logger.isDebugEnabled()) {
            	logger.debug(decodedStrings[0] + uri + ""); 
            }
            // An empty URI returns null, and super.intercept is never reached.
            if (StringUtils.isEmpty(uri)) {
            	
                return null;
            }
            
            // Exclusion is computed before the delegate runs and does not stop it; it only travels
            // with the wrapped result.
            boolean excluded =  TransactionMonitorService.getTransactionMonitor().isExcluded(uri);
            if (logger.isDebugEnabled()) {
            	logger.debug(decodedStrings[6]); 
            }
            Object delegateResult = super.intercept(object, className, methodName, args, user);
            return ResultWrapper.wrap(delegateResult, excluded);

        } catch (Throwable e) {
            // A Throwable from the endpoint lookup, the exclusion check or the delegate is logged
            // as a warning, and the method falls through to return null.
            logger.warn(decodedStrings[5], e); 
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }
    /**
     * Only a one-character input is XORed first, with 68; inputs of other lengths are returned
     * unchanged.
     */
    private static char[] toXorChars(final String inData) {
        char[] data = inData.toCharArray();
        if (inData.length() == 1) {
            data[0] = (char)(data[0] ^ 68);
        }
        return data;
    }

    /**
     * Decodes in place, with keys 118, 40, 9, 105, 68 chosen by index modulo 5; index 5 wraps back
     * to 118.
     */
    private static java.lang.String decodeString(final char[] inData) {
        char[] data = inData;            
        final int length = data.length;
        for (int i = 0; length > i; i++) {
            switch (i % 5) {
                case 0: data[i] = (char)(data[i] ^ 118); break;
                case 1: data[i] = (char)(data[i] ^ 40); break;
                case 2: data[i] = (char)(data[i] ^ 9); break;
                case 3: data[i] = (char)(data[i] ^ 105); break;
                default: data[i] = (char)(data[i] ^ 68); break;
            }
        }
        return
            new String(data).intern();
    }
}
