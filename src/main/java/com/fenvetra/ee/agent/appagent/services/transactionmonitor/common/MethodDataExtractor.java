/*
 * Pulls one value out of an intercepted method call and turns it into data that can be matched or
 * reported. gatherValue takes the invoked object, one parameter by position, or the return value,
 * as the config's gatherer type selects. transformValue then reads a field, walks a getter chain,
 * takes the class name, passes the object through or substitutes a user-defined name, and
 * extractString/extractValue chain the two steps. The matching methods run that extraction for
 * each condition or activity and stop at the first miss. A caller's ReflectSettings is shared
 * mutable state: a failed step switches it off and sets a name, and matchesConditions reads it to
 * reject the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectSettings;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectFormatter;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MethodDataExtractor
{
  /**
   * Used for warnings and general debug output; valueLogger is used only for the debug traces in
   * extractValueOfType.
   */
  private static final Logger logger;
  private static final Logger valueLogger;
  /**
   * Message fragments and type keys, read by index; gatherer and transformer types are compared
   * against fixed entries, so reordering this array changes which branch a given config selects.
   */
  private static final String[] strings = { decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), decodeString(decodeChars("")) };
  
  /**
   * Runs after the strings array initializer above, so both are ready before any static method is
   * called.
   */
  static
  {
    logger = Logger.getLogger(decodeString(decodeChars("")));
    valueLogger = Logger.getLogger(decodeString(decodeChars("")));
  }
  
  /**
   * Convenience overload with no ReflectSettings, which keeps a Boolean result in its formatted
   * form.
   */
  public static String extractString(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config)
  {
    return extractString(object, className, methodName, parameterValues, returnValue, config, null, false);
  }
  
  public static String extractString(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config, boolean convertBoolToString)
  {
    return extractString(object, className, methodName, parameterValues, returnValue, config, null, convertBoolToString);
  }
  
  public static String extractString(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config, ReflectSettings reflectSettings)
  {
    return extractString(object, className, methodName, parameterValues, returnValue, config, reflectSettings, false);
  }
  
  /**
   * Gathers and then transforms using the same ReflectSettings, so a failure in either step is
   * recorded in it. A null gathered value returns null without touching the transformer. config
   * must be non-null, because gatherValue reads its gatherer type unconditionally.
   */
  public static String extractString(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config, ReflectSettings reflectSettings, boolean convertBoolToString)
  {
    String result = null;
    Object value = gatherValue(object, className, methodName, parameterValues, returnValue, config, reflectSettings);
    if (value != null)
    {
      Object data = transformValue(value, config.getObjectDataTransformer(), reflectSettings);
      // With the flag set, a Boolean is mapped to one of two fixed strings before formatting.
      if ((convertBoolToString) && ((data instanceof Boolean))) {
        data = ((Boolean)data).booleanValue() ? "" : "";
      }
      result = toStringValue(data);
    }
    return result;
  }
  
  /**
   * Same two steps as extractString but returns the transformed object itself, with no string
   * conversion.
   */
  public static Object extractValue(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config, ReflectSettings reflectSettings)
  {
    Object result = null;
    Object value = gatherValue(object, className, methodName, parameterValues, returnValue, config, reflectSettings);
    if (value != null)
    {
      result = transformValue(value, config.getObjectDataTransformer(), reflectSettings);
    }
    return result;
  }
  
  /**
   * The trimmed chain is split on dots and resolved left to right from the object, so "a.b.c"
   * becomes the steps a, b, c. A null object or blank chain returns null, and a reflection failure
   * is logged at debug and also returns null.
   */
  public static String extract(Object object, String getterChain)
  {
    if (object == null || getterChain == null || getterChain.trim().length() == 0) {
      return null;
    }
    try
    {
      Object value = ReflectionHelper.resolveChain(object, getterChain.trim().split("\\."));
      return value == null ? null : toStringValue(value);
    }
    catch (ReflectionException2 e)
    {
      logger.debug(getterChain, e);
      return null;
    }
  }
  
  /**
   * Strings pass through unchanged; every other object is rendered by ObjectFormatter.
   */
  private static String toStringValue(Object obj)
  {
    String v;
    if ((obj instanceof String)) {
      v = (String)obj;
    } else {
      v = ObjectFormatter.format(obj);
    }
    return v;
  }
  
  /**
   * Goes through transformToString, which uses the three-argument transformValue with no settings,
   * so a failed field or chain read yields an empty-string result rather than the original object.
   */
  public static String extractString(MethodExecutionEnvironment method, MethodInvocationDataGathererConfig config)
  {
    String result = null;
    Object value = gatherValue(method, config);
    if (value != null) {
      result = transformToString(value, config.getObjectDataTransformer());
    }
    return result;
  }
  
  public static Object extractValue(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config)
  {
    return extractValueOfType(object, className, methodName, parameterValues, returnValue, config, (String)null);
  }
  
  /**
   * Uses the variants without ReflectSettings. The type filter compares the runtime class's type
   * name exactly, so a subclass of the required type does not pass; a mismatch returns null and is
   * traced on valueLogger.
   */
  public static Object extractValueOfType(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config, String requiredDataClassName)
  {
    Object result = null;
    Object value = gatherValue(object, className, methodName, parameterValues, returnValue, config);
    if (valueLogger.isDebugEnabled()) {
      valueLogger.debug(strings[5] + value + strings[3] + requiredDataClassName);
    }
    if (value != null) {
      if ((requiredDataClassName == null) || (ClassInfoUtil.getTypeName(value.getClass()).equals(requiredDataClassName)))
      {
        result = transformValue(value, config.getObjectDataTransformer());
      }
      else if ((requiredDataClassName != null) && (valueLogger.isDebugEnabled()))
      {
        valueLogger.debug(strings[4] + value + strings[6] + requiredDataClassName + strings[2] + value.getClass());
      }
    }
    return result;
  }
  
  public static Object gatherValue(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config)
  {
    return gatherValue(object, className, methodName, parameterValues, returnValue, config, null);
  }
  
  /**
   * Selects the source by gatherer type: the invoked object, the parameter at config's position,
   * or the return value; an unrecognised type returns null and leaves reflectSettings untouched. A
   * missing object or an out-of-range position also returns null, but those cases disable
   * reflectSettings so matchesConditions can tell the failure apart.
   */
  public static Object gatherValue(Object object, String className, String methodName, Object[] parameterValues, Object returnValue, MethodInvocationDataGathererConfig config, ReflectSettings reflectSettings)
  {
    Object result = null;
    String gathererType = config.getGathererType();
    if (gathererType.equals(strings[20]))
    {
      result = object;
      if (object == null)
      {
        if (reflectSettings != null)
        {
          reflectSettings.setEnabled(false);
          reflectSettings.setName(strings[16]);
        }
        logger.warn(strings[17] + className + "" + methodName + "");
      }
    }
    else if (gathererType.equals(strings[19]))
    {
      int position = config.getPosition();
      // Position must be below the array length: position 2 with two parameters, or with a null
      // array (length taken as 0), is rejected and logged.
      if ((parameterValues == null) || (parameterValues.length <= position))
      {
        if (reflectSettings != null)
        {
          reflectSettings.setEnabled(false);
          reflectSettings.setName(strings[15]);
        }
        int length = parameterValues != null ? parameterValues.length : 0;
        // Arguments are passed in the order position, method name, length, matching the
        // placeholders of the format string.
        String msg = String.format(strings[21], new Object[] { Integer.valueOf(position), methodName, Integer.valueOf(length) });
        logger.warn(msg);
      }
      else
      {
        result = parameterValues[config.getPosition()];
      }
    }
    else if (gathererType.equals(strings[18]))
    {
      // The return-value branch does no checks, so a null return value is simply returned as null.
      if (logger.isDebugEnabled()) {
        logger.debug(strings[22] + returnValue);
      }
      result = returnValue;
    }
    return result;
  }
  
  /**
   * Unpacks the execution environment into the six-argument overload, with no ReflectSettings.
   */
  public static Object gatherValue(MethodExecutionEnvironment method, MethodInvocationDataGathererConfig config)
  {
    return gatherValue(method.getInvokedObject(), method.getClassName(), method.getMethodName(), method.getParamValues(), method.getReturnValue(), config);
  }
  
  public static String transformToString(Object object, ObjectDataTransformer transformer)
  {
    return toStringValue(transformValue(object, transformer, null));
  }
  
  /**
   * Only the field and getter-chain types use reflection; their failures disable reflectSettings,
   * record a name and return an empty string. The other recognised types return the class name,
   * the object itself or the configured user-defined name, and an unrecognised type returns an
   * empty string. The class-name and chain branches call object.getClass(), so object must be
   * non-null; the extract methods guarantee this by skipping null gathered values.
   */
  public static Object transformValue(Object object, ObjectDataTransformer transformer, ReflectSettings reflectSettings)
  {
    if (transformer.getTransformerType().equals(strings[10]))
    {
      try
      {
        return ReflectionHelper.getFieldValueChecked(object, transformer.getFieldName(), true);
      }
      catch (ReflectionException2 e)
      {
        if (reflectSettings != null)
        {
          reflectSettings.setEnabled(false);
          reflectSettings.setName(strings[25] + transformer.getFieldName() + "");
        }
        // A ReflectionException2 is written to the log here only when its isLoggable() returns
        // false; other exceptions always are.
        if (!e.isLoggable()) {
          logger.warn(strings[12] + transformer
            .getFieldName() + "", e);
        }
        return "";
      }
      catch (Exception e)
      {
        if (reflectSettings != null)
        {
          reflectSettings.setEnabled(false);
          reflectSettings.setName(strings[25] + transformer.getFieldName() + "");
        }
        logger.warn(strings[12] + transformer
          .getFieldName() + "", e);
        return "";
      }
    }
    if (transformer.getTransformerType().equals(strings[13]))
    {
      try
      {
        // The reporting variant receives reflectSettings as well, so a chain failure can be
        // recorded inside ReflectionHelper as well as in the catch blocks below.
        return ReflectionHelper.resolveChainReporting(object, transformer.getObjectStateGetterMethods(), reflectSettings);
      }
      catch (ReflectionException2 e)
      {
        if (reflectSettings != null)
        {
          reflectSettings.setEnabled(false);
          reflectSettings.setName(strings[24]);
        }
        if (!e.isLoggable()) {
          logger.warn(strings[11] + CollectionUtil.join(transformer.getObjectStateGetterMethods()) + strings[9] + strings[14] + ReflectionHelper.getSimpleName(object.getClass()), e);
        }
        return "";
      }
      catch (Exception e)
      {
        if (reflectSettings != null)
        {
          reflectSettings.setEnabled(false);
          reflectSettings.setName(strings[24]);
        }
        logger.warn(strings[11] + CollectionUtil.join(transformer.getObjectStateGetterMethods()) + strings[9] + strings[14] + ReflectionHelper.getSimpleName(object.getClass()), e);
        return "";
      }
    }
    if (transformer.getTransformerType().equals(strings[27])) {
      return ClassInfoUtil.getClassName(object.getClass());
    }
    if (transformer.getTransformerType().equals(strings[26])) {
      return object;
    }
    if (transformer.getTransformerType().equals(strings[23])) {
      return transformer.getUserDefinedName();
    }
    return "";
  }
  
  /**
   * Unlike the three-argument overload, a failure here falls back to the original object instead
   * of an empty string and nothing is recorded. Only the field and getter-chain types transform
   * the value; every other type returns the object unchanged.
   */
  public static Object transformValue(Object object, ObjectDataTransformer transformer)
  {
    if (transformer.getTransformerType().equals(strings[10])) {
      try
      {
        return ReflectionHelper.getFieldValue(object, transformer.getFieldName());
      }
      catch (ReflectionException2 e)
      {
        if (!e.isLoggable()) {
          logger.warn(strings[12] + transformer
            .getFieldName() + "", e);
        }
        return object;
      }
      catch (Exception e)
      {
        logger.warn(strings[12] + transformer
          .getFieldName() + "", e);
        // When breakFlag is set, control leaves the catch and continues to the checks below.
        if (!TransactionMonitor.breakFlag) {
          return object;
        }
      }
    }
    if (transformer.getTransformerType().equals(strings[13])) {
      try
      {
        return ReflectionHelper.resolveChain(object, transformer.getObjectStateGetterMethods());
      }
      catch (ReflectionException2 e)
      {
        if (!e.isLoggable()) {
          logger.warn(strings[11] + CollectionUtil.join(transformer.getObjectStateGetterMethods()) + strings[9] + strings[14] + ReflectionHelper.getSimpleName(object.getClass()), e);
        }
        return object;
      }
      catch (Exception e)
      {
        logger.warn(strings[11] + CollectionUtil.join(transformer.getObjectStateGetterMethods()) + strings[9] + strings[14] + ReflectionHelper.getSimpleName(object.getClass()), e);
        return object;
      }
    }
    return object;
  }
  
  /**
   * The environment supplies the thrown exception and return value; the five-argument overload
   * passes null for both, so a return-value condition then matches against null.
   */
  public static boolean matchesDefinition(POJOMethodDefinition methodDef, MethodExecutionEnvironment method)
  {
    return matchesDefinition(methodDef, method.getInvokedObject(), method.getClassName(), method.getMethodName(), method.getParamValues(), method
      .getThrownException(), method.getReturnValue());
  }
  
  public static boolean matchesDefinition(POJOMethodDefinition methodDef, Object object, String className, String methodName, Object[] parameterValues)
  {
    return matchesDefinition(methodDef, object, className, methodName, parameterValues, null, null);
  }
  
  public static boolean matchesDefinition(POJOMethodDefinition methodDef, Object object, String className, String methodName, Object[] parameterValues, Throwable t, Object returnValue)
  {
    return matchesConditions(methodDef.getMatchConditions(), object, className, methodName, parameterValues, t, returnValue);
  }
  
  /**
   * A null array matches, and so does an empty one, since the loop never runs. Each activity must
   * yield non-null data that passes matchesActivity; any miss returns false, and breakFlag ends
   * the loop early with true.
   */
  public static boolean matchesActivities(CustomActivity[] activities, Object object, String className, String methodName, Object[] parameterValues, Throwable t, Object returnValue)
  {
    if (null == activities) {
      return true;
    }
    for (int i = 0; i < activities.length; i++)
    {
      CustomActivity activity = activities[i];
      Object data = extractValue(object, className, methodName, parameterValues, returnValue, activity.getGathererConfig());
      if (null == data) {
        return false;
      }
      if (!matchesActivity(activity, data)) {
        return false;
      }
      if (TransactionMonitor.breakFlag) {
        break;
      }
    }
    return true;
  }
  
  /**
   * The match type picks one of four ReflectionHelper class tests against the activity's match
   * value, and an unrecognised type gives false. Any exception, including a null data value
   * reaching getClass(), is logged as an error and also gives false.
   */
  public static boolean matchesActivity(CustomActivity activity, Object data)
  {
    try
    {
      boolean bool = POJOMatchType.IMPLEMENTS_INTERFACE.equals(activity.getMatchType()) ? 
      
        ReflectionHelper.inheritsInterfaceNamed(data.getClass(), activity.getMatchValue()) : POJOMatchType.MATCHES_CLASS.equals(activity.getMatchType()) ? 
        ReflectionHelper.isInstanceOfName(activity.getMatchValue(), data) : POJOMatchType.INHERITS_FROM_CLASS.equals(activity.getMatchType()) ? 
        
        ReflectionHelper.hasSuperclassNamed(data.getClass(), activity.getMatchValue()) : POJOMatchType.HAS_CLASS_ANNOTATION.equals(activity.getMatchType()) ? 
        
        ReflectionHelper.hasAnnotationOfName(data.getClass(), activity.getMatchValue()) : false;return bool;
    }
    catch (Exception e)
    {
      logger.error(strings[7] + activity + strings[8] + data + strings[9], e);
    }
    return false;
  }
  
  /**
   * Every condition must hold, and a null array matches. One ReflectSettings is reused and
   * re-enabled before each condition, so an earlier failure cannot reject a later one. A condition
   * whose extraction disabled it fails even if its string would match: a failed field read returns
   * an empty string that an empty pattern could accept, but the disabled flag still rejects it.
   */
  public static boolean matchesConditions(MethodInvocationDataMatchCondition[] matchConditions, Object object, String className, String methodName, Object[] parameterValues, Throwable t, Object returnValue)
  {
    if (matchConditions == null) {
      return true;
    }
    boolean debugEnabled = logger.isDebugEnabled();
    
    ReflectSettings reflectSettings = new ReflectSettings();
    MethodInvocationDataMatchCondition[] conditions;
    int j = (conditions = matchConditions).length;
    for (int i = 0; i < j; i++)
    {
      MethodInvocationDataMatchCondition condition = conditions[i];
      StringMatch match = condition.getMatch();
      MethodInvocationDataGathererConfig gathererConfig = condition.getMethodDataGathererConfig();
      
      reflectSettings.setEnabled(true);
      
      String methodExtractedData = extractString(object, className, methodName, parameterValues, returnValue, gathererConfig, reflectSettings);
      if (debugEnabled) {
        logger.debug(strings[0] + methodExtractedData + strings[1] + match + "");
      }
      if ((!reflectSettings.isEnabled()) || (!match.matchString(methodExtractedData))) {
        return false;
      }
      // breakFlag stops checking further conditions and reports a match.
      if (TransactionMonitor.breakFlag) {
        break;
      }
    }
    return true;
  }
  
  // Decodes the XOR-obfuscated string constants
  private static char[] decodeChars(String encoded)
  {
    // A one-character input is XORed with one extra fixed value before decodeString runs; longer
    // inputs pass through unchanged.
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x2a));
    }
    return chars;
  }
  
  /**
   * Each character is XORed in place with a key chosen by its index modulo 5, so the sixth
   * character reuses the first key; the caller's array is overwritten and the result is interned.
   */
  private static String decodeString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 34;
        break;
      case 1: 
        key = 25;
        break;
      case 2: 
        key = 104;
        break;
      case 3: 
        key = 121;
        break;
      default: 
        key = 42;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars).intern();
  }
}
