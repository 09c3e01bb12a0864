/*
 * Installs bytecode-interception bindings that attach interceptor classes to a fixed set of
 * logging-method signatures, and turns user-supplied custom logger definitions into class-match
 * rules. initialize queues the built-in bindings on one PojoInterceptorRegistrar and applies them
 * in one call, then adds one further binding straight to the context's interceptor registry.
 * setLoggerDefinitions works on a second registrar, so replacing the custom definitions resets and
 * reapplies only those rules. Every class, method and parameter name used for matching comes from
 * the constants at the top, each built once at class load by toChars and then decrypt.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomLoggerRegistry
{

    private static final Logger logger = Logger.getLogger(decrypt(toChars("")));

    /**
     * Each matching constant is its literal run through toChars and then decrypt, so a literal
     * here must be in the form that these two steps turn into the wanted text.
     */
    private static final String TARGET_METHOD = decrypt(toChars(""));
    private static final String TARGET_CLASS = decrypt(toChars(""));
    public static final String STRING_TYPE = decrypt(toChars(""));
    private static final String PACKAGE_NAME = decrypt(toChars(""));
    public static final String CLASS_NAME = decrypt(toChars(""));

    private static final String OBJECT_TYPE = decrypt(toChars(""));
    public static final String ALT_CLASS_NAME = decrypt(toChars(""));
    public static final String ENTRY_CLASS_NAME = decrypt(toChars(""));

    private static final String CUSTOM_CLASS_NAME = decrypt(toChars(""));
    private static final String OBJECT_PARAM = decrypt(toChars(""));
    public static final String ENTRY_VALUE = decrypt(toChars(""));

    public static final String CONFIG_KEY = decrypt(toChars(""));

    /**
     * Sixteen decoded values addressed by index: 0 is used as a method name, 1 to 4 as parameter
     * types, 6 as the split pattern for parameter types, 8 and 9 as gatherer and transformer
     * settings, and the rest as parts of log messages.
     */
    private static final String[] strings = new String[] {
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars(""))
    };

    /**
     * Shared instrumentation context; both registrars are built on it, and
     * registerJavaLoggingSwitch writes to its interceptor registry directly.
     */
    private final InstrumentationContext context;

    /**
     * customRegistrar holds only the rules from setLoggerDefinitions and registrar only the
     * built-in bindings from initialize; keeping them apart lets either set be reset and reapplied
     * without touching the other.
     */
    private final PojoInterceptorRegistrar customRegistrar;
    private final PojoInterceptorRegistrar registrar;

    public CustomLoggerRegistry(InstrumentationContext context)
    {
        this.context = context;
        this.customRegistrar = new PojoInterceptorRegistrar(logger, context);
        this.registrar = new PojoInterceptorRegistrar(logger, context);

        // Binds four interceptor classes under their own class names in
        // InterceptorClassRegistryBoot; the other switch and interceptor classes referenced below
        // are not bound here.
        InterceptorClassRegistryBoot.bindClass(Log4j2LoggerMessageInterceptor.class.getName(), Log4j2LoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Log4jAppenderSwitch.class.getName(), Log4jAppenderSwitch.class);
        InterceptorClassRegistryBoot.bindClass(Slf4jLoggerMessageInterceptor.class.getName(), Slf4jLoggerMessageInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Slf4jLoggingSwitch.class.getName(), Slf4jLoggingSwitch.class);
    }

    /**
     * Rebuilds the built-in bindings: reset, two registerLoggerInterceptors passes with different
     * StringMatch values, then the registerSlf4jInterceptors and registerLog4j2Interceptors sets,
     * all applied together in one call.
     */
    public void initialize()
    {
        registrar.reset();

        registerLoggerInterceptors(new StringMatch(StringMatchType.EQUALS, TARGET_CLASS), Log4jLoggingSwitch.class, Log4jLoggerMessageInterceptor.class);
        registerLoggerInterceptors(new StringMatch(StringMatchType.EQUALS, TARGET_METHOD), CommonsLog4jLoggingSwitch.class, CommonsLog4jLoggerMessageInterceptor.class);

        registerSlf4jInterceptors();

        registerLog4j2Interceptors();

        // A failed apply is logged with this class's simple name plus strings[5] and not rethrown,
        // so initialize still returns normally.
        try
        {
            registrar.apply();
        }
        catch (BciEngineException2 e)
        {
            e.log(logger, getClass().getSimpleName() + strings[5]);
        }

        // Runs after the try block, so this binding is added even when apply threw; it goes to the
        // context registry rather than through registrar.
        registerJavaLoggingSwitch();
    }

    private void registerSlf4jInterceptors()
    {
        // Four bindings on classes matched by PACKAGE_NAME, all for CLASS_NAME: the two signatures
        // ending in strings[3] go to Slf4jLoggingSwitch and the two without it to
        // Slf4jLoggerMessageInterceptor, each with and without a leading OBJECT_PARAM.
        ClassNameMatcher matcher0 = new ClassNameMatcher(PACKAGE_NAME, new MethodDescriptor(CLASS_NAME, new String[] { strings[2], strings[3] }));
        InterceptorBinding binding0 = new InterceptorBinding(matcher0, Slf4jLoggingSwitch.class);
        registrar.addBinding(binding0);

        ClassNameMatcher matcher1 = new ClassNameMatcher(PACKAGE_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_PARAM, strings[2], strings[3] }));
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, Slf4jLoggingSwitch.class);
        registrar.addBinding(binding1);

        ClassNameMatcher matcher2 = new ClassNameMatcher(PACKAGE_NAME, new MethodDescriptor(CLASS_NAME, new String[] { strings[2] }));
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, Slf4jLoggerMessageInterceptor.class);
        registrar.addBinding(binding2);

        ClassNameMatcher matcher3 = new ClassNameMatcher(PACKAGE_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_PARAM, strings[2] }));
        InterceptorBinding binding3 = new InterceptorBinding(matcher3, Slf4jLoggerMessageInterceptor.class);
        registrar.addBinding(binding3);
    }

    private void registerJavaLoggingSwitch()
    {
        // Builds a matcher for ENTRY_CLASS_NAME's strings[0] method taking one strings[1]
        // parameter, limited by an EQUALS match on ENTRY_VALUE. The match key uses an equal but
        // separate StringMatch, and both key and binding go straight into the context's
        // interceptor registry, so neither registrar.reset nor registrar.apply is involved.
        StringMatch stringMatch = new StringMatch(StringMatchType.EQUALS, ENTRY_VALUE);

        MethodDescriptor methodDescriptor = new MethodDescriptor(ENTRY_CLASS_NAME, strings[0], new String[]{strings[1]});
        MethodMatcher methodMatcher = new MethodMatcher(stringMatch, methodDescriptor);
        InterceptorBinding interceptorBinding = new InterceptorBinding(methodMatcher, JavaLoggingSwitch.class);
        context.getInterceptorRegistry().addMatchKey(new MatchKey(new StringMatch(StringMatchType.EQUALS, ENTRY_VALUE)));
        context.getInterceptorRegistry().addInterceptorBinding(interceptorBinding);
    }

    public void setLoggerDefinitions(CustomLoggerDefinition[] customLoggers)
    {
        // Replaces all custom logger rules: each definition first has its parameter types parsed
        // for inline match conditions, then its exception parameter index is checked, and a valid
        // definition becomes a ClassMatchRule2 for CustomLoggerInterceptor with a
        // CustomLoggerListener carrying that definition.
        try
        {
            customRegistrar.reset();

            logger.info(strings[13] + com.fenvetra.ee.util.collections.ArrayUtil.toString(customLoggers));

            for (CustomLoggerDefinition customLogger : customLoggers)
            {
                // Must run before getMethodParameterTypes below, because it may rewrite the
                // definition's parameter types to drop the inline condition parts; the rule then
                // matches on the plain types.
                extractParameterMatchConditions(customLogger);

                POJOMethodDefinition def = customLogger.getDefinition();
                String[] paramTypes = def.getMethodParameterTypes();
                int exceptionIndex = customLogger.getMethodParamExceptionIndex();
                // The index must name one of the method's parameters, 0 to length - 1; for
                // example, with three parameter types an index of 3 or -1 logs a warning and skips
                // only this definition, and the loop goes on with the next.
                if ((exceptionIndex < 0) || (exceptionIndex >= paramTypes.length))
                {
                    logger.warn(strings[11] + exceptionIndex + strings[14] + paramTypes.length + strings[15] + customLogger);
                    continue;
                }
                CustomLoggerListener listener = new CustomLoggerListener(customLogger);
                ClassMatchRule2 classMatchRule = new ClassMatchRule2(def.getMatchType(), def.getClassName(), def.getMethodName(), Arrays.asList(paramTypes), CustomLoggerInterceptor.class);
                classMatchRule.addListener(listener);
                customRegistrar.addRule(classMatchRule);
            }

            // Applied once after the loop, so every valid definition is registered in one step; a
            // BciEngineException2 raised anywhere in the try block is logged with strings[12] and
            // not rethrown.
            customRegistrar.apply();
        }
        catch (BciEngineException2 e)
        {
            e.log(logger, getClass().getSimpleName() + strings[12]);
        }
    }

    // Parameter types of the form "type<sep>matchType<sep>value" are turned into match conditions on that parameter.
    private void extractParameterMatchConditions(CustomLoggerDefinition customLoggerDefinition)
    {
        // A definition that already carries match conditions is left completely unchanged,
        // parameter types included, with only a warning; inline conditions are parsed only when
        // none exist.
        POJOMethodDefinition def = customLoggerDefinition.getDefinition();
        if ((def.getMatchConditions() != null) && (def.getMatchConditions().length > 0))
        {
            logger.warn(strings[10]);
            return;
        }
        String[] paramTypes = def.getMethodParameterTypes();
        if ((paramTypes != null) && (paramTypes.length > 0))
        {
            String[] cleanParamTypes = new String[paramTypes.length];

            List<MethodInvocationDataMatchCondition> conditions = null;

            // Each entry is split with strings[6] as a String.split regular expression, which
            // drops trailing empty parts. For example, parameter types [p0, "t<sep>m<sep>v"] give
            // cleanParamTypes [p0, t] and one condition reading parameter 1, matched by
            // StringMatch(m, v).
            for (int i = 0; i < paramTypes.length; i++)
            {
                String[] split = paramTypes[i].split(strings[6]);

                // Three parts: the first is kept as the parameter type and the other two build a
                // condition whose gatherer reads the parameter at position i, with gatherer type
                // strings[8] and a strings[9] transformer given no arguments.
                if (split.length == 3)
                {
                    cleanParamTypes[i] = split[0];
                    if (conditions == null)
                    {
                        conditions = new ArrayList<>();
                    }

                    MethodInvocationDataMatchCondition condition = new MethodInvocationDataMatchCondition();

                    MethodInvocationDataGathererConfig gathererConfig = new MethodInvocationDataGathererConfig();
                    gathererConfig.setGathererType(strings[8]);
                    gathererConfig.setPosition(i);

                    ObjectDataTransformer transformer = new ObjectDataTransformer(strings[9], (String[]) null);
                    gathererConfig.setObjectDataTransformer(transformer);

                    condition.setMethodDataGathererConfig(gathererConfig);
                    condition.setMatch(new StringMatch(split[1], split[2]));

                    conditions.add(condition);
                }
                else if (split.length == 1)
                {
                    cleanParamTypes[i] = paramTypes[i];
                }
                else
                {
                    // Any other part count, such as two or four, only logs the entry; its slot in
                    // cleanParamTypes stays null.
                    logger.error(strings[7] + paramTypes[i]);
                }
            }

            // When no entry had three parts, conditions is still null and the caller's definition
            // is not modified; otherwise the conditions and the cleaned types are written back
            // into it together.
            if (conditions != null)
            {
                def.setMatchConditions(conditions.toArray(new MethodInvocationDataMatchCondition[0]));
                def.setMethodParameterTypes(cleanParamTypes);
            }
        }
    }

    private void registerLoggerInterceptors(StringMatch stringMatch, Class<? extends AbstractLoggingSwitch> switchClass, Class<? extends AbstractLoggerInterceptor> messageInterceptorClass)
    {
        // Queues four bindings sharing one StringMatch, for method strings[0] on CLASS_NAME and on
        // ALT_CLASS_NAME: the (strings[4], strings[3]) signature goes to switchClass and the
        // strings[4]-only signature to messageInterceptorClass. initialize calls this twice,
        // matching TARGET_CLASS and then TARGET_METHOD.
        MethodMatcher matcher = new MethodMatcher(stringMatch, new MethodDescriptor(CLASS_NAME, strings[0], new String[]{strings[4], strings[3]}));
        InterceptorBinding binding = new InterceptorBinding(matcher, switchClass);
        registrar.addBinding(binding);

        matcher = new MethodMatcher(stringMatch, new MethodDescriptor(ALT_CLASS_NAME, strings[0], new String[]{strings[4], strings[3]}));
        binding = new InterceptorBinding(matcher, switchClass);
        registrar.addBinding(binding);

        matcher = new MethodMatcher(stringMatch, new MethodDescriptor(CLASS_NAME, strings[0], new String[]{strings[4]}));
        binding = new InterceptorBinding(matcher, messageInterceptorClass);
        registrar.addBinding(binding);

        matcher = new MethodMatcher(stringMatch, new MethodDescriptor(ALT_CLASS_NAME, strings[0], new String[]{strings[4]}));
        binding = new InterceptorBinding(matcher, messageInterceptorClass);
        registrar.addBinding(binding);
    }

    public void registerLog4j2Interceptors()
    {
        // Queues 24 bindings on classes matched by CUSTOM_CLASS_NAME, twelve for CLASS_NAME and
        // twelve for ALT_CLASS_NAME. For each, six signatures go to Log4j2LoggerMessageInterceptor
        // and the same six with strings[3] appended go to Log4jAppenderSwitch; for example
        // {OBJECT_TYPE, STRING_TYPE} pairs with {OBJECT_TYPE, STRING_TYPE, strings[3]}. initialize
        // calls registrar.apply after this.
        ClassNameMatcher matcher0 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_TYPE, STRING_TYPE }));
        InterceptorBinding binding0 = new InterceptorBinding(matcher0, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding0);

        ClassNameMatcher matcher1 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_TYPE, strings[4] }));
        InterceptorBinding binding1 = new InterceptorBinding(matcher1, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding1);

        ClassNameMatcher matcher2 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_TYPE, strings[2] }));
        InterceptorBinding binding2 = new InterceptorBinding(matcher2, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding2);

        ClassNameMatcher matcher3 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { STRING_TYPE }));
        InterceptorBinding binding3 = new InterceptorBinding(matcher3, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding3);

        ClassNameMatcher matcher4 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { strings[4] }));
        InterceptorBinding binding4 = new InterceptorBinding(matcher4, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding4);

        ClassNameMatcher matcher5 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { strings[2] }));
        InterceptorBinding binding5 = new InterceptorBinding(matcher5, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding5);

        // The six appender-switch signatures below repeat the six above, in the same order, with
        // strings[3] added at the end.
        ClassNameMatcher matcher6 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_TYPE, STRING_TYPE, strings[3] }));
        InterceptorBinding binding6 = new InterceptorBinding(matcher6, Log4jAppenderSwitch.class);
        registrar.addBinding(binding6);

        ClassNameMatcher matcher7 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_TYPE, strings[4], strings[3] }));
        InterceptorBinding binding7 = new InterceptorBinding(matcher7, Log4jAppenderSwitch.class);
        registrar.addBinding(binding7);

        ClassNameMatcher matcher8 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { OBJECT_TYPE, strings[2], strings[3] }));
        InterceptorBinding binding8 = new InterceptorBinding(matcher8, Log4jAppenderSwitch.class);
        registrar.addBinding(binding8);

        ClassNameMatcher matcher9 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { STRING_TYPE, strings[3] }));
        InterceptorBinding binding9 = new InterceptorBinding(matcher9, Log4jAppenderSwitch.class);
        registrar.addBinding(binding9);

        ClassNameMatcher matcher10 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { strings[4], strings[3] }));
        InterceptorBinding binding10 = new InterceptorBinding(matcher10, Log4jAppenderSwitch.class);
        registrar.addBinding(binding10);

        ClassNameMatcher matcher11 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(CLASS_NAME, new String[] { strings[2], strings[3] }));
        InterceptorBinding binding11 = new InterceptorBinding(matcher11, Log4jAppenderSwitch.class);
        registrar.addBinding(binding11);

        // The same twelve signatures again, in the same order, now for ALT_CLASS_NAME.
        ClassNameMatcher matcher13 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { OBJECT_TYPE, STRING_TYPE }));
        InterceptorBinding binding13 = new InterceptorBinding(matcher13, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding13);

        ClassNameMatcher matcher14 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { OBJECT_TYPE, strings[4] }));
        InterceptorBinding binding14 = new InterceptorBinding(matcher14, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding14);

        ClassNameMatcher matcher15 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { OBJECT_TYPE, strings[2] }));
        InterceptorBinding binding15 = new InterceptorBinding(matcher15, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding15);

        ClassNameMatcher matcher16 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { STRING_TYPE }));
        InterceptorBinding binding16 = new InterceptorBinding(matcher16, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding16);

        ClassNameMatcher matcher17 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { strings[4] }));
        InterceptorBinding binding17 = new InterceptorBinding(matcher17, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding17);

        ClassNameMatcher matcher18 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { strings[2] }));
        InterceptorBinding binding18 = new InterceptorBinding(matcher18, Log4j2LoggerMessageInterceptor.class);
        registrar.addBinding(binding18);

        ClassNameMatcher matcher19 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { OBJECT_TYPE, STRING_TYPE, strings[3] }));
        InterceptorBinding binding19 = new InterceptorBinding(matcher19, Log4jAppenderSwitch.class);
        registrar.addBinding(binding19);

        ClassNameMatcher matcher20 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { OBJECT_TYPE, strings[4], strings[3] }));
        InterceptorBinding binding20 = new InterceptorBinding(matcher20, Log4jAppenderSwitch.class);
        registrar.addBinding(binding20);

        ClassNameMatcher matcher21 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { OBJECT_TYPE, strings[2], strings[3] }));
        InterceptorBinding binding21 = new InterceptorBinding(matcher21, Log4jAppenderSwitch.class);
        registrar.addBinding(binding21);

        ClassNameMatcher matcher22 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { STRING_TYPE, strings[3] }));
        InterceptorBinding binding22 = new InterceptorBinding(matcher22, Log4jAppenderSwitch.class);
        registrar.addBinding(binding22);

        ClassNameMatcher matcher23 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { strings[4], strings[3] }));
        InterceptorBinding binding23 = new InterceptorBinding(matcher23, Log4jAppenderSwitch.class);
        registrar.addBinding(binding23);

        ClassNameMatcher matcher24 = new ClassNameMatcher(CUSTOM_CLASS_NAME, new MethodDescriptor(ALT_CLASS_NAME, new String[] { strings[2], strings[3] }));
        InterceptorBinding binding24 = new InterceptorBinding(matcher24, Log4jAppenderSwitch.class);
        registrar.addBinding(binding24);
    }

    // First stage of decoding an obfuscated string constant.
    private static char[] toChars(String s)
    {
        // Only a one-character input gets this extra XOR with 0x2e on its single char; longer
        // inputs pass through unchanged to decrypt.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x2e;
        }
        return chars;
    }

    // Second stage: XOR with a repeating five-value key.
    private static String decrypt(char[] chars)
    {
        // Each char is XORed with a key chosen by its position modulo 5, so positions 0, 5 and 10
        // share one key, 1, 6 and 11 the next, and so on; for example position 7 gives 7 % 5 = 2
        // and key 90. The array passed in is changed in place.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled String, so equal decoded constants share one instance.
        return new String(chars).intern();
    }

}
