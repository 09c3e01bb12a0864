/*
 * Helps instrumentation interceptors follow a payload object across a custom activity boundary.
 * PayloadExtractor pulls the payload from the target, an argument or the return value. The payload
 * is then tested against the activity's target and parameter conditions. Depending on the config,
 * the helpers start tracking it in TransactionMonitor, attach a new correlation segment to it, or
 * read or write a name on it through a configured field or method. The recording paths also add
 * custom-activity exit calls to the current snapshot, subject to its limit. Naming helpers pick a
 * display name from include/exclude rules, falling back to the class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorAction;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHook;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotLimits;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallNames;
import com.fenvetra.ee.agent.util.reflect.InvocationStatus;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.PojoMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassDescriber;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All members are static and hold no per-instance state; the only mutable state is the
 * thread-local bootstrap flag.
 */
public class CustomActivityHelper {
   /**
    * Text constants built once during class initialisation, 32 entries referenced by index 0 to 31
    * throughout the class. Log prefixes, configuration keywords and property keys all come from
    * here, so the order of entries must not change.
    */
   private static final String[] __strings = {decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")), decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")), decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")), decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")), decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars("")),
         decodeString(xorChars(""))};
   /**
    * Used by the helpers that take no AgentLogger parameter; methods that take a parameter named
    * log shadow this field.
    */
   private static final Logger log = Logger.getLogger(decodeString(xorChars("")));
   /**
    * Per-thread cache of the isBootstrapThread answer; null means it has not yet been computed on
    * this thread.
    */
   private static final ThreadLocal<Boolean> reentrantGuard = new ThreadLocal<Boolean>();

   /**
    * Exactly one of two side effects happens per call. If operationString contains the constant at
    * index 20, the current transaction is ended and true is returned. Otherwise the monitor is
    * told an operation was invoked and false is returned. A null operationString throws from
    * contains.
    */
   public static boolean checkStringMatch(String operationString, AgentLogger log) {
      if (operationString.contains(__strings[20])) {
         endTransactionAndLog(__strings[19], log);
         return true;
      } else {
         TransactionMonitor.getInstance().notifyOperationInvoked();
         return false;
      }
   }

   /**
    * Compared by identity, so only the shared INACTIVE instance ends the transaction. Any other
    * context, null included, notifies the monitor and returns false.
    */
   public static boolean checkNullTransaction(CorrelationContext transactionContext, AgentLogger log) {
      if (AsyncCorrelationContext.INACTIVE == transactionContext) {
         endTransactionAndLog(__strings[30], log);
         return true;
      } else {
         TransactionMonitor.getInstance().notifyOperationInvoked();
         return false;
      }
   }

   /**
    * When an event is current, only that event is ended on its own transaction; the whole
    * transaction is ended only when there is no event. The message is logged afterwards, at debug
    * level only.
    */
   public static void endTransactionAndLog(String msg, AgentLogger log) {
      TransactionEvent transactionEvent = TransactionMonitor.getInstance().getTransactionEvent();
      if (null != transactionEvent) {
         TransactionMonitor.getInstance().endTransactionEvent(transactionEvent.getTransaction(), transactionEvent.getEvent());
      } else {
         TransactionMonitor.getInstance().endTransaction();
      }
      if (log.isDebugEnabled()) {
         log.debug(msg);
      }
   }

   /**
    * Resolves the payload and either starts tracking it or reads a value from it. Non-chain
    * configs return the CorrelationContext from startTracking. Chain configs must also pass
    * matchesActivityConditions, then return a field value or a method result chosen by the
    * invocation type keyword. A missing payload, a failed match, an unknown type or any exception
    * all give null.
    */
   public static Object invokeAndRecord(ActivityMonitorConfig config, Object object, String className, String operationMethodName, Object[] operationParams, Throwable throwable, Object returnValue, AgentLogger log) {
      try {
         boolean logEnabled = log.isDebugEnabled();

         // first step will be to pull the object from the given payload pointer
         Object operationObject = PayloadExtractor.extractPayload(object, className, operationMethodName, operationParams, returnValue, config.getPayloadPointerConfig());

         // if we haven't found matching object we bail
         if (logEnabled) {
            log.debug(__strings[10] + operationObject);
            if (operationObject != null) {
               log.debug(__strings[12] + ClassDescriber.describe(operationObject.getClass()));
            }
         }
         // A null payload ends both modes before any tracking or condition matching takes place.
         if (null == operationObject) {
            return null;
         }

         // Non-chain configs skip the activity conditions entirely: tracking starts as soon as a
         // payload is found, with the config's match flag passed through.
         if (!config.isChainMethod()) {
            // now that we have the payload target object, begin tracking it
            CorrelationContext transactionContext = TransactionMonitor.getInstance().startTracking(operationObject, config.isMatch());
            if (logEnabled) {
               log.debug(__strings[14] + transactionContext);
            }
            return transactionContext;
         }
         
         // this will check out the target object we're operating on against the rule
         log.debug(__strings[9]);
         boolean matchResult = matchesActivityConditions(config.getActivityConfig(), object, className, operationMethodName, operationParams, throwable, returnValue);
         if (!matchResult) {
            if (logEnabled) {
               log.debug(__strings[6]);
            }
            return null;
         }

         // The invocation type is compared with the field keyword (index 7) and the method keyword
         // (index 11); any other value falls through to the final return of null.
         if (StringUtil.areEqual(__strings[7], config.getInvocationType())) {
            return ReflectionUtil.getFieldValue(operationObject, config.getFieldName());
         } else if (StringUtil.areEqual(__strings[11], config.getInvocationType())) {
            Class[] argumentClasses = config.getArgumentTypes();
            String methodName = config.getMethodName();
            // Without argument types, the tracked no-argument call is used, and its
            // InvocationStatus reports a failure only to the debug log. With argument types,
            // exactly one value from resolveNameArgument is passed. The configured types must
            // therefore describe a single parameter.
            if (argumentClasses == null) {
               InvocationStatus settings = new InvocationStatus();
               Object retVal = ReflectionUtil.invokeMethodTracked(operationObject, methodName, settings);
               if (log.isDebugEnabled()) {
                  if (!settings.isSuccessful()) {
                     log.debug(__strings[5] + settings + "");
                  }
                  log.debug(__strings[8] + retVal + "");
               }
               return retVal;
            } else {
               Object customNameObj = resolveNameArgument(config);
               return ReflectionUtil.invokeMethodWithArgs(operationObject, methodName, argumentClasses, new Object[] {customNameObj});
            }

         }

         return null;
      }  catch (Exception error) {
         // Failures are logged with their stack trace and not rethrown, so a caller sees null both
         // for an error and for a plain non-match.
         log.error(__strings[13], error);
      }
      return null;
   }

   /**
    * Same flow as invokeAndRecord, with each setting passed explicitly instead of through an
    * ActivityMonitorConfig. Here config is the payload pointer and configCustomObjectNamePointer
    * acts as the invocation type. transactionChainMethod names the field to read and
    * customActivityMethod the method to call. The no-argument path here uses plain invokeMethod,
    * with no InvocationStatus.
    */
   public static Object invokeAndRecordByConfig(MethodInvocationDataGathererConfig config,
                                                boolean isChainMethod, boolean isMatch,
                                                CustomActivityConfig activityConfig,
                                                String configCustomObjectNamePointer,
                                                String transactionChainMethod,
                                                Class[] argumentList,
                                                String customActivityMethod,
                                                String customActivityMethodArgument,
                                                Object object,
                                                String className,
                                                String operationMethodName,
                                                Object[] operationParams,
                                                Throwable throwable,
                                                Object returnValue,
                                                AgentLogger log) {
      try {
         boolean logEnabled = log.isDebugEnabled();

         // first step will be to pull the object from the given payload pointer
         Object operationObject = PayloadExtractor.extractPayload(object, className, operationMethodName, operationParams, returnValue, config);

         // if we haven't found matching object we bail
         if (logEnabled) {
            log.debug(__strings[10] + operationObject);
            if (operationObject != null) {
               log.debug(__strings[12] + ClassDescriber.describe(operationObject.getClass()));
            }
         }
         if (null == operationObject) {
            return null;
         }

         // Tracking uses isMatch as given; activityConfig is consulted only on the chain path
         // below.
         if (!isChainMethod) {
            // now that we have the payload target object, begin tracking it
            CorrelationContext transactionContext = TransactionMonitor.getInstance().startTracking(operationObject, isMatch);
            if (logEnabled) {
               log.debug(__strings[14] + transactionContext);
            }
            return transactionContext;
         }

         // this will check out the target object we're operating on against the rule
         log.debug(__strings[9]);
         boolean matchResult = matchesActivityConditions(activityConfig, object, className, operationMethodName, operationParams, throwable, returnValue);

         if (!matchResult) {
            if (logEnabled) {
               log.debug(__strings[6]);
            }
            return null;
         }

         // For the field keyword, the field read is named by transactionChainMethod, not by
         // customActivityMethod.
         if (StringUtil.areEqual(__strings[7], configCustomObjectNamePointer)) {
            return ReflectionUtil.getFieldValue(operationObject, transactionChainMethod);
         } else if (StringUtil.areEqual(__strings[11], configCustomObjectNamePointer)) {

            if (argumentList == null) {
               return ReflectionUtil.invokeMethod(operationObject, customActivityMethod);
            } else {
               // A null or empty argument text is replaced by the default constant at index 26,
               // the same default resolveNameArgument applies.
               Object customNameObj = resolveStringArgument(customActivityMethodArgument);
               return ReflectionUtil.invokeMethodWithArgs(operationObject, customActivityMethod, argumentList, new Object[] {customNameObj});
            }
         }

         return null;
      }  catch (Exception error) {
         log.error(__strings[13], error);
      }
      return null;
   }

    /**
     * Records componentId, as text, on the call stack of the given context; getCallStack must not
     * return null, since isEmpty is called on it directly.
     */
    public static void addComponentId(Long componentId, CorrelationContext transactionContext) {
        // An empty stack is replaced by a one-element stack built from
        // TransactionMonitor.getComponentId() and componentId. A null componentId is stored as the
        // text "null".
        if (transactionContext.getCallStack().isEmpty()) {
            List<ComponentCall> stack = new ArrayList<ComponentCall>();
            stack.add(new ComponentCall(TransactionMonitor.getComponentId(), String.valueOf(componentId)));
            transactionContext.setCallStack(stack);
        } else {
            List<ComponentCall> callList = transactionContext.getCallStack();
            // Only the final entry is changed; for a stack of three calls, the first two keep
            // their component ids and the third gets componentId.
            ComponentCall call = callList.get(callList.size() - 1);
            call.setComponentId(String.valueOf(componentId));
        }
    }

   /**
    * Parses the correlation header into its property map and puts the component id under the key
    * at index 2. This overwrites any value already there. The map is then serialised back with
    * toQueryString.
    */
   public static String buildCorrelationId(Long componentId, String correlationId) {
      CorrelationHeader headerPropUtil = new CorrelationHeader(correlationId);
      Map<String, String> correlationProperties = headerPropUtil.getProperties();
      correlationProperties.put(__strings[2], String.valueOf(componentId));
      return toQueryString(correlationProperties);
   }

   /**
    * Output follows the map's own iteration order, so the order of pairs depends on the map
    * implementation passed in.
    */
   public static String toQueryString(Map<String, String> map) {
      StringBuilder result = new StringBuilder();

      for (String key : map.keySet()) {
         String value = map.get(key);
         // Separate from the previous entry
         if (result.length() != 0)
            result.append("");
         // Append key value pair
         if (!StringUtil.isEmpty(value)) {
            result.append(key).append("").append(value);
         }
      }
      return result.toString();
   }


   /**
    * Unlike invokeAndRecord, applies no activity conditions and lets reflection and class lookup
    * exceptions reach the caller. Without a payload it returns null.
    */
   public static Object invokeForResult(ActivityMonitorConfig config, Object object, String className, String operationMethodName,
                                        Object[] operationParams, Throwable throwable, Object returnValue)
                                        throws ReflectionException2, ClassNotFoundException {

      // first step will be to pull the object from the given payload pointer
      Object operationObject = PayloadExtractor.extractPayload(object, className, operationMethodName, operationParams, returnValue, config.getPayloadPointerConfig());

      Object result = null;

      if (null != operationObject) {

         // A missing method name switches to looking up the context the monitor currently tracks
         // for the payload object.
         if(config.getMethodName() == null)
            return TransactionMonitor.getInstance().getTrackedContext(operationObject);

         Class[] argumentClasses = config.getArgumentTypes();

         // No argument types means a no-argument call; otherwise the single name argument from
         // resolveNameArgument is passed.
         if (argumentClasses == null) {
            result = ReflectionUtil.invokeMethod(operationObject, config.getMethodName());
         } else {
            Object customNameObj = resolveNameArgument(config);
            result = ReflectionUtil.invokeMethodWithArgs(operationObject, config.getMethodName(), argumentClasses, new Object[] {customNameObj});
         }
      }
      return result;
   }

    /**
     * Both conditions must hold when present. A null config or a missing condition counts as a
     * match, so with no config every call matches. Conditions are tested against the original
     * target and call data, not the extracted payload.
     */
    public static boolean matchesActivityConditions(CustomActivityConfig activityConfig, Object object, String className, String operationMethodName, Object[] operationParams, Throwable throwable, Object returnValue) {
        if (activityConfig != null) {
            if (activityConfig.getTargetCondition() != null) {
                if (!PayloadExtractor.matchesCondition(activityConfig.getTargetCondition(), object, className, operationMethodName, operationParams, throwable, returnValue)) {
                    return false;
                }
            }
            if (activityConfig.getParameterCondition() != null) {
                if (!PayloadExtractor.matchesCondition(activityConfig.getParameterCondition(), object, className, operationMethodName, operationParams, throwable, returnValue)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Applies one or more POJO configuration rules against the given object.
     *
     * @param pojoRules the POJO configuration rules
     * @param object the object
     * @return the result of the first rule with a known match type, {@code false} if there is none
     */
    public static boolean matchesPojoRules(PojoMatchRule[] pojoRules,
                                           Object object) {

        // Only the first rule with a recognised match type decides; later rules are never
        // consulted, even when that rule yields false. A null rules array, or a null object for
        // the rule types that call getClass, ends in the catch and gives false.
        try {
            for (PojoMatchRule pojoRule : pojoRules) {
                if(POJOMatchType.IMPLEMENTS_INTERFACE.equals(pojoRule.getMatchType())) {
                    return ReflectionUtil.implementsInterface(object.getClass(), pojoRule.getClassName());

                } else if (POJOMatchType.MATCHES_CLASS.equals(pojoRule.getMatchType())) {
                    // This rule type passes the object itself, where the other three pass its
                    // class.
                    return ReflectionUtil.matchesClass(pojoRule.getClassName(), object);

                } else if (POJOMatchType.INHERITS_FROM_CLASS.equals(pojoRule.getMatchType())) {
                    return ReflectionUtil.inheritsFrom(object.getClass(), pojoRule.getClassName());

                } else if (POJOMatchType.HAS_CLASS_ANNOTATION.equals(pojoRule.getMatchType())) {
                    return ReflectionUtil.hasClassAnnotation(object.getClass(), pojoRule.getClassName());
                }
            }
        } catch (Exception error) {
            log.error(__strings[1], error);
        }

        return false;
    }

    /**
     * Chain configs write a generated exit call name onto the payload. Other configs attach a new
     * correlation segment to the payload. Both record a snapshot exit call when their conditions
     * match.
     */
    public static void recordActivityCall(CustomActivityConfig activityConfig, TransactionContext parentTxContext, ActivityMonitorConfig config, Object object, String className, String operationMethodName, Object[] operationParams, Throwable throwable, Object returnValue, int extType, AgentLogger log)
           throws ReflectionException2, ClassNotFoundException {
      if (config.isChainMethod()) {
         recordActivityWithSignature(activityConfig, parentTxContext, object, className, operationMethodName, operationParams, throwable, returnValue, config, log);
      } else {
         recordActivityInternal(activityConfig, parentTxContext, config, object, className, operationMethodName, operationParams, throwable, returnValue, log);
      }
   }

   /**
    * Creates a segment under the parent, sets the config's suffix flag on it, attaches it to the
    * payload and records a snapshot exit call named by its correlation string. A missing payload
    * or a failed condition changes nothing. For a null or inactive parent, the shared INACTIVE
    * context is attached in place of a new segment.
    */
   private static void recordActivityInternal(CustomActivityConfig activityConfig, TransactionContext parentTxContext, ActivityMonitorConfig config, Object object, String operationClassName, String operationMethodName, Object[] operationParams, Throwable throwable, Object returnValue, AgentLogger log)
           {
      boolean logEnabled = log.isDebugEnabled();
      // this will get the target custom activity operation
      Object operationObject = PayloadExtractor.extractPayload(object, operationClassName, operationMethodName, operationParams, returnValue, config.getPayloadPointerConfig());

      // if we haven't found the object we bail
      if (logEnabled) {
         log.debug(__strings[22] + operationObject);
      }
      if (null == operationObject) {
         return;
      }



      // Conditions are checked only after a payload exists, so a failed extraction is never
      // reported as a failed match.
      if (matchesActivityConditions(activityConfig, object, operationClassName, operationMethodName, operationParams, throwable, returnValue)) {
         CorrelationContext transactionContext = createTransactionSegment(parentTxContext);
         transactionContext.setSuffixed(config.isSuffixed());

         // attach the new context to the target object
         TransactionMonitor.getInstance().attachContext(operationObject, transactionContext);
         if (logEnabled) {
            log.debug(__strings[21] + transactionContext);
         }

         // add call in snapshot exit information
         recordExitCall(config, transactionContext.getCorrelationString(), log);

      } else {
         if (logEnabled) {
            log.debug(__strings[23]);
         }
      }
   }

    /**
     * Used with an exit call context: after extraction and matching, a name derived from the
     * parent and the exit call context is written onto the payload. This path records no snapshot
     * exit call.
     */
    public static void recordActivityForContext(
                                                CustomActivityConfig activityConfig,
                                                TransactionContext parentTxContext,
                                                ExitCallContext exitCallContext,
                                                Object object,
                                                String operationClassName,
                                                String operationMethodName,
                                                Object[] operationParams,
                                                Throwable throwable,
                                                Object returnValue,
                                                ActivityMonitorConfig config,
                                                AgentLogger log)
            throws ReflectionException2, ClassNotFoundException {
        boolean logEnabled = log.isDebugEnabled();
        // this will get the target custom activity operation
        Object operationObject = PayloadExtractor.extractPayload(object, operationClassName, operationMethodName, operationParams, returnValue, config.getPayloadPointerConfig());

        // if we haven't found the object we bail
        if (logEnabled) {
            log.debug(__strings[22] + operationObject);
        }
        if (null == operationObject) {
            return;
        }



        if (!matchesActivityConditions(activityConfig, object, operationClassName, operationMethodName, operationParams, throwable, returnValue)) {
            if (logEnabled) {
                log.debug(__strings[23]);
            }
            return;
        }

        // The name depends only on the two contexts, not on the payload or the config.
        String resolvedExitCallName = resolveExitCallName(parentTxContext, exitCallContext);


        invokeNamedMethod(operationObject, resolvedExitCallName, config, log);
    }


    /**
     * Generates a name for the parent's current segment, writes it onto the payload, then records
     * a snapshot exit call labelled with one property parsed back out of that name. The suffix
     * added inside invokeNamedMethod reaches only the written value. The local uniqueExitCallName
     * passed to parseCallName is not modified by that call.
     */
    private static void recordActivityWithSignature(CustomActivityConfig activityConfig,
                                                    TransactionContext txContext,
                                                    Object object,
                                                    String operationClassName,
                                                    String operationMethodName,
                                                    Object[] operationParams,
                                                    Throwable throwable,
                                                    Object returnValue,
                                                    ActivityMonitorConfig config,
                                                    AgentLogger log) throws ReflectionException2 {
      boolean logEnabled = log.isDebugEnabled();
      // this will get the target custom activity operation
      Object operationObject = PayloadExtractor.extractPayload(object, operationClassName, operationMethodName, operationParams, returnValue, config.getPayloadPointerConfig());

      // if we haven't found the object we bail
      if (logEnabled) {
         log.debug(__strings[22] + operationObject);
      }
      if (null == operationObject) {
         return;
      }



      if (matchesActivityConditions(activityConfig, object, operationClassName, operationMethodName, operationParams, throwable, returnValue)) {
         String uniqueExitCallName = resolveExitCallNameForContext(txContext);
         invokeNamedMethod(operationObject, uniqueExitCallName, config, log);

         // add call in snapshot exit information
         String exitCallName = parseCallName(uniqueExitCallName);
         recordExitCall(config, exitCallName, log);


      } else {
         if (logEnabled) {
            log.debug(__strings[28]);
         }
      }
   }

   /**
    * Reads the generated name as a correlation header and returns its property under the key at
    * index 31, so the name must be in header form for the exit call to get a useful label.
    */
   private static String parseCallName(String callName) {
      CorrelationHeader t = new CorrelationHeader(callName);
      return t.getProperty(__strings[31]);
   }


   /**
    * Adds an exit call only when the current thread's snapshot is enabled and below
    * SnapshotLimits.maxExitCalls. For example, with a limit of 50, a count of 49 still records and
    * a count of 50 does not. TransactionMonitor.getContext() is dereferenced without a null check.
    */
   private static void recordExitCall(ActivityMonitorConfig config, String exitCallName, AgentLogger log) {
      TransactionContext currentContext = TransactionMonitor.getContext();
      if (!currentContext.isSnapshotEnabled() || currentContext.getExitCallCount() >= SnapshotLimits.maxExitCalls) {
         return;
      }

      SnapshotExitCall exitCall = buildExitCall(config.getExitPointName(), exitCallName);
      // prepareExitCall is called on the snapshot immediately before addExitCall, so every added
      // exit call follows its own preparation step.
      currentContext.getSnapshot().prepareExitCall();
      currentContext.getSnapshot().addExitCall(exitCall);
      if (log.isDebugEnabled()) {
         log.debug(__strings[0] + currentContext);
      }
   }


   /**
    * Timestamps the call with Clock.now() and takes modName as the exit point name when it is
    * non-empty, else the constant at index 3. methodInvocationName goes into the snapshot sequence
    * counter field, and the to-component id comes from TransactionMonitor.getComponentId().
    */
   private static SnapshotExitCall buildExitCall(String modName, String methodInvocationName) {
      // now create a snapshot exit call with the method name
      SnapshotExitCall exitCall = new SnapshotExitCall();
      exitCall.setBase(Clock.now());
      if (StringUtil.isNotEmpty(modName)) {
         exitCall.setExitPointName(modName);
         if (ActivityMonitorConfig.branchFlag != 0) {
            exitCall.setExitPointName(__strings[3]);
         }
      } else {
         exitCall.setExitPointName(__strings[3]);
      }
      exitCall.setDetailString(__strings[4]);
      exitCall.setToComponentId(TransactionMonitor.getComponentId());
      exitCall.setSnapshotSequenceCounter(methodInvocationName);
      exitCall.setCustomActivity(true);
      return exitCall;
   }



    /**
     * Writes exitCallName onto the payload by setting the configured field or by calling the
     * configured method. A one-parameter method receives the name. A two-parameter method receives
     * the resolved name argument first and the name second. No argument types, or any other arity,
     * makes no call. Reflection failures propagate as ReflectionException2.
     */
    public static void invokeNamedMethod(Object operationObject, String exitCallName, ActivityMonitorConfig config, AgentLogger log)
                                                                                throws ReflectionException2 {
      boolean logEnabled = log.isDebugEnabled();

      // The suffix constant at index 18 is appended before either write, so field and method paths
      // store the same suffixed name.
      if(config.isSuffixed()){
         exitCallName += __strings[18];
      } 

      if (__strings[7].equals(config.getInvocationType())) {
         ReflectionUtil.setFieldValue(operationObject, config.getFieldName(), exitCallName, true);
         if (logEnabled) {
            log.debug(__strings[17] + exitCallName);
         }
      }
      else if (__strings[11].equals(config.getInvocationType())) {
         Class[] argumentClasses = config.getArgumentTypes();
         if (argumentClasses != null) {
            if (argumentClasses.length == 1) {
               Object argumentObject = wrapStringArgument(argumentClasses[0], exitCallName);
               ReflectionUtil.invokeMethodWithArgs(operationObject, config.getMethodName(), argumentClasses, new Object[] {argumentObject});
               if (logEnabled) {
                  log.debug(__strings[17] + exitCallName);
               }
            }
            // This is a separate check rather than else-if, but only one arity can hold, so at
            // most one invocation happens.
            if (argumentClasses.length == 2) {
               Object argumentObject = wrapStringArgument(argumentClasses[1], exitCallName);
               Object customNameObj = resolveNameArgument(config);
               ReflectionUtil.invokeMethodWithArgs(operationObject, config.getMethodName(), argumentClasses, new Object[] {customNameObj, argumentObject});
               if (logEnabled) {
                  log.debug(__strings[17] + exitCallName);
               }
            }
         }
      }
   }



    /**
     * Returns ExitCallNames.forContext only for an active parent together with an exit call
     * context carrying data. Every other combination yields the default name, so no name is built
     * from partial input. txContext.getStatus() must be non-null whenever txContext is.
     */
    public static String resolveExitCallName(
                                             TransactionContext txContext,
                                             ExitCallContext exitCallContext) {
    
        if (txContext == null || !txContext.getStatus().isActive() || exitCallContext == null || exitCallContext.getData() == null) {
            if (log.isDebugEnabled()) {
                log.debug(__strings[24] + txContext + __strings[29] + exitCallContext + "" + __strings[25] + (txContext == null ? null : txContext.getStatus().isActive()));
            }
            return ExitCallNames.defaultName();
        } else {
            return ExitCallNames.forContext(txContext, exitCallContext);
        }
    }

   /**
    * Like resolveExitCallName but without an exit call context: an active parent gets a name for
    * its current segment index, and a null or inactive parent gets the default name.
    */
   private static String resolveExitCallNameForContext(TransactionContext txContext) {
      if (txContext == null || !txContext.getStatus().isActive()) {
         if (log.isDebugEnabled()) {
            log.debug(__strings[24] + txContext + "" + __strings[25] + (txContext == null ? null : txContext.getStatus().isActive()));
         }
         return ExitCallNames.defaultName();
      } else {
         return ExitCallNames.forSegment(txContext, txContext.getSegmentIndex(), null);
      }
   }

   /**
    * A null or inactive parent returns the shared INACTIVE context with its correlation string
    * untouched. Otherwise a new AsyncCorrelationContext carries the parent's id and guid and gets
    * the parent's segment index appended.
    */
   private static CorrelationContext createTransactionSegment(TransactionContext txContext) {
       CorrelationContext transactionContext;
      if (txContext == null || !txContext.getStatus().isActive()) {
         if (log.isDebugEnabled()) {
            log.debug(__strings[24] + txContext + "" + __strings[25] + (txContext == null ? null : txContext.getStatus().isActive()));
         }
         return AsyncCorrelationContext.INACTIVE;
      } else {
         transactionContext = new AsyncCorrelationContext(txContext, txContext.getId(), true, txContext.getGuid());
      }

      appendSegmentIndex(transactionContext, txContext.getSegmentIndex());
      return transactionContext;
   }

   /**
    * Appends the segment index after any existing correlation string. A null or empty current
    * string leaves just the bare index, so segment 3 gives "3".
    */
   private static void appendSegmentIndex(CorrelationContext transactionContext, int segmentIndex) {
      StringBuilder newCorrelation = new StringBuilder();
      String currentCorrelation = transactionContext.getCorrelationString();
      if (currentCorrelation != null) {
         newCorrelation.append(currentCorrelation);
      }
      if (newCorrelation.length() > 0) {
         newCorrelation.append("");
      }
      newCorrelation.append(segmentIndex);
      transactionContext.setCorrelationString(newCorrelation.toString());
   }


   /**
    * Resolves the object to pass as the name argument.
    *
    * @param config the ruleConfig
    * @return the configured method argument, or a default string if none is set
    */
   private static Object resolveNameArgument(ActivityMonitorConfig config) {
      // Shared by invokeAndRecord, invokeForResult and invokeNamedMethod, so changing this default
      // alters the name argument on all three paths.
      String customNameObj = __strings[26];
      if (StringUtil.isNotEmpty(config.getMethodArgument())) {
         customNameObj = config.getMethodArgument();
      }
      return customNameObj;
   }

   /**
    * Same rule as resolveNameArgument, taking the raw argument text directly; used by
    * invokeAndRecordByConfig.
    */
   private static Object resolveStringArgument(String customActivityMethodArgument) {
      String retObj = __strings[26];
      if(StringUtil.isNotEmpty(customActivityMethodArgument)) {
         retObj = customActivityMethodArgument;
      }
      return retObj;
   }



   /**
    * The keyword at index 27 maps to Object.class, and every other value, null included, maps to
    * String.class; no class is loaded by name here.
    */
   private static Class resolveParamClass(String classStr) throws ClassNotFoundException {
      if (__strings[27].equals(classStr)) {
         return Object.class;
      } else {
         return String.class;
      }
   }


   /**
    * The result keeps the length and order of classList, for example {keyword at index 27, "int"}
    * gives {Object.class, String.class}. An exception inside the loop is logged and the partly
    * filled array is returned. A null classList throws before the try is reached.
    */
   static Class[] resolveParamClasses(String[] classList) {
      Class[] cList = new Class[classList.length];
      try {
         int i = 0;
         for (String param : classList) {
             cList[i++] = resolveParamClass(param);
         }
      } catch (Exception ex) {
         log.error(ex.getMessage());
      }
      return cList;
   }

   /**
    * The first hook that is an ActivityMonitorConfig wins, and null means none is. The registry
    * result is dereferenced directly, so interceptorId must be registered.
    */
   public static ActivityMonitorConfig findRuleConfig(int interceptorId) {
      InterceptorAction[] actions = TransactionMonitor.getInstance().getInstrumentationService().getRegistry().getInterceptor(interceptorId).getActions();
      for (InterceptorAction action : actions) {
         InterceptorHook hook = action.getHook();
         if (hook instanceof ActivityMonitorConfig) {
            return (ActivityMonitorConfig) hook;
         }
      }
      return null;
   }
   

   /**
    * Tries each naming rule in order and returns the first name a rule accepts; with no rules, or
    * none accepting, it falls back to resolveClassName. A rule first screens the class name
    * against its package lists, then extracts a name through its payload pointer. That name is
    * then screened against the rule's name lists.
    */
   public static String resolveCustomName(Object object, String className, String methodName,Object[] operationParams, CustomActivityNamingRule[] namingRules) {
      if (null != namingRules) {
         for (CustomActivityNamingRule namingRule : namingRules) {
            // first match the package name
            boolean doInclude = true;

            StringMatch[] excludePackages = namingRule.getExcludePackagesConfig();
            if (null != excludePackages) {
               if (anyExcludeMatch(excludePackages, className)) {
                  doInclude = false;
               }
            }
            StringMatch[] includePackages = namingRule.getIncludePackagesConfig();
            // Include lists are consulted only after an exclude has matched, so an include match
            // overrides an exclude. A class matching neither list stays included.
            if (!doInclude && null != includePackages) {
               if (anyIncludeMatch(includePackages, className)) {
                  doInclude = true;
               }
            }

            if (doInclude) {
               doInclude = true;
               String customActivityName = null;
               MethodInvocationDataGathererConfig namePointer = namingRule.getPayloadPointerConfig();
               if (null != namePointer) {
                  // No return value is available in this lookup; null is passed in its place.
                  customActivityName = PayloadExtractor.extractName(object, className, methodName, operationParams, null, namePointer);
               }
               // A missing name pointer or a null extracted name rejects this rule, and the loop
               // moves on to the next one.
               if (null != customActivityName) {
                  StringMatch[] excludeNames = namingRule.getExcludeNames();
                  if (null != excludeNames) {
                     if (anyExcludeMatch(excludeNames, customActivityName)) {
                        doInclude = false;
                     }
                  }
                  StringMatch[] includeNames = namingRule.getIncludeNames();
                  if (!doInclude && null != includeNames) {
                     if (anyIncludeMatch(includeNames, customActivityName)) {
                        doInclude = true;
                     }
                  }
                  if (ActivityMonitorConfig.branchFlag != 0) {
                     doInclude = false;
                  }
               } else {
                  doInclude = false;
               }

               if (doInclude) {
                  return customActivityName;
               }
            }
         }
      }
      // return the simple class name
      return resolveClassName(object);
   }

   /**
    * Returns the simple class name. When that is empty, it works from the full class name instead:
    * a class without a package returns it whole, and otherwise the text after the last separator
    * is returned when that tail is non-empty. A null obj throws.
    */
   public static String resolveClassName(Object obj) {
      String name = ReflectionUtil.getSimpleClassName(obj.getClass());
      StringBuilder builder = new StringBuilder(name);
      if (builder.length() == 0) {
         if (obj.getClass().getPackage() == null) {
            return ReflectionUtil.getClassName(obj);
         } else {
            String fullClassName = ReflectionUtil.getClassName(obj);
            // Simple class name is everything after the last separator
            int dotIndex = fullClassName.lastIndexOf("");
            if (dotIndex > 0 && dotIndex + 1 < fullClassName.length()) {
               return fullClassName.substring(dotIndex + 1);
            }
         }
         if (ActivityMonitorConfig.branchFlag != 0) {
            return ReflectionUtil.getClassName(obj);
         }
      }
      return builder.toString();
   }



   /**
    * True as soon as one matcher accepts the value; an empty array gives false.
    */
   private static boolean anyExcludeMatch(StringMatch[] excludeMatches, String value) {
      for (StringMatch excludeMatch : excludeMatches) {
         if (excludeMatch.matchString(value)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Same rule as anyExcludeMatch, kept separate for the include lists.
    */
   private static boolean anyIncludeMatch(StringMatch[] includeMatches, String value) {
      for (StringMatch includeMatch : includeMatches) {
         if (includeMatch.matchString(value)) {
            return true;
         }
      }
      return false;
   }


   /**
    * The thread name is checked against the prefixes at indexes 16 and 15 once per thread. A
    * thread renamed later keeps its first answer.
    */
   public static boolean isBootstrapThread() {
      Boolean rv = reentrantGuard.get();
      if (rv == null) {
         // the result is cached per thread, decided by the thread name prefix
         String threadName = ThreadUtil.getThreadName(Thread.currentThread());
         rv = threadName.startsWith(__strings[16]) || threadName.startsWith(__strings[15]);
         reentrantGuard.set(rv);
      }
      return rv;
   }


   /**
    * Only an exact String[] parameter type wraps the name in a one-element array; any other class,
    * or null, passes the String itself.
    */
   public static Object wrapStringArgument(Class argumentClass, String argument) {
      Object argumentObject = argument;
      if (argumentClass != null) {
         if (argumentClass.equals(String[].class)) {
            // wrap string in array
            argumentObject = new String[] {argument};
         }
      }
      return argumentObject;
   }

   /**
    * Only a one-character input is altered, its character XORed with 62. Empty and longer inputs
    * return the unaltered array from toCharArray.
    */
   private static char[] xorChars(String str) {
      char[] chars = str.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 62;
         return chars;
      } else {
         return chars;
      }
   }

   /**
    * Each character is XORed in place with a key chosen by i % 5, so index 7 uses the same key as
    * index 2. The result is interned, so equal texts share one instance.
    */
   private static String decodeString(char[] chars) {
      for (int i = 0, len =  chars.length; i < len; i++) {
         char c = chars[i];
         int pos = i % 5;
         chars[i] = (char) (c ^ (
            pos == 0 ? 114 :
            pos == 1 ? 31 :
            pos == 2 ? 118 :
            pos == 3 ? 31 :
            62));
      }
      return new String(chars).intern();
   }

}
