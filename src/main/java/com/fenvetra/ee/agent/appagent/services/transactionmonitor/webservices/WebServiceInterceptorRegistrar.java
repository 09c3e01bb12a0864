/*
 * Registers instrumentation rules for SOAP and HTTP client and server methods. The constructor
 * binds four interceptor classes by name and creates an inner PojoInterceptorRegistrar. install
 * adds the SOAP rules and then the HTTP rules to that inner registrar, between beginRegistration
 * and completeRegistration. The class extends PojoInterceptorRegistrar, but install sends every
 * binding to the delegate and uses none of its own registrar state. Rule names, parameter patterns
 * and log text are constants set once in the static initializer, which also builds soapRuleSpec
 * from them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class WebServiceInterceptorRegistrar extends PojoInterceptorRegistrar {
    
    private static final Logger logger;
    
    public static final String soapRuleName;
    
    /**
     * Method descriptor with name specs[4] and the single parameter pattern baseTagName, used by
     * registerHttpRules.
     */
    public static final MethodDescriptor soapRuleSpec;
    
    public static final String wildcard;
    
    public static final String methodRuleName;
    
    /**
     * Indexes 0 and 1 are parameter patterns for the client rules, 2 is the install failure log
     * suffix, 3 is an info message, and 4 is the method name for soapRuleSpec.
     */
    private static final String[] specs;
    
    public static final String innerRuleName;
    
    public static final String stringMatchName;
    
    public static final String targetMethodName;
    
    public static final String listRuleName;
    
    public static final String secondaryRuleName;
    public static final String baseTagName;
    public static final String servletTag;
    public static final String thirdTagName;
    
    public static final String ruleName;
    
    /**
     * Receives every binding that install adds, and is visible to subclasses.
     */
    protected final PojoInterceptorRegistrar delegate;

    static {
        // soapRuleSpec is built last because it reads specs[4] and baseTagName, which must already
        // be set.
        String[] strings = new String[5];
        servletTag = decode(toChars(""));
        secondaryRuleName = decode(toChars(""));
        listRuleName = decode(toChars(""));
        soapRuleName = decode(toChars(""));
        stringMatchName = decode(toChars(""));
        methodRuleName = decode(toChars(""));
        thirdTagName = decode(toChars(""));
        ruleName = decode(toChars(""));
        wildcard = decode(toChars(""));
        innerRuleName = decode(toChars(""));
        baseTagName = decode(toChars(""));
        targetMethodName = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        specs = strings;
        logger = Logger.getLogger(decode(toChars("")));
        soapRuleSpec = new MethodDescriptor(specs[4], new String[]{baseTagName});
    }

    
    public WebServiceInterceptorRegistrar(Logger logger, InstrumentationContext context) {
        super(logger, context);
        // Each of the four interceptor classes is bound under its fully qualified name, and these
        // are the classes the bindings in install name.
        InterceptorClassRegistryBoot.bindClass(WebServiceHttpInterceptor.class.getName(), WebServiceHttpInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsServerCorrelationInterceptor.class.getName(), WebMethodsServerCorrelationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsHttpClientInterceptor.class.getName(), WebMethodsHttpClientInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsHttpServerInterceptor.class.getName(), WebMethodsHttpServerInterceptor.class);

        //  this class implements the contract of PojoInterceptorRegistrar, but actually
        //  delegates the operations to an inner pojo reg object.
        this.delegate = new PojoInterceptorRegistrar(logger, context);
    }

    
    public void install() {
    	try {
    		// beginRegistration must run before any addInterceptorBinding. If a step throws
    		// BciEngineException2, the remaining rules and completeRegistration are skipped.
    		delegate.beginRegistration();
    		
    		// add rules for making interception decisions on soap methods
    		registerSoapRules(delegate);
    		
    		// add rules for making interception decisions on http methods
    		registerHttpRules(delegate);

    		delegate.completeRegistration();
    	}
    	catch (BciEngineException2 e) {
    		// The exception logs itself with the simple class name plus a fixed suffix, and
    		// install returns normally.
    		e.log(WebServiceInterceptorRegistrar.logger, getClass().getSimpleName() + specs[2]);
    	}
    }
    

    
    private void registerHttpRules(PojoInterceptorRegistrar interceptorRegistrar) {
        // Binds WebMethodsServerCorrelationInterceptor to methods matched by soapRuleSpec, then
        // logs a fixed info message.
        MethodMatcher ruleSpec = new MethodMatcher(soapRuleName, soapRuleSpec);
    	InterceptorBinding interceptorBinding = new InterceptorBinding(ruleSpec, WebMethodsServerCorrelationInterceptor.class);
        interceptorRegistrar.addInterceptorBinding(interceptorBinding);
        logger.info(specs[3]);
        
        // Matches method ruleName with the three parameter patterns baseTagName, servletTag and
        // thirdTagName, and binds WebMethodsHttpServerInterceptor.
        MethodMatcher fetchPortSpec = new MethodMatcher(secondaryRuleName, new MethodDescriptor(ruleName, new String[]{baseTagName, servletTag, thirdTagName}));
        interceptorBinding = new InterceptorBinding(fetchPortSpec, WebMethodsHttpServerInterceptor.class);
        interceptorRegistrar.addInterceptorBinding(interceptorBinding);
    }
    
    private void registerSoapRules(PojoInterceptorRegistrar interceptorRegistrar) {
        
        // All three descriptors share methodRuleName and three parameters. They differ only in the
        // middle pattern, and the third uses wildcard in all three positions.
        MethodDescriptor httpClientMethodSpec1 = new MethodDescriptor(methodRuleName, new String[]{wildcard, specs[0], wildcard});
    	MethodDescriptor httpClientMethodSpec2 = new MethodDescriptor(methodRuleName, new String[]{wildcard, specs[1], wildcard});
    	MethodDescriptor httpClientMethodSpec3 = new MethodDescriptor(methodRuleName, new String[]{wildcard, wildcard, wildcard});
    	List<MethodDescriptor> httpClientSpecs = new ArrayList<MethodDescriptor>(3);
    	httpClientSpecs.add(httpClientMethodSpec1);
    	httpClientSpecs.add(httpClientMethodSpec2);
    	httpClientSpecs.add(httpClientMethodSpec3);
    	
    	// One matcher holds all three descriptors, so a single binding covers them with
    	// WebMethodsHttpClientInterceptor.
    	MethodMatcher ruleSpec = new MethodMatcher(listRuleName, httpClientSpecs);
    	InterceptorBinding interceptorBinding = new InterceptorBinding(ruleSpec, WebMethodsHttpClientInterceptor.class);
        interceptorRegistrar.addInterceptorBinding(interceptorBinding);
        
        // Exact-equality match on targetMethodName, bound to WebServiceHttpInterceptor.
        MethodMatcher matcher = new MethodMatcher(stringMatchName, new StringMatch(StringMatchType.EQUALS, targetMethodName));
        interceptorBinding = new InterceptorBinding(matcher, WebServiceHttpInterceptor.class);
        interceptorRegistrar.addInterceptorBinding(interceptorBinding);
        
        // A second binding under listRuleName, for innerRuleName with two wildcard parameters,
        // reuses WebMethodsHttpClientInterceptor.
        MethodMatcher last = new MethodMatcher(listRuleName, new MethodDescriptor(innerRuleName, new String[]{wildcard, wildcard}));
        interceptorBinding = new InterceptorBinding(last, WebMethodsHttpClientInterceptor.class);
        interceptorRegistrar.addInterceptorBinding(interceptorBinding);
    }

    // first step of decoding an obfuscated string constant
    private static char[] toChars(String s) {
        // Only a one-character string gets this extra XOR before decode; longer strings pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // second step of decoding an obfuscated string constant
    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its index modulo 5, and the result is
        // interned so equal strings share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
