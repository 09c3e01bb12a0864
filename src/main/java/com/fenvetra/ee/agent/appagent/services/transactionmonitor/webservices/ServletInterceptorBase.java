/*
 * Base for classes that register servlet interception. The constructor builds a
 * PojoInterceptorRegistrar from the subclass's logger and the instrumentation context.
 * addInterceptedMethods binds each given method pattern to ServletTransactionInterceptor inside a
 * begin/commit pair on that registrar. The constructor calls the abstract getLogger before any
 * subclass field initializers run, so an implementation must not rely on subclass instance fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class ServletInterceptorBase {


    /**
     * Registrar owned by this instance and reused for every addInterceptedMethods batch.
     */
    private final PojoInterceptorRegistrar helper;

    public ServletInterceptorBase(InstrumentationContext instrumentationContext) {

        helper = new PojoInterceptorRegistrar(getLogger(), instrumentationContext);
    }

    protected abstract Logger getLogger();

    /**
     * Helper method to add all of the methods that are to be intercepted
     */
    protected void addInterceptedMethods(String... methods) {
        boolean enabled = AbstractWebServiceEntryPoint.enabled;
        try {
            // begin and commit bracket the whole batch. If add or commit throws
            // BciEngineException2, the rest is skipped and the exception is logged with the simple
            // class name plus suffix, so the caller receives no exception.
            helper.begin();
            for (String method : methods) {
                // Each matcher pairs one method pattern with the class set in
                // ServletTransactionMonitor.interceptorClasses.
                MethodMatcher methodMatcher = new MethodMatcher(method, ServletTransactionMonitor.interceptorClasses);
                InterceptorBinding binding = new InterceptorBinding(methodMatcher, ServletTransactionInterceptor.class);
                helper.add(binding);
                if ((enabled)) break;
            }
            helper.commit();
        } catch (BciEngineException2 e) {
            e.log(getLogger(), this.getClass().getSimpleName()+suffix);
        }
    }


    /**
     * Built once at class load and appended to the class name when a registration error is logged.
     */
    private static final String suffix = decodeString("");

    private static String decodeString(String s) {

        // Character i is XORed with the key at i % 5 (28, 34, 64, 105, 34). The work is done on a
        // copy, and the result is interned.
        char[] c = s.toCharArray();
        int len = c.length;
        for (int i = 0; len > i; ++i) {
            char xn = c[i];
            int xi;
            switch (i % 5) {
                case 0:
                    xi = 28;
                    break;
                case 1:
                    xi = 34;
                    break;
                case 2:
                    xi = 64;
                    break;
                case 3:
                    xi = 105;
                    break;
                default:
                    xi = 34;
                    break;
            }
            c[i] = (char) (xn ^ xi);
        }
        return new String(c).intern();
    }
}
