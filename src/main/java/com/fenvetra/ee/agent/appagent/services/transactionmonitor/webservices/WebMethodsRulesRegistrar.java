/*
 * Registers two instrumentation rules for a web-service call path. One binds
 * HttpExitCallInterceptor to a method matched by class and exact method name. The other binds
 * GlueSoapCallInterceptor to a method matched by class, method name and two parameter types. The
 * constructor must run first: it makes both interceptors known to the boot registries and builds
 * the registrar that install() uses. install() then adds both rules between begin and commit, and
 * both steps read or change the static installed flag and AFastMethodInterceptor.toggleFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsRulesRegistrar {
    private static final Logger logger =
      Logger.getLogger(decodeString(toXorChars("")));

    public static final String wsClassName =
      decodeString(toXorChars(""));

    public static final String wsMethodName =
      decodeString(toXorChars(""));

    private static final String wsFilterName =
      decodeString(toXorChars(""));

    /**
     * Filled by the static block below. Static initializers run in textual order, so the block
     * finishes before wsFilterMatch reads slots 3, 1 and 2; moving wsFilterMatch above the block
     * would build its descriptor from null entries.
     */
    private static final String[] encodedStrings = new String[4];

    static {
        encodedStrings[3] = decodeString(toXorChars(""));
        encodedStrings[1] = decodeString(toXorChars(""));
        encodedStrings[2] = decodeString(toXorChars(""));
        encodedStrings[0] = decodeString(toXorChars(""));
    }

    private static final MethodDescriptor wsFilterMatch =
      new MethodDescriptor(encodedStrings[3],
                           new String[] {encodedStrings[1], encodedStrings[2]});

    private final PojoInterceptorRegistrar instrumenter;

    /**
     * Shared by all instances and written only by install(); each constructor reads it to decide
     * whether to flip the toggle flag.
     */
    public static boolean installed;

    public WebMethodsRulesRegistrar(InstrumentationContext instrumentationCtx, SnapshotContext snapshotContext) {
        // Captured before any binding, so the flip below depends only on the state left by an
        // earlier install().
        boolean wasInstalled = installed;

        instrumenter = new PojoInterceptorRegistrar(logger, instrumentationCtx);

        // init all the fast interceptors
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GlueSoapCallInterceptor());

        //init all non fast interceptors
        InterceptorClassRegistryBoot.bindClass(HttpExitCallInterceptor.class.getName(), HttpExitCallInterceptor.class);

        // After an earlier install() left installed true, the shared toggle flag is inverted; two
        // such constructions in a row return it to its starting value.
        if (wasInstalled) {
            AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        }
    }

    public void install() {
        boolean wasInstalled = installed;

        try {
            instrumenter.begin();

            MethodMatcher mm
              = new MethodMatcher(wsClassName,
                                  new StringMatch(StringMatchType.EQUALS, wsMethodName));

            // put the interceptor on the method
            InterceptorBinding binding = new InterceptorBinding(mm,
                                                                HttpExitCallInterceptor.class);
            // and add the instrumentation rule
            instrumenter.addRule(binding);

            // This second rule matches on the descriptor's method name plus both parameter type
            // strings, not on a name match alone.
            mm = new MethodMatcher(wsFilterName, wsFilterMatch);
            binding = new InterceptorBinding(mm, GlueSoapCallInterceptor.class);
            instrumenter.addRule(binding);

            instrumenter.commit();
        }
        catch (InstrumentationException ex) {
            // A failure from begin, addRule or commit is logged with the simple class name and a
            // fixed suffix and is not rethrown, so the flag update below still runs.
            ex.log(logger, getClass().getSimpleName() + encodedStrings[0]);
        }

        // installed changes only while the toggle flag is true, and then becomes the opposite of
        // its value at entry: false becomes true, true becomes false.
        if (AFastMethodInterceptor.toggleFlag) {
            installed = !wasInstalled;
        }
    }

    /**
     * Only a one-character literal gets this extra XOR with 10, so its single character ends up
     * XORed with 10 and then with 122 in decodeString.
     */
    private static char[] toXorChars(final String aa) {
        final char[] bb = aa.toCharArray();
        if (bb.length == 1) bb[0] = (char)(bb[0] ^ 10);
        return bb;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5: 122, 90, 69, 3, 10.
     * For example, index 7 gives 7 % 5 = 2 and uses key 69. The result is interned, so equal
     * decoded names share one String instance.
     */
    private static String decodeString(final char[] aa) {
        int ll = aa.length;

        for (int ii = 0; ii < ll; ii++) {
            aa[ii] = (char)(aa[ii] ^ (((ii % 5)==0) ? 122 : (((ii % 5)==1) ? 90 : (((ii % 5)==2) ? 69 : (((ii % 5) == 3) ? 3 : 10)))));
        }

        return (new String(aa)).intern();
    }
}
