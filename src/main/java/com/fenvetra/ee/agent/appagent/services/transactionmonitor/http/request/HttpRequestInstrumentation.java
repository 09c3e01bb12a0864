/*
 * Registers bytecode interceptors for HTTP request handling with the agent's instrumentation
 * engine. install opens a registrar session on the given context and binds a
 * FastInterceptorCallback. Inside begin and end it then adds two bindings. One is filtered by the
 * current header names and the other is keyed on a class name, and both share a method matcher
 * built from four method-signature rules. Afterwards it adds class-level registrations and a match
 * key, but only when both target classes are reported as system classes. The filters take the
 * headerNames array as it stands at install time, so updateHeaderNames must run first to have any
 * effect on them. Two static initializers run in source order. The second reads the string table
 * that the first builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.classloader.ClassLoaderReflectionCheck;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorRegistration;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameFilter2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallbackInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorState;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSetMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SingleClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HttpRequestInstrumentation {

    private static final Logger logger;
    /**
     * Thirteen entries: a configuration key prefix, a log suffix, class names for the matchers and
     * the match key, and the parts of the four method descriptors.
     */
    private static final String[] stringTable;

    /**
     * The four rules are built from string table entries in the second static block and combined,
     * in a fixed order, into rules.
     */
    private static final TransactionInterceptor requestRule;
    private static final TransactionInterceptor headerRule;
    private static final TransactionInterceptor parameterRule;
    private static final TransactionInterceptor cookieRule;
    private static final String firstClassName;
    private static final String firstMethodName;
    private static final String secondClassName;
    private static final String secondMethodName;
    /**
     * One callback interceptor instance, shared by both class-level registrations.
     */
    private static final ClassFilter interceptor;
    /**
     * Starting list for headerNames; updateHeaderNames copies it and never modifies it.
     */
    private static final String[] defaultHeaderNames;
    /*
     * Defaults, extended by the values of configuration properties whose keys start with the configured prefix.
     */
    private String[] headerNames = defaultHeaderNames;

    private static final TransactionInterceptor[] rules;
    /**
     * One state object shared by the prefilter rule and both class-level registrations.
     */
    private static final InterceptorState sharedState;
    /**
     * Assigned by install; null until then.
     */
    private PojoInterceptorRegistrar session;


    /**
     * Collects the value of every property whose key starts with the configured prefix. The set is
     * seeded with the defaults only on the first match. With defaults A and B and properties
     * prefixed keys mapping to C and A plus an unrelated key mapping to D, the result is A, B and
     * C, in hash set order. With no matching key, or a null map, headerNames keeps whatever it
     * held before.
     */
    public void updateHeaderNames(ConfigData properties, IConfigManager transactionNamingManager) {
        Map<String, String> map = properties.getProperties();
        if (map != null) {
            Set<String> headerSet = null;
            for (Map.Entry<String,String> entry : map.entrySet()) {
                String key = entry.getKey();
                String header = entry.getValue();
                if (key.startsWith(stringTable[0])) {
                    if (headerSet==null) {
                        headerSet = new HashSet<String>();
                        for ( String dhn : defaultHeaderNames )
                            headerSet.add(dhn) ;
                    }
                    headerSet.add(header);
                }
            }
            // A new array replaces the field, so filters built earlier keep the array they were
            // given.
            if (headerSet!=null)
                headerNames  = headerSet.toArray(new String[headerSet.size()]);
        }
    }

    public void install(InstrumentationContext context) {
        // Created before the callback binding and the registrations, which go through this
        // session.
        session = new PojoInterceptorRegistrar(logger, context);
        // the fast interceptor callback is bound before the interceptors are registered
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FastInterceptorCallback());


        try {
            // end runs in the finally block, so the session is closed even when registration
            // throws. A BciEngineException2 is logged with the class's simple name and a suffix,
            // and class-level registration still runs afterwards.
            session.begin();
            try {
                registerInterceptors();
            } finally {
                session.end();
            }

        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + stringTable[1]);
        }

        registerClassInterceptors(context);
    }

    private void registerInterceptors() {
        // The same matcher over all four rules serves both bindings, so both select the same
        // methods.
        MethodSetMatcher methodSetMatcher = new MethodSetMatcher(rules);
        // The class filter is built from the header names current at this point.
        TransformRule prefilterRule = new TransformRule(new ClassNameFilter2(this.headerNames), new CallbackInterceptor(),sharedState, methodSetMatcher);
        InterceptorBinding binding = new InterceptorBinding(prefilterRule, FastInterceptorCallback.class);
        session.addBinding(binding);

        // The second binding picks classes by one name from the string table rather than by the
        // header list.
        ClassNameMatcher classNameMatcher = new ClassNameMatcher(stringTable[2], methodSetMatcher);
        binding = new InterceptorBinding(classNameMatcher, FastInterceptorCallback.class);
        session.addBinding(binding);
    }

    // registers the class interceptors only when both target classes are system classes
    private void registerClassInterceptors(InstrumentationContext context) {
        // Both registrations and the match key are added together or not at all.
        if (ClassLoaderReflectionCheck.isSystemClass((firstClassName)) && ClassLoaderReflectionCheck.isSystemClass(secondClassName)) {

            // The first registration is filtered by the header names, the second by a single class
            // name; both use the shared interceptor and state.
            ClassInterceptorRegistration regParam = new ClassInterceptorRegistration(new ClassNameFilter2(this.headerNames),interceptor, sharedState,
                    new String[]{firstClassName}, new String[]{firstMethodName});
            context.getRegistry().addRegistration(regParam);

            regParam = new ClassInterceptorRegistration(new SingleClassMatcher(stringTable[3]),
                    interceptor, sharedState,
                    new String[]{secondClassName}, new String[]{secondMethodName});
            context.getRegistry().addRegistration(regParam);
            // The match key requires an exact string equality.
            StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, stringTable[4]);
            context.getRegistry().addMatchKey(new MatchKey(stringMatch));
        }
    }

    private static char[] toXorChars(String toChars) {

        char[] chars = toChars.toCharArray();
        if (chars.length == 1) {
            // A one-character input is XORed with 0x7c here and then with 90 in decodeString, a
            // net XOR of 0x26.
            chars[0] ^= 0x7c;
        }
        return chars;
    }

    // decodes the characters in place with a repeating five-value XOR key
    private static String decodeString(final char[] fromChars) {
        for (int i = 0, length = fromChars.length; i < length; i++) {
            int key;
            // Keys cycle by position: indexes 0 to 4 use 90, 36, 79, 5 and 124, and index 5 starts
            // again at 90.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 124;
                    break;
            }
            fromChars[i] ^= key;
        }
        return (new String(fromChars)).intern();
    }

    /**
     * This block must come before the following one, which reads stringTable while building the
     * rules.
     */
    static
    {
        // Every index from 0 to 12 is read somewhere in this class, so the size and the order of
        // the assignments below must stay in step with those reads.
        final String[] s = new String[13];

        secondMethodName = decodeString(
                toXorChars("")
        );

        secondClassName = decodeString(
                toXorChars("")
        );

        firstClassName = decodeString(
                toXorChars("")
        );

        firstMethodName = decodeString(
                toXorChars("")
        );

        int i = 0;
        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );

        s[i++] = decodeString(
                toXorChars("")
        );
        // Published only after every slot has been filled.
        stringTable = s;

        logger = Logger.getLogger(decodeString(
                toXorChars(""))
        );

    }

    static {
        // A descriptor with no parameter types; the two entries passed first come from the string
        // table built above.
        requestRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[6],
                stringTable[12],
                new String[]{  }));

        // The same string table entry is used both as the second descriptor argument and as the
        // single parameter type.
        headerRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[9],
                stringTable[11],
                new String[]{stringTable[11]}));

        parameterRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[7],
                stringTable[8],
                new String[]{  }));

        // Takes one parameter of the same type as the header rule, entry 11.
        cookieRule = MethodSignatureMatcherFactory.create(new MethodDescriptor(stringTable[10],
                stringTable[5],
                new String[]{stringTable[11]}));

        interceptor = new CallbackInterceptor();

        defaultHeaderNames = new String[]{
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        ),
        decodeString(
          toXorChars("")
        )
    };

        // The matcher built in registerInterceptors receives the rules in this order.
        rules = new TransactionInterceptor[]{requestRule, headerRule, parameterRule, cookieRule};

        // Created last, after all rules exist; every registration made by an instance shares this
        // one state.
        sharedState = new InterceptorState();
    }
}
