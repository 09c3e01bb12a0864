package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.Doubles;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract implementation of ExitCallHandler. Handles exit calls identification
 * and resolution.
 *
 * Subclasses need to implement methods for specific type of exit call which
 * require handler.
 *
 * */
public abstract class AbstractExitCallInterceptor implements ExitCallHandler {

    protected static final Logger logger;

    public static final String emptyMarker;
    private static final String EMPTY_STRING = "";

    /**
     * Configured naming rules for this handler.
     */
    protected volatile ExitCallCollection ruleConfig = new ExitCallCollection();

    /**
     * Shared registry of resolved backends.
     */
    private static ExitCallRegistry exitCallCache;

    private final AgentContext agentContext;

    protected String[] cachedNames = null;

    public static int debugFlag = 0;

    private static final String[] stringTable;

    static {
        String[] table = new String[47];
        emptyMarker = decodeString(toXorChars(""));
        table[0] = decodeString(toXorChars(""));
        table[1] = decodeString(toXorChars(""));
        table[2] = decodeString(toXorChars(""));
        table[3] = decodeString(toXorChars(""));
        table[4] = decodeString(toXorChars(""));
        table[5] = decodeString(toXorChars(""));
        table[6] = decodeString(toXorChars(""));
        table[7] = decodeString(toXorChars(""));
        table[8] = decodeString(toXorChars(""));
        table[9] = decodeString(toXorChars(""));
        table[10] = decodeString(toXorChars(""));
        table[11] = decodeString(toXorChars(""));
        table[12] = decodeString(toXorChars(""));
        table[13] = decodeString(toXorChars(""));
        table[14] = decodeString(toXorChars(""));
        table[15] = decodeString(toXorChars(""));
        table[16] = decodeString(toXorChars(""));
        table[17] = decodeString(toXorChars(""));
        table[18] = decodeString(toXorChars(""));
        table[19] = decodeString(toXorChars(""));
        table[20] = decodeString(toXorChars(""));
        table[21] = decodeString(toXorChars(""));
        table[22] = decodeString(toXorChars(""));
        table[23] = decodeString(toXorChars(""));
        table[24] = decodeString(toXorChars(""));
        table[25] = decodeString(toXorChars(""));
        table[26] = decodeString(toXorChars(""));
        table[27] = decodeString(toXorChars(""));
        table[28] = decodeString(toXorChars(""));
        table[29] = decodeString(toXorChars(""));
        table[30] = decodeString(toXorChars(""));
        table[31] = decodeString(toXorChars(""));
        table[32] = decodeString(toXorChars(""));
        table[33] = decodeString(toXorChars(""));
        table[34] = decodeString(toXorChars(""));
        table[35] = decodeString(toXorChars(""));
        table[36] = decodeString(toXorChars(""));
        table[37] = decodeString(toXorChars(""));
        table[38] = decodeString(toXorChars(""));
        table[39] = decodeString(toXorChars(""));
        table[40] = decodeString(toXorChars(""));
        table[41] = decodeString(toXorChars(""));
        table[42] = decodeString(toXorChars(""));
        table[43] = decodeString(toXorChars(""));
        table[44] = decodeString(toXorChars(""));
        table[45] = decodeString(toXorChars(""));
        table[46] = decodeString(toXorChars(""));
        stringTable = table;
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    public String getCacheKey() {
        return null;
    }

    protected AbstractExitCallInterceptor() {
        agentContext = ComponentIdentity.getTransactionMonitor();
    }

    public AbstractExitCallInterceptor(AgentContext context) {
        agentContext = context;
    }

    /**
     * Replaces the configured naming rules.
     */
    public void configure(List<BackendDefinition> names, boolean useApprovedList, BackendDefinition defaultRule) {
        ruleConfig = new ExitCallCollection(useApprovedList, names, defaultRule);
    }

    /**
     * Returns the names of parameters this interceptor uses to identify the call.
     */
    public abstract String[] getParameterNames();

    /**
     * Builds the exit call name directly, used when rule matching is disabled.
     */
    public abstract String formatName(ExitCallContext context, Object obj);

    /**
     * Resolves the backend for the named exit call and attaches it to the context.
     */
    public void processExitCall(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params,
                                Throwable thrown, Object returnValue, ExitCallContext context, String name) {
        if (StringUtils.isEmpty(name)) {
            // sanity checks
            return;
        }

        // we will want some of the basic info
        Level serviceEndpointLoggerLevel = logger.getEffectiveLevel();
        boolean logEnabled = Level.DEBUG.isGreaterOrEqual(serviceEndpointLoggerLevel);
        boolean traceEnabled = Level.TRACE.isGreaterOrEqual(serviceEndpointLoggerLevel);

        ExitCallRegistry backRefs = getCache();

        if (traceEnabled) {
            logger.trace(stringTable[28] + name);
        }

        try {
            // check against names we already saw.
            BackendInfo backend = backRefs.getNamedBackend(name);

            if (traceEnabled) {
                logger.trace(stringTable[24] + backend + "");
            }

            // if we already assigned a backend to this name, reuse it
            if (backend != null) {
                // yup - save some of the values
                if (logger.isDebugEnabled()) {
                    logger.debug(stringTable[31] + name + stringTable[26] + backend);
                }
                // call name was found already - just attach it to the context
                context.setBackend(backend);
                context.setComponent(backend.getComponent());
                context.setDetails(backend.getDetails());
                return;
            }
            // check against resolved names we already saw
            backend = backRefs.getAliasBackend(name);

            if (traceEnabled) {
                logger.trace(stringTable[32] + backend + "");
            }

            if (backend != null) {
                // we already assigned name for this object based on signature
                // - map to same backend
                context.setBackend(backend);
                context.setAlias(backend.getAlias());
                return;
            }

            // we did not see this name yet - acquire params and backend.
            Map<String, String> resolvedNames = resolveParameters(invokedObject, invokedClassName, invokedMethodName,
                                                                  params, thrown, returnValue, context);
            Map<String, String> extraParams = collectExtraParameters(invokedObject, invokedClassName, invokedMethodName,
                                                                     params, thrown, returnValue, context);

            if (logEnabled) {
                logger.debug(stringTable[33] + resolvedNames);
            }

            if (resolvedNames == null) {
                if (logger.isInfoEnabled()) {
                    logger.info(stringTable[35]);
                }
                if (logEnabled) {
                    logger.debug(stringTable[35]);
                }
            }

            String displayName = buildDisplayName(invokedObject, invokedClassName, invokedMethodName, params, thrown,
                                                  returnValue, context, resolvedNames, DefaultValues.getDefaults());
            if (logEnabled) {
                logger.debug(stringTable[29] + displayName);
            }

            // populates the parameters of backend entry
            ExitCallInfo backEnd = new ExitCallInfo(getExitPointType(), resolvedNames, extraParams);
            backEnd.setDisplayName(displayName);
            backEnd.setExitPointSubtype(getExitPointSubtype());
            backend = backRefs.getBackendForCall(backEnd);

            if ((backend != null) && (backend.getId() != null)) {
                logger.info(stringTable[30] + name + stringTable[25] + backend.getId());

                // remember for future reference
                backRefs.putNamedBackend(name, backend);

                if (backend != null) {
                    // attach it to the context
                    context.setBackend(backend);
                    context.setComponent(backend.getComponent());
                    context.setDetails(backend.getDetails());
                }
                return;
            }

            backend = backRefs.getResolvedBackend(backEnd);

            if ((backend != null) && (backend.getAliasId() != null)) {
                logger.info(stringTable[27] + name + stringTable[22] + backend);

                // remember for future reference
                backRefs.putAliasBackend(name, backend);
                if (backend != null) {
                    // attach it to the context
                    context.setBackend(backend);
                    context.setAlias(backend.getAlias());
                }
                return;
            }

            if (logEnabled) {
                logger.debug(stringTable[23] + backEnd + "");
            }

            context.setBackend(backEnd);

            backRefs.assignOverflowBackend(backEnd, name);

        } catch (Throwable e) {
            logger.warn(stringTable[34], e);
        }
    }

    /**
     * Returns the cache of backRefs currently available
     */

    public static ExitCallRegistry getCache() {
        if (exitCallCache == null) {
            exitCallCache = ComponentIdentity.getTransactionMonitor().getExitCallManager().getRegistry();
        }
        return exitCallCache;
    }

    public static void setCache(ExitCallRegistry newCache) {
        exitCallCache = newCache;
    }

    /**
     * Gathers the parameters that identify a remote endpoint not seen before,
     * using the configured rules when there are any.
     */
    private Map<String, String> resolveParameters(Object creator, String className, String methodName, Object[] params,
                                                  Throwable thrownexception, Object returnObj, ExitCallContext context)
            throws Exception {

        // check if we actually use naming rules
        if (ruleConfig.getRules() != null) {
            // special case for disabling rules collection
            if (ruleConfig.isMatchingDisabled()) {
                return collectParameters(creator, className, methodName, params, thrownexception, returnObj, context);
            }
            String[] rules = getParameterNames();
            return extractParameters(rules, context.getMatchedRule(), context, creator);
        }
        // no rules configured

        if (logger.isDebugEnabled()) {
            logger.debug(stringTable[0]);
        }

        // now we just gather all the information
        return collectParameters(creator, className, methodName, params, thrownexception, returnObj, context);
    }

    public boolean isEnabled() {
        return true;
    }

    protected abstract String buildDisplayName(Object invokedObject, String invokedClassName, String invokedMethodName,
                                               Object[] params, Throwable thrown, Object returnValue,
                                               ExitCallContext context, Map<String, String> resolvedNames,
                                               Map<String, String> orig);

    /**
     * Returns the type of exit point generated by this ExitCallHandler.
     *
     * @return the type of exit point generated by this interceptor
     */
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Provides exit point subtype for this exit point handler. By default this
     * is the same as the exit point type itself, but it can be overridden to
     * provide a more specific name.
     */
    protected String getExitPointSubtype() {
        return EnumUtils.enumNameCopy(getExitPointType(), getExitPointType());
    }

    protected abstract Map<String, String> collectParameters(Object creator, String className, String methodName,
                                                             Object[] params, Throwable thrownexception,
                                                             Object returnObj, ExitCallContext context)
        throws Exception;

    /**
     * Collects extra parameters for the exit call. Returns none by default.
     */
    protected Map<String, String> collectExtraParameters(Object creator, String className, String methodName,
                                                         Object[] params, Throwable thrownexception, Object returnObj,
                                                         ExitCallContext context)
        throws Exception {
        return null;
    }

    public abstract String formatParameter(BackendNamingStrategy recipe, ExitCallContext context, Object creatingObj);

    public String getParameterValue(BackendNamingStrategy recipe, ExitCallContext context, Object creatingObject) {
        return formatParameter(recipe, context, creatingObject);
    }

    /**
     * Resolves the exit call name from the configured rules and processes the
     * exit call.
     */
    public void onInvocation(Object invokedObject, String invokedClassName, String invokedMethodName, Object[] params,
                             Throwable thrown, Object returnValue, TransactionContext context,
                             ExitCallContext exitCallContext) {

        String name = null;
        if (ruleConfig.isMatchingDisabled() && (!ruleConfig.getRules().isEmpty())) {
            // rule matching is disabled, use the first rule
            name = formatName(exitCallContext, invokedObject);

            exitCallContext.setMatchedRule(ruleConfig.getRules().get(0));
        } else {
            String[] parameterNames = getParameterNames();

            // select the rule
            BackendDefinition rule = selectMatchingRule(ruleConfig.getRules(), parameterNames, exitCallContext, invokedObject);
            if (rule == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(stringTable[42] + StringUtils.describeArguments(parameterNames) + stringTable[40] + ClassInfoUtil
                        .getClassName(getClass()));
                }
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[41] + rule.getName() + stringTable[38]
                             + StringUtils.describeArguments(parameterNames) + stringTable[40] + ClassInfoUtil
                                 .getClassName(getClass()));
            }
            name = buildNameFromRule(rule, parameterNames, exitCallContext, invokedObject);
        }

