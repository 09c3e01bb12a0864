/*
 * Decides whether an intercepted call on a Spring bean satisfies a SpringBeanMatchRule. matches
 * takes the invoked object and method name from the context and hands them to matchRule. matchRule
 * runs five checks in a fixed order: bean id, class name, business interface, superclass and
 * method name. Every configured check must pass, and unconfigured ones are skipped. A shared
 * AtomicReference records whether at least one configured check matched, so a rule with no
 * criteria yields false; any exception also yields false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class SpringBeanMatcher
  implements TransactionMatcher
{
   private static final Logger LOG;

   /**
    * Log message fragments picked by index in the trace and debug calls below; reordering the
    * array changes the text each log line prints.
    */
   private static final String[] STRINGS = { xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")), xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")),
           xorToString(xorToChars("")), xorToString(xorToChars("")),
           xorToString(xorToChars("")) };

   static {
     LOG = Logger.getLogger(xorToString(xorToChars("")));
   }

 public boolean matches(TransactionContext3 ctx, IMatchPointRule rule, String methodName, boolean checkOnly)
 {
    // The context must be an InvocationBuilder; any other type makes this cast throw
    // ClassCastException, which is not caught here.
    InvocationBuilder invokedComponent = (InvocationBuilder)ctx;
    // Starts false and is set true by any criterion that is present and matches; matchRule returns
    // its final value.
    AtomicReference matchedPointRef = new AtomicReference(Boolean.valueOf(false));
    SpringBeanMatchRule bMatchData = (SpringBeanMatchRule)rule;
    if (LOG.isTraceEnabled()) {
      LOG.trace(STRINGS[9] + bMatchData);
    }

    Object bean = invokedComponent.getInvocation().getInvokedObject();

    // Without an invoked object there is no bean class to test, so the rule cannot match.
    if (bean == null) {
      return false;
    }

    String mName = invokedComponent.getInvocation().getMethodName();

    return matchRule(bMatchData, bean, mName, matchedPointRef);
 }

  /**
   * Each helper returns false only when its criterion is set and fails, and the chain stops at the
   * first failure. Example: a rule with only a class name pattern that matches sets matched and
   * returns true, while a rule with no criteria passes every helper yet returns false because
   * matched was never set.
   */
  public boolean matchRule(SpringBeanMatchRule currentRule, Object bean, String mName, AtomicReference<Boolean> matched)
  {
    try
    {
      if (!matchBeanId(currentRule, bean, mName, matched)) {
        return false;
      }

      if (!matchClassName(currentRule, bean, mName, matched))
        return false;
      if (!matchBusinessInterface(currentRule, bean, mName, matched))
        return false;
      if (!matchSuperclass(currentRule, bean, mName, matched))
        return false;
      if (!matchMethodName(currentRule, bean, mName, matched)) {
        return false;
      }
    } catch (Exception e) {
      // Any failure in lookup, reflection or pattern matching counts as no match and is not
      // propagated.
      return false;
    }
    return ((Boolean)matched.get()).booleanValue();
  }

  private boolean matchBeanId(SpringBeanMatchRule currentRule, Object bean, String mName, AtomicReference<Boolean> matched)
  {
    if (currentRule.getBeanID() != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[10] + currentRule.getBeanID().getMatchPattern() + STRINGS[11] + SpringBeanResolveInterceptor.lookupBeanName(bean.getClass().getName()));
      }

      // The bean id is looked up from the bean's runtime class name through
      // SpringBeanResolveInterceptor, not read from the bean itself.
      if (!currentRule.getBeanID().matchString(SpringBeanResolveInterceptor.lookupBeanName(bean.getClass().getName()))) {
        return false;
      }
      matched.set(Boolean.valueOf(true));
      if (LOG.isDebugEnabled())
        LOG.debug(STRINGS[12] + SpringBeanResolveInterceptor.lookupBeanName(bean.getClass().getName()));
    }
    return true;
  }

  private boolean matchClassName(SpringBeanMatchRule currentRule, Object bean, String mName, AtomicReference<Boolean> matched) {
    if (currentRule.getClassName() != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[2] + currentRule.getClassName().getMatchPattern() + STRINGS[3] + bean.getClass().getName());
      }

      // Tests the runtime class name of the bean, not any declared type it is used through.
      if (!currentRule.getClassName().matchString(bean.getClass().getName())) {
        return false;
      }
      matched.set(Boolean.valueOf(true));
      if (LOG.isDebugEnabled())
        LOG.debug(STRINGS[4] + bean.getClass().getName());
    }
    return true;
  }

  private boolean matchBusinessInterface(SpringBeanMatchRule currentRule, Object bean, String mName, AtomicReference<Boolean> matched)
  {
    if (currentRule.getBusinessIntf() != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[1] + currentRule.getBusinessIntf().getMatchPattern());
      }

      // ReflectionHelper tests the bean's class against the interface pattern.
      if (!ReflectionHelper.implementsMatchingInterface(bean.getClass(), currentRule.getBusinessIntf())) {
        return false;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[0] + currentRule.getBusinessIntf().getMatchPattern());
      }

      matched.set(Boolean.valueOf(true));
    }
    return true;
  }

  private boolean matchSuperclass(SpringBeanMatchRule currentRule, Object bean, String mName, AtomicReference<Boolean> matched) {
    if (currentRule.getExtendsFromClass() != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(STRINGS[8] + currentRule.getExtendsFromClass().getMatchPattern());
      }
      if (!ReflectionHelper.extendsMatchingClass(bean.getClass(), currentRule.getExtendsFromClass())) {
        return false;
      }
      matched.set(Boolean.valueOf(true));
      if (LOG.isDebugEnabled())
        LOG.debug(STRINGS[7] + currentRule.getExtendsFromClass().getMatchPattern());
    }
    return true;
  }

  private boolean matchMethodName(SpringBeanMatchRule currentRule, Object bean, String mName, AtomicReference<Boolean> matched) {
    // Read once before the loop, so the whole loop uses a single value.
    boolean singleMatchMode = SpringBeanResolveInterceptor.singleMatchMode;

    if (currentRule.getMethodMatchData() != null) {
      boolean matchMethodFound = false;
      // Patterns are tried in order, and the first hit ends the loop. In single-match mode only
      // the first pattern is ever tried: with patterns [a, b] and method b, the loop stops after a
      // fails, so the result is false.
      for (StringMatch mMatchData : currentRule.getMethodMatchData()) {
        if (mMatchData.matchString(mName)) {
          matchMethodFound = true;
          if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[6] + bean.getClass().getName() + STRINGS[5] + mName);
          }
          matched.set(Boolean.valueOf(true));
          break;
        }
        if (singleMatchMode) {
          break;
        }
      }
      // When method patterns are set, a method that hits none of them fails the whole rule, even
      // if earlier criteria matched.
      return matchMethodFound;
    }
    return true;
  }

  // First step of decoding an obfuscated string constant.
  private static char[] xorToChars(String s)
  {
    // A one-character input gets an extra XOR with 0xF before the keyed XOR; empty or longer
    // inputs pass through unchanged.
    char[] charArray = s.toCharArray();

    if (charArray.length == 1) {
      charArray[0] ^= 0xF;
    }
    return charArray;
  }

  // XORs each character with a repeating five-value key.
  private static String xorToString(char[] chars)
  {
    // Key is chosen by index modulo 5 and applied in place, and the result is interned.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 123;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 51;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 15;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern();
  }
}
