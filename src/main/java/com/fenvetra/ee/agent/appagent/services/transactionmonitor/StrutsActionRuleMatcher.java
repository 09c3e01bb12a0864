/*
 * Decides whether a Struts action context matches a match rule by checking up to three optional
 * criteria in a fixed order: action class name, then action name, then method name. A criterion
 * left null in the rule is skipped. A criterion that is set must match the context's value through
 * its matchString pattern. A shared AtomicReference flag turns true each time a set criterion
 * matches. The overall answer is true only when at least one criterion was set and none failed,
 * and any exception during matching yields false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class StrutsActionRuleMatcher
        implements TransactionMatcher
{
  private static final Logger logger = Logger.getLogger(decodeChars(stringToChars("")));
  private static final String[] messageParts = { decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")) };

  public boolean matches(TransactionContext3 context, IMatchPointRule rule, String className, boolean resolve)
  {
    // Starting at false makes a rule with no criteria set return false.
    AtomicReference result = new AtomicReference(false);
    // These casts run before matchStrutsAction's try block, so a context or rule of another type
    // throws ClassCastException to the caller instead of returning false.
    return matchStrutsAction((StrutsActionContext)context, (StrutsActionMatchRule)rule, result);
  }

  public boolean matchStrutsAction(StrutsActionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> result)
  {
    try
    {
      // The first criterion that fails returns false at once, and the later criteria are not
      // consulted.
      if (!matchActionClassName(context, rule, result)) {
        return false;
      }
      if (!matchActionName(context, rule, result)) {
        return false;
      }
      if (!matchMethodName(context, rule, result))
        return false;
    }
    catch (Exception e)
    {
      // Any exception raised while reading or matching a criterion counts as no match.
      return false;
    }
    // For example, a rule with only an action name pattern that matches the context's action name
    // has set the flag once, so this returns true.
    return ((Boolean)result.get()).booleanValue();
  }

  private boolean matchActionClassName(StrutsActionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> result) {
    // A null criterion means "any value": the method returns true and leaves the flag as it was.
    if (rule.getActionClassName() != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messageParts[4] + rule.getActionClassName().getMatchPattern() + messageParts[2] + context.getActionClassName());
      }

      if (!rule.getActionClassName().matchString(context.getActionClassName())) {
        return false;
      }
      // The flag is set only after a successful match, so skipped criteria never make the overall
      // result true.
      result.set(true);
      if (logger.isDebugEnabled()) {
        logger.debug(messageParts[3] + context.getActionClassName());
      }
    }
    return true;
  }

  private boolean matchActionName(StrutsActionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> result) {
    if (rule.getActionName() != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messageParts[5] + rule.getActionName().getMatchPattern() + messageParts[2] + context.getActionName());
      }

      if (!rule.getActionName().matchString(context.getActionName())) {
        return false;
      }
      result.set(true);
      if (logger.isDebugEnabled()) {
        logger.debug(messageParts[6] + context.getActionName());
      }
    }

    return true;
  }

  private boolean matchMethodName(StrutsActionContext context, StrutsActionMatchRule rule, AtomicReference<Boolean> result)
  {
    if (rule.getMethodName() != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messageParts[1] + rule.getMethodName().getMatchPattern() + messageParts[2] + context.getMethodName());
      }

      if (!rule.getMethodName().matchString(context.getMethodName())) {
        return false;
      }
      result.set(true);
      if (logger.isDebugEnabled()) {
        logger.debug(messageParts[0] + context.getMethodName());
      }
    }

    return true;
  }

  /**
   * A single-character input is first XORed with 0x30, while longer inputs pass to decodeChars
   * unchanged.
   */
  private static char[] stringToChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) chars[0] = (char)(chars[0] ^ 0x30);
    return chars;
  }
  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeChars(char[] value) {
    int m = value.length; for (int i = 0; m > i; i++) { value[i] = (char)(value[i] ^ new char[] { 'g', '\026', '&', 'o', '0' }[(i % 5)]); } return new String(value).intern();
  }
}