        if (name != null) {
            processExitCall(invokedObject, invokedClassName, invokedMethodName, params, thrown, returnValue,
                            exitCallContext, name);
            if (debugFlag == 0) {
                return;
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringTable[37] + exitCallContext + stringTable[39]
                         + MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName,
                                                               params));
        }

    }

    protected void loadCachedNames() {

        String cacheKey = getCacheKey();
        if (cacheKey == null || cacheKey.length() == 0) {
            return;
        }

        cachedNames = (String[])agentContext.getInterceptorState().getParameterNameCache().get(cacheKey);

        if (cachedNames == null) {
            cachedNames = getParameterNames();
            agentContext.getInterceptorState().getParameterNameCache().put(cacheKey, cachedNames);
        }
    }

    protected String setParameterName(int id, String value) {
        cachedNames[id] = value == null ? emptyMarker : value;

        agentContext.getInterceptorState().getParameterNameCache().put(getCacheKey(), cachedNames);

        return cachedNames[id];
    }

    /**
     * Given a backendinfo recipe - tries to instantiate it by using a creator
     * object.
     */
    public String buildNameFromRule(BackendDefinition rule, String[] parameterNames, ExitCallContext context,
                                    Object creator) {
        final boolean doAll = debugFlag != 0;
        boolean firstRecipe = true;

        if (rule == null) {
            return null;
        }
        context.setRuleId(rule.getRuleId());

        StringBuffer parameterName = new StringBuffer();

        if (rule.isNameOnly()) {
            // we just use rulename
            parameterName.append(rule.getName());
            firstRecipe = false;
        }

        BackendNamingStrategy[] recipes = rule.getIdentityAdapters();

        // generate a value for each active recipe that has none yet
        for (int i = 0; i < recipes.length; i++) {
            BackendNamingStrategy recipe = recipes[i];

            if (recipe != null && recipe.isActive()) {
                if (parameterNames[i] == null) {
                    try {
                        parameterNames[i] = formatParameter(recipe, context, creator);
                    } catch (Exception e) {
                        logger.warn(stringTable[36] + recipe.getName(), e);
                        parameterNames[i] = null;
                    }
                }
                // this is what name it is right now
                String name = parameterNames[i];

                if ((name != null) && (name != emptyMarker)) {
                    if (firstRecipe) {
                        firstRecipe = false;
                        parameterName.append(recipe.createName(name));
                        if (doAll) {
                            parameterName.append(recipe.getSeparator());
                            parameterName.append(recipe.createName(name));
                        }
                    } else {
                        parameterName.append(recipe.getSeparator());
                        parameterName.append(recipe.createName(name));
                    }
                }
            }
            if (doAll) {
                break;
            }
        }
        return parameterName.toString();
    }

    /**
     * Returns the first rule that applies to the call and stores it in the
     * context.
     */
    protected BackendDefinition selectMatchingRule(List<BackendDefinition> r, String[] parameterNames,
                                                     ExitCallContext context, Object creator) {
        BackendDefinition result = null;
        if (r == null) {
            logger.warn(stringTable[5]);
            return null;
        }
        for (BackendDefinition rule : r) {
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[6] + rule.toString());
            }
            // take the first rule that needs no match or whose match succeeds
            if (rule.isMatchRequired() && (!rule.isMatchRequired() || !matchesRule(parameterNames, rule, context, creator))) {
                continue;
            }
            result = rule;

            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[7] + rule.getName()
                             + stringTable[8] + EnumUtils.enumNameCopy
                    (getExitPointType(), getExitPointType()));
            }
            // store the rule into context
            context.setMatchedRule(result);
            break;
        }

        return result;
    }

    /**
     * Returns true if at least one parameter was checked and all checked
     * parameters match the rule.
     */
    boolean matchesRule(String[] parameterNames, BackendDefinition rule, ExitCallContext context, Object creator) {
        final boolean doAll = debugFlag != 0;
        boolean result = true;
        boolean hasPartialMatching = false;

        StringMatch[] recipeMatches = rule.getIdentityMatches();
        BackendNamingStrategy[] recipes = rule.getIdentityAdapters();

        for (int i = 0; i < rule.getIdentityMatches().length; i++) {
            // only parameters with a match are checked
            if ((recipeMatches[i] != null) || doAll) {
                if (parameterNames[i] == null) {
                    try {
                        if (recipes[i] != null) {
                            parameterNames[i] = formatParameter(recipes[i], context, creator);
                        }
                        if ((recipes[i] == null) || doAll) {
                            if (logger.isTraceEnabled()) {
                                logger.trace(stringTable[1]);
                            }
                            parameterNames[i] = null;
                        }
                    } catch (Exception e) {
                        logger.warn(stringTable[2] + recipes[i].getName());
                        parameterNames[i] = null;
                    }
                }
                // this is what name it is right now
                String name = parameterNames[i];

                if ((name != null) && (name != emptyMarker)) {
                    // Otherwise we need to match this
                    result = result && (recipeMatches[i].matchString(name));

                    if (!hasPartialMatching && result) {
                        hasPartialMatching = true;
                    }
                    if ((!result) && (!doAll)) {
                        break;
                    }
                }
            }
            if (doAll) {
                break;
            }
        }

        if (!hasPartialMatching) {
            return false;
        }

        return result;
    }

    /**
     * Given a backendinfo class recipe and a creator object - extract the
     * parameters and map them into a label-value map
     */
    public Map<String, String> extractParameters(String[] parameterNames, BackendDefinition rule,
                                                 ExitCallContext context, Object creator) {
        final boolean doAll = debugFlag != 0;

        Map<String, String> parameters = new HashMap<String, String>();

        if (rule == null) {
            return parameters;
        }

        BackendNamingStrategy[] recipes = rule.getIdentityAdapters();

        for (int i = 0; i < recipes.length; i++) {
            BackendNamingStrategy recipe = recipes[i];

            if (recipe == null) {
                if (doAll) {
                    break;
                }
                continue;
            }

            if (!recipe.isActive()) {
                if (doAll) {
                    break;
                }
                continue;
            }

            // get the param
            String value = null;

            if (parameterNames[i] == null) {
                try {
                    value = getParameterValue(recipe, context, creator);
                    if (logger.isDebugEnabled()) {
                        logger.debug(stringTable[15] + recipe.getName() + stringTable[14]
                                     + value);
                    }
                } catch (Exception e) {
                    logger.warn(stringTable[12] + recipe.getName() + stringTable[21]
                                + rule.getName() + stringTable[19], e);
                    parameterNames[i] = null;
                }
            }

            if (value != null && value != emptyMarker) {
                // only reformat if the value is good
                try {
                    parameterNames[i] = recipe.createName(value);

                    if (logger.isDebugEnabled()) {
                        logger.debug(stringTable[10] + recipe
                            .getName() + stringTable[18] + parameterNames[i]);
                    }
                } catch (Exception e) {
                    logger.warn(stringTable[20] + recipe.getName()
                                + stringTable[21] + rule.getName() + stringTable[19], e);
                    parameterNames[i] = null;
                }
            }

            if (parameterNames[i] == null || parameterNames[i] == emptyMarker) {
                if (doAll) {
                    break;
                }
                continue;
            }

            // add name to the param map
            if (recipe.getName().equals(stringTable[16])) {
                // only grab part of it.
                parameters.put(rule.getIdentityValues()[i], StringUtils.truncate(parameterNames[i], 100));
                if (!doAll) {
                    continue;
                }
            }
            if (recipe.getName().equals(stringTable[11]) || recipe.getName().equals(stringTable[13])) {
                // only grab part of it.
                parameters.put(rule.getIdentityValues()[i], StringUtils.truncate(parameterNames[i], 50));
                if (doAll) {
                    parameters.put(rule.getIdentityValues()[i], parameterNames[i]);
                }
            } else {
                parameters.put(rule.getIdentityValues()[i], parameterNames[i]);
            }

            if (doAll) {
                break;
            }
        }
        // now just ensure that we have at least the name
        if (parameters.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[17] + rule
                    .getName());
            }
            parameters.put(stringTable[4], rule.getName());
        }

        return parameters;
    }

    /**
     * Compares rule signature, including names of parameters and
     * recipes-parameters matching. We do not check rule expression matching and
     * enable state.
     *
     * @param baseRule Rule to match
     * @param r2 Server rule to match
     * @return true if the signatures match
     */
    protected static boolean matchesSignature(BackendDefinition baseRule, BackendDefinition r2) {
        final boolean doAll = debugFlag != 0;

        boolean result = true;

        if (r2 == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[45]);
            }
            return false;
        }
        if (baseRule.isNameOnly()) {
            // rules named only by the rule name never match
            return false;
        }

        BackendNamingStrategy[] recipes1 = baseRule.getIdentityAdapters();
        BackendNamingStrategy[] recipes2 = r2.getIdentityAdapters();

        if (recipes2 == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(stringTable[43] + r2.getName());
            }
            return false;
        }

        if (recipes2.length != recipes1.length) {
            // the number of recipes doesn't match - skip
            return false;
        }

        // compare the actual recipes.
        for (int i = 0; i < recipes2.length; i++) {
            if ((recipes2[i] == null) && (recipes1[i] == null) && (!doAll)) {
                // just skip
                continue;
            }
            if ((recipes2[i] == null) && (recipes1[i] != null)) {
                return false;
            }
            if ((recipes2[i] != null) && (recipes1[i] == null)) {
                return false;
            }
            // Otherwise a recipe is defined for both
            if (recipes2[i] != null) {
                if (recipes1[i] == null) {
                    result = false;
                    if (!doAll) {
                        return result;
                    }
                }

                // name of recipes is different -> don't match
                if ((!recipes2[i].getName().equals(recipes1[i].getName()))
                    // one of them is active but the other is not
                    || ((!recipes2[i].isActive() || !recipes1[i].isActive()) && (recipes2[i].isActive() || recipes1[i].isActive()))
                    // compare static value
                    || (!valuesEqual(recipes1[i], recipes2[i]))
                    // compare the regex information
                    || (!parametersMatch(recipes1[i], recipes2[i])) || doAll) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(stringTable[44] + r2.getName() + stringTable[46]);
                    }
                    result = false;
                    if (!doAll) {
                        return result;
                    }
                }
            }
            if (doAll) {
                break;
            }
        }
        return result;
    }

    private static boolean parametersMatch(BackendNamingStrategy recipe1, BackendNamingStrategy recipe2) {
        if ((recipe1.getArguments() != null && recipe1.getArguments().length != 0)
            || (recipe2.getArguments() != null && recipe2.getArguments().length != 0)) {
            return Doubles.areEqual(recipe1.getParameters(), recipe2.getParameters());
        }

        return true;
    }

    private static boolean valuesEqual(BackendNamingStrategy r1, BackendNamingStrategy r2) {
        return Doubles.areEqual(r1.getParameters(), r2.getParameters());
    }

    /**
     * Tells if any of given rules match the rule definition provided here
     *
     * @param r rules
     * @param remoteRule rule to compare against
     * @return true if the single given rule matches
     */
    public static boolean matchesAnyRule(List<? extends BackendDefinition> r, BackendDefinition remoteRule) {
        if ((r != null) && (!r.isEmpty())) {
            if (r.size() > 1) {
                // with more than one rule there is no match
                return false;
            }
            return matchesSignature(r.get(0), remoteRule);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(stringTable[9]);
        }
        return false;
    }

    /**
     * Composes the name of rule based on local mapping of labels to their
     * values. Name may be the rulename or not
     *
     * @param labels Labels to look up in the value map.
     * @param params Separators placed before each value
     * @param paramTypes Mapping of labels to their values
     * @param recipe Rule whose name is used when no value is found
     * @return the composed name
     */
    public String composeName(String[] labels, String[] params, Map<String, String> paramTypes,
                              BackendDefinition recipe) {
        final boolean doAll = debugFlag != 0;
        boolean firstRecipe = true;

        StringBuffer parameterName = new StringBuffer();

        if (recipe.isNameOnly()) {
            // we just use rulename
            if (logger.isDebugEnabled()) {
                logger.debug(stringTable[3] + recipe.getName());
            }
            parameterName.append(recipe.getName());
            firstRecipe = false;
        }

        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(stringTable[4]) && !doAll) {
                // this is the rule name label, skip it
                continue;
            }

            // this is what name it is right now
            String name = paramTypes.get(labels[i]);

            if ((name == null) || (name == emptyMarker)) {
                if (doAll) {
                    break;
                }
                continue;
            }

            if (firstRecipe) {
                firstRecipe = false;
                parameterName.append(name);
                if (!doAll) {
                    continue;
                }
            }

            if (params[i] != null) {
                parameterName.append(params[i]);
                if (doAll) {
                    parameterName.append(getSeparator());
                }
            } else {
                parameterName.append(getSeparator());
            }

            parameterName.append(name);

            if (doAll) {
                break;
            }
        }

        if (parameterName.length() == 0) {
            // last resort - preserve the recipe name
            parameterName.append(recipe.getName());
        }
        return parameterName.toString();
    }

    /**
     * Returns the separator used between composed name parts.
     */
    protected String getSeparator() {
        return EMPTY_STRING;
    }

    private static String decodeString(char[] ca) {
        for (int i = 0, caLength = ca.length; i < caLength; i++) {
            final int c = ca[i];
            int k;
            switch (i % 5) {
                case 0: k = 0x1d; break;
                case 1: k = 0xd; break;
                case 2: k = 0x77; break;
                case 3: k = 0x62; break;
                default: k = 0x71; break;
            }
            ca[i] = (char) (c ^ k);
        }
        return new String(ca).intern();
    }
    private static char[] toXorChars(String s) {
        final char[] ca = s.toCharArray();
        if (ca.length == 1) ca[0] ^= 0x71;
        return ca;
    }
}
