/*
 * Sets up interception rules for five interceptor classes. The constructor registers each
 * interceptor class by name with InterceptorClassRegistryBoot and creates a delegate registrar
 * that shares this instance's logger and context. registerRules then builds method and class
 * matchers from static name constants and registers every resulting InterceptorBinding on the
 * delegate. The constants are computed at class load by passing literals through xorChars and then
 * xorString, so all matching depends on those two helpers. registerRules builds and registers
 * fresh bindings on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InterceptorRuleRegistrar extends PojoInterceptorRegistrar
{
    /**
     * Static initialisers run in textual order, so the logger already exists when the constructor
     * passes it to super and to the delegate.
     */
    private static final Logger logger = Logger.getLogger(xorString(xorChars("")));

    /**
     * Receives every binding built in this class; no binding is registered through this instance's
     * inherited methods.
     */
    private final PojoInterceptorRegistrar delegate;

    /**
     * Each name is produced once at class load by xorChars and then xorString. targetClassName and
     * className have package access, so other classes in this package can read them.
     */
    static final String targetClassName = xorString(xorChars(""));
    private static final String startMethodName = xorString(xorChars(""));
    private static final String endMethodName = xorString(xorChars(""));
    private static final String methodName = xorString(xorChars(""));
    private static final String continuationMethodName = xorString(xorChars(""));
    private static final String secondaryMethodName = xorString(xorChars(""));

    static final String className = xorString(xorChars(""));
    private static final String contextClassName = xorString(xorChars(""));
    private static final String contextClassNameAlt = xorString(xorChars(""));

    private static final String matchValue = xorString(xorChars(""));

    private static final String attributeValue = xorString(xorChars(""));
    private static final String attributeName = xorString(xorChars(""));

    /**
     * Java runs super(logger, pContext) first. The five interceptor classes are then registered
     * under their own class names, and the delegate is built last with the same logger and
     * context.
     */
    public InterceptorRuleRegistrar(InstrumentationContext pContext)
    {
        super(logger, pContext);
        
        InterceptorClassRegistryBoot.bindClass(CommandFileProcessor.class.getName(), CommandFileProcessor.class);
        InterceptorClassRegistryBoot.bindClass(PendingMBeanRegistration.class.getName(), PendingMBeanRegistration.class);
        InterceptorClassRegistryBoot.bindClass(ServiceEntryInterceptor.class.getName(), ServiceEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServiceExitInterceptor.class.getName(), ServiceExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ContinuationInterceptor.class.getName(), ContinuationInterceptor.class);        

        delegate = new PojoInterceptorRegistrar(logger, pContext);
    }


    /**
     * Method rules are registered before transaction rules, so the delegate receives bindings in
     * that order.
     */
    public void registerRules()
    {
        // Register method rules
        registerMethodRules();
        
        // Register business transaction rules 
        registerTransactionRules();
    }

    
    //
    // Private methods
    //
    private void registerMethodRules()
    {
        // Each rule follows the same chain: a method matcher inside a class matcher, wrapped with
        // the interceptor class in an InterceptorBinding, then handed to the delegate.
        NameMatcher nmCommandFileProcessor = new NameMatcher(methodName);
        ClassHierarchyMatch cmCommandFileProcessor = new ClassHierarchyMatch(className, nmCommandFileProcessor);
        InterceptorBinding ibCommandFileProcessor = new InterceptorBinding(cmCommandFileProcessor, CommandFileProcessor.class);
        delegate.registerBinding(ibCommandFileProcessor);
        
        NameMatcher nmPendingMBeanRegistration = new NameMatcher(secondaryMethodName);
        ClassNameMatcher cmPendingMBeanRegistration = new ClassNameMatcher(className, nmPendingMBeanRegistration);
        InterceptorBinding ibPendingMBeanRegistration = new InterceptorBinding(cmPendingMBeanRegistration, PendingMBeanRegistration.class);
        delegate.registerBinding(ibPendingMBeanRegistration);
        
        // PendingMBeanRegistration gets a second binding, matched by interface and an EQUALS
        // string rule rather than by class name. The variable is reassigned only after the first
        // binding was registered, so both bindings reach the delegate.
        ClassInterfaceMatch cmPendingMBeanRegistrationAltViaInterface = new ClassInterfaceMatch(attributeName,
                new StringMatch(StringMatchType.EQUALS, attributeValue));
        ibPendingMBeanRegistration = new InterceptorBinding(cmPendingMBeanRegistrationAltViaInterface,
                PendingMBeanRegistration.class);
        delegate.registerBinding(ibPendingMBeanRegistration);

        // The entry and exit interceptors target the same class name and differ only in the method
        // name each matches exactly.
        ClassNameMatcher cmServiceEntry = new ClassNameMatcher(targetClassName,
                new StringMatch(StringMatchType.EQUALS, startMethodName));
        InterceptorBinding ibServiceEntry = new InterceptorBinding(cmServiceEntry, ServiceEntryInterceptor.class);
        delegate.registerBinding(ibServiceEntry);

        ClassNameMatcher cmServiceExit = new ClassNameMatcher(targetClassName, new StringMatch(StringMatchType.EQUALS,
                endMethodName));
        InterceptorBinding ibServiceExit = new InterceptorBinding(cmServiceExit, ServiceExitInterceptor.class);
        delegate.registerBinding(ibServiceExit);
    }

    private void registerTransactionRules()
    {
        // ContinuationInterceptor is bound three ways: two class names that share one EQUALS
        // method match, plus a hierarchy match on className.
        ClassNameMatcher cnMatcherCI0 = new ClassNameMatcher(contextClassName, new StringMatch(StringMatchType.EQUALS,
                matchValue));
        InterceptorBinding ibContinuation0 = new InterceptorBinding(cnMatcherCI0, ContinuationInterceptor.class);
        delegate.registerBinding(ibContinuation0);

        ClassNameMatcher cnMatcherCI0Alt = new ClassNameMatcher(contextClassNameAlt, new StringMatch(
                StringMatchType.EQUALS, matchValue));
        InterceptorBinding ibContinuation0Alt = new InterceptorBinding(cnMatcherCI0Alt, ContinuationInterceptor.class);
        delegate.registerBinding(ibContinuation0Alt);

        NameMatcher nmContinuation1 = new NameMatcher(continuationMethodName);
        ClassHierarchyMatch cmContinuation1 = new ClassHierarchyMatch(className, nmContinuation1);
        InterceptorBinding ibContinuation1 = new InterceptorBinding(cmContinuation1, ContinuationInterceptor.class);
        delegate.registerBinding(ibContinuation1);

    }
    
    /**
     * Copies the string into a fresh array. Only a one-character input gets an extra XOR with 0x61
     * before xorString runs.
     */
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x61;
        }

        return chars;
    }

    /**
     * XORs each character in place with a key that cycles every five positions (0x70, 0x7B, 0x7B,
     * 0x09, 0x61), so index 5 uses 0x70 again. For a one-character input the two XORs combine to
     * 0x11, turning 'A' (0x41) into 'P' (0x50). The result is interned, so equal results share one
     * String instance.
     */
    private static String xorString(char[] chars) {
        int len = chars.length;
        char key;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
            case 0:
                key = 0x70;
                break;
            case 1:
                key = 0x7B;
                break;
            case 2:
                key = 0x7B;
                break;
            case 3:
                key = 0x09;
                break;
            default:
                key = 0x61;
                break;
            }

            chars[i] ^= key;
        }

        return new String(chars).intern();
    }    
}
