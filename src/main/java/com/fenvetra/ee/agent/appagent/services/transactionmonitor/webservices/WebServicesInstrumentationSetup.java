/*
 * Installs web-service transaction rules that bind SpringWebServiceInterceptor to a
 * class-or-interface match, and RestClientUriInterceptor to two methods of one class. It also
 * binds ServletInvocationInterceptor to a method described by three parameter types, and
 * CastorDescriptorInterceptor to two single-parameter descriptors. The constructor binds these
 * interceptors in the boot registries and builds the registrar. install() then opens a
 * begin/commit pair and calls addCorrelationRule and addTransactionRules inside it. Construction
 * and install also read and change the shared counter WebServicesCounter.value and
 * AFastMethodInterceptor.toggleFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServicesInstrumentationSetup extends ServletInterceptorBase {

    private static final String wsServiceName = decodeString(toXorChars(""));

    private static final String wsRequestName =
      decodeString(toXorChars(""));

    public static final String wsResponseName =
      decodeString(toXorChars(""));

    private static final String wsFaultName =
      decodeString(toXorChars(""));

    public static final String wsOperationName =
      decodeString(toXorChars(""));

    /**
     * Created here, before the static block further down fills its ten slots.
     */
    private static final String[] encodedStrings = new String[10];

    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    private final PojoInterceptorRegistrar instrumenter;

    public WebServicesInstrumentationSetup(InstrumentationContext instrumentationCtx, SnapshotContext snapshotContext) {
        super(instrumentationCtx);
        // Read before any binding, so the flip below depends only on earlier install() calls.
        int count = WebServicesCounter.value;

        instrumenter = new PojoInterceptorRegistrar(logger, instrumentationCtx);

        // init all the non fast interceptors
        InterceptorClassRegistryBoot.bindClass(SpringWebServiceInterceptor.class.getName(), SpringWebServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ServletInvocationInterceptor.class.getName(), ServletInvocationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(RestClientUriInterceptor.class.getName(), RestClientUriInterceptor.class);

        // init all the fast interceptors
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CastorDescriptorInterceptor());

        // Any nonzero count, such as 1 after one counted install, inverts the shared toggle flag;
        // a count of 0 leaves it alone.
        if (count != 0) {
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
    }

    public void install() {
        // Local copy of the counter; it is written back only in the update at the end.
        int count = WebServicesCounter.value;

        try {
            instrumenter.begin();

            // Both helpers add rules to the registrar and are called only here, between begin and
            // commit.
            addCorrelationRule();
            addTransactionRules();
            instrumenter.commit();
        }
        catch (InstrumentationException ex) {
            // A failure is logged with the simple class name and a suffix and is not rethrown, so
            // the counter update below still runs.
            ex.log(logger, getClass().getSimpleName() + encodedStrings[0]);
        }

        // The counter grows by one only while the toggle flag is true: for example, 2 becomes 3.
        // Otherwise it keeps its value.
        if (AFastMethodInterceptor.toggleFlag) {
            count++;
            WebServicesCounter.value = count;
        }
    }

    private void addCorrelationRule() {
        StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, wsClassPattern);
        StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, wsRequestName);

        // Both the class-or-interface name and the method name must match exactly (EQUALS).
        ClassInterfaceMatch ccm = new ClassInterfaceMatch(classMatch, methodMatch);

        InterceptorBinding interceptorBinding = new InterceptorBinding(ccm, SpringWebServiceInterceptor.class);
        instrumenter.addRule(interceptorBinding);
    }

    private void addTransactionRules() {

        // The response rule and the fault rule below both target this same class pattern and the
        // same RestClientUriInterceptor.
        StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, wsMethodPattern);

        StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, wsResponseName);
        MethodMatcher mm = new MethodMatcher(classMatch, methodMatch);

        // put the interceptor on the method
        InterceptorBinding binding = new InterceptorBinding(mm,
                                                            RestClientUriInterceptor.class);
        // and add the instrumentation rule
        instrumenter.addRule(binding);

        StringMatch cm = new StringMatch(StringMatchType.EQUALS, wsMethodPattern);

        StringMatch cm2 = new StringMatch(StringMatchType.EQUALS, wsFaultName);

        MethodMatcher mx = new MethodMatcher(cm, cm2);

        InterceptorBinding bx = new InterceptorBinding(mx,
                                                       RestClientUriInterceptor.class);

        instrumenter.addRule(bx);


        StringMatch methodClassMatch = new StringMatch(StringMatchType.EQUALS, wsServiceName);
        // Matches by method name and by three parameter types in the order of slots 4, 3 and 8, so
        // a method with the same name but a different signature is not bound.
        MethodDescriptor methodDescriptor = new MethodDescriptor(wsOperationName,
                                                                 new String[] {encodedStrings[4],
                                                                               encodedStrings[3],
                                                                               encodedStrings[8]}
        );

        MethodMatcher servletMatcher = new MethodMatcher(methodClassMatch, methodDescriptor);

        InterceptorBinding mybinding = new InterceptorBinding(servletMatcher, ServletInvocationInterceptor.class);

        // add the instrumentation rule
        instrumenter.addRule(mybinding);

        // Castor rules give the class as a plain string and the method as a descriptor with
        // exactly one parameter type.
        MethodMatcher cmm = new MethodMatcher(encodedStrings[5],
                                              new MethodDescriptor(encodedStrings[6], new String[] {encodedStrings[7]}));

        InterceptorBinding casem = new InterceptorBinding(cmm,
                                                          CastorDescriptorInterceptor.class);
        instrumenter.addRule(casem);


        // Second Castor rule uses slot 2 for the class, slot 9 for the method and slot 1 for its
        // parameter type.
        cmm = new MethodMatcher(encodedStrings[2],
                                new MethodDescriptor(encodedStrings[9], new String[] {encodedStrings[1]}));

        casem = new InterceptorBinding(cmm,
                                       CastorDescriptorInterceptor.class);
        instrumenter.addRule(casem);

    }

    /**
     * Gives ServletInterceptorBase this class's logger.
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    static {
        // Static fields may be assigned here before their declarations further down, because
        // static initialization runs in textual order.
        wsClassPattern =
          decodeString(toXorChars(""));

        wsMethodPattern =
          decodeString(toXorChars(""));

        encodedStrings[5] = decodeString(toXorChars(""));
        encodedStrings[1] = decodeString(toXorChars(""));
        encodedStrings[2] = decodeString(toXorChars(""));
        encodedStrings[9] = decodeString(toXorChars(""));
        encodedStrings[8] = decodeString(toXorChars(""));
        encodedStrings[3] = decodeString(toXorChars(""));
        encodedStrings[7] = decodeString(toXorChars(""));
        encodedStrings[6] = decodeString(toXorChars(""));
        encodedStrings[4] = decodeString(toXorChars(""));
        encodedStrings[0] = decodeString(toXorChars(""));
    }

    /**
     * Declared without initializers. An initializer here would run after the static block and
     * overwrite its value; for example, = null would leave the correlation rule matching null.
     */
    private static String wsClassPattern;

    private static String wsMethodPattern;

    /**
     * A single-character literal is XORed with 38 here and then with key 90 in decodeString.
     */
    private static char[] toXorChars(final String aa) {
        final char[] bb = aa.toCharArray();
        if (bb.length == 1) bb[0] = (char)(bb[0] ^ 38);
        return bb;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5: 90, 51, 10, 56, 38.
     * For example, index 3 uses key 56. The result is interned.
     */
    private static String decodeString(final char[] aa) {
        int ll = aa.length;

        for (int ii = 0; ii < ll; ii++) {
            aa[ii] = (char)(aa[ii] ^ (((ii % 5)==0) ? 90 : (((ii % 5)==1) ? 51 : (((ii % 5)==2) ? 10 : (((ii % 5) == 3) ? 56 : 38)))));
        }

        return (new String(aa)).intern();
    }

}
