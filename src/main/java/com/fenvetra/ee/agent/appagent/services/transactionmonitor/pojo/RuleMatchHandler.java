/*
 * Tests a transaction against a POJO match rule and names a matched transaction from the rule's
 * split settings. matches builds a class StringMatch whose pattern has slashes turned into dots.
 * It then checks the invoked object's runtime class through matchesClassAndMethod, or, with no
 * invoked object, only the called class name through matchesMethod. In both paths the class must
 * pass first, and then any one method pattern must match the called method name. nameTransaction
 * joins the values SplitValueExtractor pulls for each split config and appends them to the called
 * method name, unless the rule's exclude pattern matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointNamer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RuleMatchHandler implements TransactionMatcher, MatchPointNamer
{
    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Separator placed between split values and between the method name and the joined value in
     * nameTransaction.
     */
    public static final String EMPTY = "";

    /**
     * Casts the rule to POJOMatchRule and the context to InvocationBuilder, so any other rule or
     * context type throws ClassCastException. userConfig and serviceIsShared are not read.
     */
    public boolean matches(TransactionContext3 context, IMatchPointRule rule, String userConfig,
                               boolean serviceIsShared)
    {
        int flag=RuleMatchHandler.flag;

        POJOMatchRule pojoRule = (POJOMatchRule) rule;
        MethodExecutionEnvironment env = ((InvocationBuilder)context).getEnvironment();
        // A pattern written as a/b/Foo becomes a.b.Foo, so it can be compared with dotted class
        // names.
        StringMatch classMatch = new StringMatch(pojoRule.getClassMatch().getMatchType(),
                                                  pojoRule.getClassMatch().getMatchPattern().replace('/', '.'));

        // With an instance, the runtime class can be tested for name, supertypes, parent classes
        // and annotations. Without one, only the reported class name is compared.
        if(env.getInvokedObject() != null)
        {
            if(log.isDebugEnabled())
                log.debug(((String)strings[7])+pojoRule.getClassMatch().getMatchType()+""+pojoRule.getClassMatch().getMatchPattern().replace('/', '.'));

            if(log.isDebugEnabled())
                log.debug(((String)strings[5])+env.getInvokedObject().getClass()+((String)strings[6])+env.getMethodName());

            return matchesClassAndMethod(env.getInvokedObject().getClass(), env.getClassName(), env.getMethodName(), pojoRule, classMatch);
        }

        log.debug(((String)strings[4])+env.getClassName()+((String)strings[3])+env.getMethodName()+"");
        boolean isMatched = matchesMethod(env.getClassName(), env.getMethodName(), pojoRule, classMatch);
        
        if(flag!=0)
            AFastMethodInterceptor.stateFlag = !AFastMethodInterceptor.stateFlag;

        return isMatched;
    }

    /**
     * Returns true when the class check passes and some method pattern, tried in rule order,
     * matches calledMethod. An empty method list means no match. When the static flag is nonzero,
     * only the first method pattern is tried.
     */
    public boolean matchesClassAndMethod(Class cls, String calledName, String calledMethod, POJOMatchRule rule, StringMatch classMatch)
    {
        int flag = RuleMatchHandler.flag;
        if (matchesClass(cls, calledName, rule, classMatch))
        {
        for (StringMatch methodMatch : rule.getMethodMatch())
        {
            if(methodMatch.matchString(calledMethod))
            {
                return true;
            }
            if(flag != 0)
                break;
        }}
        return false;
    }

    /**
     * The rule's class-match type selects the test. MATCHES_CLASS accepts either the runtime type
     * name or the called class name. The interface, inheritance and annotation types pass the same
     * pattern to ReflectionHelper. Any other type returns false.
     */
    private boolean matchesClass(Class cls, String calledName, POJOMatchRule rule, StringMatch classMatch)
    {
        if(log.isDebugEnabled())
            log.debug(((String)strings[2])+ClassInfoUtil.getTypeName(cls)+((String)strings[1])+rule.getMatchClassType()+"");

        switch (rule.getMatchClassType())
        {
            case MATCHES_CLASS:
                if(classMatch.matchString(ClassInfoUtil.getTypeName(cls)))
                {
                    return true;
                }
                if(classMatch.matchString(calledName)) // also match the called class name string
                {
                    return true;
                }
                break;

            case IMPLEMENTS_INTERFACE:
                if(ReflectionHelper.hasSupertypeMatching(cls, classMatch))
                {
                    return true;
                }
                break;

            case INHERITS_FROM_CLASS:
                if(ReflectionHelper.inheritsFromMatching(cls, classMatch))
                {
                    return true;
                }
                break;

            // As the last case, falling out of it reaches the same false return as the breaks
            // above.
            case HAS_CLASS_ANNOTATION:
                if(ReflectionHelper.hasDeclaredAnnotationMatching(cls, classMatch))
                {
                    return true;
                }

        }
        return false;
    }

    /**
     * Compares only the called class name string, whatever the rule's class-match type, so
     * interface, inheritance and annotation rules are judged here by name alone. The method loop
     * follows the same first-match and flag rules as matchesClassAndMethod.
     */
    private boolean matchesMethod(String calledName, String calledMethod, POJOMatchRule rule, StringMatch classMatch)
    {
        int flag = RuleMatchHandler.flag;
        if(classMatch.matchString(calledName ))
        {
        for (StringMatch methodMatch : rule.getMethodMatch())
        {
            if(methodMatch.matchString(calledMethod))
            {
                return true;
            }
            if(flag != 0)
                break;
        }}
        return false;
    }

    /**
     * Returns null when the rule has no split configs, when every extracted value is empty, or
     * when the exclude pattern matches the joined value. Otherwise it returns calledMethod, then
     * EMPTY, then the joined value. preferCache is not read.
     */
    public String nameTransaction(TransactionContext3 context, IMatchPointRule inRule, String calledMethod, BooleanFlag preferCache)
    {
        int flag=RuleMatchHandler.flag;

        MethodExecutionEnvironment env = ((InvocationBuilder)context).getEnvironment();
        POJOMatchRule pojoRule = (POJOMatchRule) inRule;

        SplitConfig[] splitConfigs = pojoRule.getSplitConfig();

        if (null != splitConfigs)
        {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < splitConfigs.length; i++)
            {
                SplitConfig config = splitConfigs[i];

                // Type 0 marks an entry with no split and is skipped. A nonzero flag ends the loop
                // after the first entry, whether or not that entry produced data.
                if (config.getSplitOperationType() != 0)
                {
                    String splitData = SplitValueExtractor.extractFromEnvironment(env, config.getSplitOperationType(), config.getSplitOperation(), calledMethod);
                    if (StringUtils.isNotEmpty(splitData))
                    {
                        // The separator goes only between pieces, so values a and b join as a,
                        // EMPTY, b, with nothing before a.
                        if (sb.length() > 0)
                        {
                            sb.append(EMPTY);
                        }
                        sb.append(splitData);
                    }
                }
                if(flag!=0)
                    break;
            }
            String splitValue = sb.toString();
            if(log.isDebugEnabled())
                log.debug(((String)strings[0])+splitValue);

            if (!StringUtils.isEmpty(splitValue))
            {
                // With no exclude pattern, nothing is excluded.
                if((pojoRule.getExcludes()!=null) && (pojoRule.getExcludes().matchString(splitValue)))
                {
                    /*
                     * excluded.. do not use this value
                     */
                    return null;
                }
                return new StringBuilder(calledMethod).append(EMPTY).append(splitValue).toString();
            }
        }
        return null;
    }

    private static final String strings[] = {
               decodeString(decodeChars("")) /* 0 */,
               decodeString(decodeChars("")) /* 1 */,
               decodeString(decodeChars("")) /* 2 */,
               decodeString(decodeChars("")) /* 3 */,
               decodeString(decodeChars("")) /* 4 */,
               decodeString(decodeChars("")) /* 5 */,
               decodeString(decodeChars("")) /* 6 */,
               decodeString(decodeChars(""))/* 7 */,
           };

           /**
            * Only a one-character input is altered, XORed with 42. Other lengths pass through
            * unchanged.
            */
           private static char[] decodeChars(String encodedString)
           {
               char[] result = encodedString.toCharArray();
               if (result.length == 1)
               {
                   result[0] ^= 42;
               }
               return result;
           }

           /**
            * XORs each char in place with a key picked by index modulo 5 (index 3 uses 107, index
            * 4 uses 42), then interns the result.
            */
           private static String decodeString(char[] data) {
               for (int i = 0, n = data.length; i < n; i++) {
                   int key;
                   switch (i % 5) {
                       case 0: key = 59; break;
                       case 1: key = 76; break;
                       case 2: key = 60; break;
                       case 3: key = 107; break;
                       default: key = 42; break;
                   }
                   data[i] ^= key;
               }
               return new String(data).intern();
           }
           /**
            * Read once at the start of each matching and naming method. Any nonzero value limits
            * their loops to the first element.
            */
           public static int flag;
}
