/*
 * Decides whether an intercepted HTTP request satisfies a servlet match rule, and produces a
 * transaction name for it from the rule's properties. matchesRule runs the request through a fixed
 * chain of criterion checks (class, servlet name, URI, method, host, port, parameters, cookies,
 * headers), and each check can reject it outright. A shared BooleanFlag records whether at least
 * one criterion the rule actually specifies was met. Rules that still need session-ID or split
 * naming are handed to ServletEntryPointDetector and reported as non-matching. The static
 * log-level flags and the strict-mode switch on ServletTransactionInterceptor are read by every
 * check, so they affect all instances at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointNamer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExcludingUriNamer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISuffixScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.UriSuffixSchemeResolver;
import com.fenvetra.ee.agent.util.BooleanFlag;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServletMatchPointMatcher
        implements TransactionMatcher, MatchPointNamer
{
    /**
     * Shared by all instances; the debug and trace flags below are derived from it.
     */
    private static final Logger LOGGER;
    /**
     * Static and refreshed on every matchesRule call, so one instance's refresh changes what every
     * other instance logs.
     */
    private static boolean debugEnabled;
    private static boolean traceEnabled;
    /**
     * Consulted first in matchesRule; a URI it ignores is rejected before any rule criterion is
     * examined.
     */
    private final ExcludingUriNamer uriExclusionMatcher;
    /**
     * Used only by nameTransaction to build a name from the rule's properties.
     */
    private final ServletNameResolver nameResolver;
    /**
     * Not final: applyPropertyFlags and requiresDetailedNaming replace a null value with the
     * global agent context on first use.
     */
    private AgentContext agent;
    /**
     * Built once at class load and used only by index, as log message prefixes and, at indexes 0,
     * 26, 27 and 28, as comparison keys. Reordering the array would silently change which key each
     * comparison uses.
     */
    private static final String[] decodedStrings = { decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    static {
        // The log levels are captured here once and then re-read per match, so a level change at
        // runtime takes effect from the next matchesRule call.
        LOGGER = Logger.getLogger(decodeString(decodeChars("")));
        debugEnabled = LOGGER.isDebugEnabled();
        traceEnabled = LOGGER.isTraceEnabled();
    }

    /**
     * Both helpers receive the same agent given here, even if it is null; the helpers never see
     * the lazily fetched replacement.
     */
    public ServletMatchPointMatcher(AgentContext agent)
    {
        this.agent = agent;
        this.uriExclusionMatcher = new ExcludingUriNamer(agent);
        this.nameResolver = new ServletNameResolver(agent);
    }

    /**
     * Interface entry point; nameOnly is ignored. The casts happen before matchesRule's try block,
     * so a context that is not an HttpRequestInfo, or a rule that is not a ServletMatchRule,
     * throws ClassCastException to the caller instead of returning false.
     */
    @Override
    public boolean matches(TransactionContext3 txnContext, IMatchPointRule rule, String applicationName,
            boolean nameOnly)
    {
        return this.matchesRule((HttpRequestInfo)txnContext, (ServletMatchRule)rule, applicationName);
    }

    /**
     * Returns true only when every specified criterion passes and at least one criterion was
     * specified. For example, a rule with only a URI pattern matching "/orders" and a request for
     * "/orders" sets the flag in matchUri and returns true. A rule with every criterion null
     * passes each check without setting the flag, and is rejected.
     */
    public boolean matchesRule(HttpRequestInfo httpInfo, ServletMatchRule rule, String applicationName)
    {
        // Refreshes the static flags that the private check methods read during this call.
        debugEnabled = LOGGER.isDebugEnabled();
        traceEnabled = LOGGER.isTraceEnabled();
        // Starts false, and only a check whose criterion is present and satisfied sets it to true;
        // a failed check returns before it can be set.
        BooleanFlag matchByNumericFlag = new BooleanFlag(false);
        try {
            // Exclusion wins over the rule: an ignored URI is rejected even if the rule would
            // otherwise match.
            if (this.uriExclusionMatcher.isIgnoredUri(httpInfo.getUri())) {
                return false;
            }
            if (!this.matchClassName(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchServletName(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchUri(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchHttpMethod(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchHost(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchPort(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchParameters(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchCookies(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            if (!this.matchHeaders(httpInfo, rule, matchByNumericFlag)) {
                return false;
            }
            // Reached only when all checks passed; the flag separates a rule that constrained
            // something from an empty rule.
            if (!matchByNumericFlag.get()) {
                return false;
            }
            // Must run before the decision below. In some paths it also marks the request so that
            // the session-ID check is skipped.
            boolean appendSessionID = this.applyPropertyFlags(httpInfo, rule);
            boolean detailedNaming = this.requiresDetailedNaming(rule);
            // A rule that still needs session-ID appending or split naming is registered for later
            // processing and reported as a non-match here. The caller therefore does not settle on
            // this rule yet.
            if (appendSessionID || detailedNaming) {
                // A request still awaiting its name gets a request-scoped registration. In strict
                // mode it also gets the general registration that non-pending requests receive.
                if (httpInfo.isPendingNaming()) {
                    ServletEntryPointDetector.registerServletRuleForRequest(this.agent, rule, applicationName, appendSessionID, httpInfo);
                    if (ServletTransactionInterceptor.strictMode) {
                        ServletEntryPointDetector.registerServletRule(this.agent, rule, applicationName, appendSessionID);
                    }
                } else {
                    ServletEntryPointDetector.registerServletRule(this.agent, rule, applicationName, appendSessionID);
                }
                if (debugEnabled) {
                    if (rule.getXmlJavaBindingConfig() != null) {
                        LOGGER.debug(decodedStrings[10] + rule.getXmlJavaBindingConfig());
                    }
                    if (rule.getXpathExpressionConfig() != null) {
                        LOGGER.debug(decodedStrings[8] + CollectionHelper.arrayToString(rule.getXpathExpressionConfig()));
                    }
                    if (rule.getMethodSplitConfig() != null) {
                        LOGGER.debug(decodedStrings[7] + rule.getMethodSplitConfig());
                    }
                }
                // Deliberately false even though all criteria passed; the registered detector
                // takes over naming for this rule.
                return false;
            }
        }
        catch (Exception ex) {
            // Any runtime failure in a check, such as a null HTTP method in applyPropertyFlags,
            // ends up here and counts as no match.
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[9], ex);
            }
            return false;
        }
        // Always true at this point, because a false flag already returned at the earlier check.
        return matchByNumericFlag.get();
    }

    /**
     * Besides checking, a successful match registers the request's class as a servlet entry point
     * with the global agent context, not with this.agent.
     */
    private boolean matchClassName(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        if (rule.getClassName() != null) {
            if (!rule.getClassName().matchString(httpInfo.getClassName())) {
                if (traceEnabled) {
                    LOGGER.trace(decodedStrings[22] + rule.getClassName() + decodedStrings[25] + httpInfo.getClassName());
                }
                return false;
            }
            // Set before the registration call, so an exception from the registry still leaves the
            // flag set, though matchesRule then returns false from its catch.
            matchByNumericFlag.set(true);
            if (traceEnabled) {
                LOGGER.trace(decodedStrings[24] + httpInfo.getClassName());
            }
            // The entry point's label combines a fixed prefix with the request's servlet name.
            TransactionMonitorService.getAgentContext().getEntryPointRegistry().registerEntryPoint(httpInfo.getClassName(), CallType.SERVLET, decodedStrings[23] + httpInfo.getServletName());
        }
        return true;
    }

    /**
     * A null servlet-name pattern means the rule does not constrain it and the check passes
     * without setting the flag; the URI, host and port checks below follow the same pattern.
     */
    private boolean matchServletName(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        if (rule.getServletName() != null) {
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[13] + rule.getServletName().getMatchPattern() + decodedStrings[3] + httpInfo.getServletName());
            }
            if (!rule.getServletName().matchString(httpInfo.getServletName())) {
                if (debugEnabled) {
                    LOGGER.debug(decodedStrings[12] + rule.getServletName().getMatchPattern());
                }
                return false;
            }
            matchByNumericFlag.set(true);
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[11] + httpInfo.getServletName());
            }
        }
        return true;
    }

    /**
     * Checks the raw request URI against the rule's StringMatch. The URI was already screened
     * against the exclusion list in matchesRule.
     */
    private boolean matchUri(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        if (rule.getUri() != null) {
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[4] + rule.getUri().getMatchPattern() + decodedStrings[3] + httpInfo.getUri());
            }
            if (!rule.getUri().matchString(httpInfo.getUri())) {
                if (debugEnabled) {
                    LOGGER.debug(decodedStrings[6] + rule.getUri().getMatchPattern());
                }
                return false;
            }
            matchByNumericFlag.set(true);
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[5] + httpInfo.getUri());
            }
        }
        return true;
    }

    /**
     * Unlike the other checks this is an exact string comparison, with no StringMatch pattern: the
     * rule's method enum text must equal the normalized request method.
     */
    private boolean matchHttpMethod(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        if (rule.getHttpMethod() != null) {
            // The request's method is normalized before comparison, so the result depends on
            // StringHelper.normalize producing the same form as the enum's toString.
            String httpMethod = StringHelper.normalize(httpInfo.getHttpMethod());
            if (!rule.getHttpMethod().toString().equals(httpMethod)) {
                if (debugEnabled) {
                    LOGGER.debug(decodedStrings[33] + httpMethod);
                }
                return false;
            }
            matchByNumericFlag.set(true);
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[34] + httpMethod);
            }
        }
        return true;
    }

    /**
     * A host mismatch rejects silently; only the comparison inputs are logged.
     */
    private boolean matchHost(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        if (rule.getHost() != null) {
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[29] + httpInfo.getHost() + "" + rule.getHost());
            }
            if (!rule.getHost().matchString(httpInfo.getHost())) {
                return false;
            }
            matchByNumericFlag.set(true);
        }
        return true;
    }

    /**
     * The numeric port is compared as text, so a rule pattern is matched against, for example,
     * "8080" for port 8080.
     */
    private boolean matchPort(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        if (rule.getPort() != null) {
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[14] + httpInfo.getPort() + "" + rule.getPort());
            }
            if (!rule.getPort().matchString(String.valueOf(httpInfo.getPort()))) {
                return false;
            }
            matchByNumericFlag.set(true);
        }
        return true;
    }

    /**
     * Evaluates each parameter rule in order and rejects on the first one that fails; the flag is
     * set only after all entries pass. A null or empty parameter array leaves the check passing
     * without setting the flag.
     */
    private boolean matchParameters(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        // Read once per call, so a change to the static switch mid-loop does not affect this
        // evaluation.
        boolean strictMode = ServletTransactionInterceptor.strictMode;
        if (rule.getParameters() != null && rule.getParameters().length > 0) {
            for (HTTPParameterMatchData matchData : rule.getParameters()) {
                boolean hasParameter = false;
                boolean paramValueMatches = false;
                if (debugEnabled) {
                    LOGGER.debug(decodedStrings[19] + matchData.getMatchType());
                }
                // The name pattern's raw text is used as a literal parameter name for lookup; a
                // null result means the parameter is absent.
                String[] parameter = httpInfo.getParameterValues(matchData.getName().getMatchPattern());
                // The switch selects a case through a lookup table indexed by the enum ordinal,
                // while the pass/fail tests after it compare the enum constants directly.
                switch (ParameterMatchTypeMap.matchTypeOrdinals[matchData.getMatchType().ordinal()]) {
                    case 1: {
                        hasParameter = parameter != null;
                        if (debugEnabled && hasParameter) {
                            LOGGER.debug(decodedStrings[18] + matchData.getName() + decodedStrings[15] + matchData.getName().getMatchPattern());
                        }
                        // Without strict mode each case stops here. In strict mode control falls
                        // through into the following cases, which recompute presence and then
                        // attempt a value comparison.
                        if (!strictMode) break;
                    }
                    case 2: {
                        hasParameter = parameter != null;
                        if (debugEnabled && hasParameter) {
                            LOGGER.debug(decodedStrings[16] + matchData.getName() + decodedStrings[15] + matchData.getName().getMatchPattern());
                        }
                        if (!strictMode) break;
                    }
                    case 3: {
                        boolean nameMatches = parameter != null;
                        // A value comparison only happens when the parameter exists, which also
                        // guarantees matchesAnyString never receives a null array.
                        paramValueMatches = nameMatches && this.matchesAnyString(matchData.getValue(), parameter);
                        if (!debugEnabled || !paramValueMatches) break;
                        LOGGER.debug(decodedStrings[21] + matchData.getName() + decodedStrings[20] + matchData.getName().getMatchPattern() + "" + matchData.getValue() + decodedStrings[17] + parameter);
                    }
                }
                // A value match also counts as presence, so one boolean drives both the
                // non-existence and the existence or value tests below.
                hasParameter = hasParameter || paramValueMatches;
                // A non-existence rule fails when the parameter is present. An existence or value
                // rule fails when it is absent or, for a value rule, when no value matched.
                if (matchData.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && hasParameter) {
                    return false;
                }
                if ((matchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE || matchData.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !hasParameter) {
                    return false;
                }
                // In strict mode only the first rule entry is evaluated before the flag is set.
                if (strictMode) break;
            }
            // Reached only if no entry rejected the request.
            matchByNumericFlag.set(true);
        }
        return true;
    }

    /**
     * Same evaluation as matchParameters, but each header has a single value instead of an array,
     * so value comparison uses matchesValue.
     */
    private boolean matchHeaders(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        boolean strictMode = ServletTransactionInterceptor.strictMode;
        if (rule.getHeaders() != null && rule.getHeaders().length > 0) {
            for (HTTPParameterMatchData matchData : rule.getHeaders()) {
                boolean hasHeader = false;
                boolean headerValueMatches = false;
                if (debugEnabled) {
                    LOGGER.debug(decodedStrings[19] + matchData.getMatchType());
                }
                // Header lookup uses the pattern's raw text as a literal header name; null means
                // the header is absent.
                String parameter = httpInfo.getHeader(matchData.getName().getMatchPattern());
                switch (ParameterMatchTypeMap.matchTypeOrdinals[matchData.getMatchType().ordinal()]) {
                    case 1: {
                        hasHeader = parameter != null;
                        if (debugEnabled && hasHeader) {
                            LOGGER.debug(decodedStrings[31] + matchData.getName() + decodedStrings[15] + matchData.getName().getMatchPattern());
                        }
                        if (!strictMode) break;
                    }
                    case 2: {
                        hasHeader = parameter != null;
                        if (debugEnabled && hasHeader) {
                            LOGGER.debug(decodedStrings[32] + matchData.getName() + decodedStrings[15] + matchData.getName().getMatchPattern());
                        }
                        if (!strictMode) break;
                    }
                    case 3: {
                        boolean headerExists = parameter != null;
                        // Compares the single header value only when the header exists, keeping
                        // null out of the StringMatch call.
                        headerValueMatches = headerExists && this.matchesValue(matchData.getValue(), parameter);
                        if (!debugEnabled || !headerValueMatches) break;
                        LOGGER.debug(decodedStrings[30] + matchData.getName() + decodedStrings[20] + matchData.getName().getMatchPattern() + "" + matchData.getValue() + decodedStrings[17] + parameter);
                    }
                }
                hasHeader = hasHeader || headerValueMatches;
                if (matchData.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && hasHeader) {
                    return false;
                }
                if ((matchData.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE || matchData.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !hasHeader) {
                    return false;
                }
                // As with parameters, strict mode stops after the first header rule.
                if (strictMode) break;
            }
            matchByNumericFlag.set(true);
        }
        return true;
    }

    /**
     * Every cookie rule must be satisfied by some request cookie, with presence or value tests
     * chosen by match type. The request is rejected as soon as one rule fails.
     */
    public boolean matchCookies(HttpRequestInfo httpInfo, ServletMatchRule rule, BooleanFlag matchByNumericFlag)
    {
        boolean strictMode = ServletTransactionInterceptor.strictMode;
        CookieMatchData[] cookies = rule.getCookies();
        if (cookies != null && cookies.length > 0) {
            boolean cookieExists;
            List<CookieEntry> cookieEntries = httpInfo.getCookies();
            // Rejects up front when the request carries fewer cookies than the rule lists,
            // whatever the match types. For example, a rule with two cookie entries fails against
            // a request with one cookie, even if both entries are non-existence checks.
            if (cookieEntries == null || cookieEntries.size() < cookies.length) {
                return false;
            }
            // Each rule entry restarts the scan over all request cookies, so one request cookie
            // may satisfy several entries.
            for (CookieMatchData cookie : cookies) {
                cookieExists = false;
                Iterator<CookieEntry> iterator = cookieEntries.iterator();
                // The scan stops at the first request cookie that satisfies this entry.
                while (!cookieExists && iterator.hasNext()) {
                    CookieEntry cookieEntry = iterator.next();
                    switch (ParameterMatchTypeMap.matchTypeOrdinals[cookie.getMatchType().ordinal()]) {
                        case 1: {
                            cookieExists = this.matchesString(cookie.getName(), cookieEntry.getName());
                            if (!cookieExists || !strictMode) break;
                        }
                        case 2: {
                            cookieExists = this.matchesString(cookie.getName(), cookieEntry.getName());
                            if (!cookieExists || !strictMode) break;
                        }
                        case 3: {
                            // The value comparison requires the cookie name to equal the pattern's
                            // raw text exactly; only the value goes through the StringMatch.
                            if (cookie.getName().getMatchPattern().equals(cookieEntry.getName()) && this.matchesString(cookie.getValue(), cookieEntry.getValue())) {
                                cookieExists = true;
                            }
                        }
                    }
                    if (strictMode) break;
                }
                // Existence and value rules fail when no cookie satisfied them; a non-existence
                // rule fails when one did.
                if ((cookie.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE || cookie.getMatchType() == ParameterMatchType.COMPARE_VALUE) && !cookieExists) {
                    return false;
                }
                if (cookie.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE && cookieExists) {
                    return false;
                }
                if (strictMode) break;
            }
            if (strictMode) {
                return false;
            }
            matchByNumericFlag.set(true);
        }
        return true;
    }

    /**
     * A null pattern never matches, so a cookie entry missing its name or value pattern cannot be
     * satisfied.
     */
    private boolean matchesString(StringMatch sMatch, String s)
    {
        if (sMatch == null) {
            return false;
        }
        if (sMatch.matchString(s)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if any value in the array satisfies the pattern, checked in order. The caller
     * must pass a non-null array.
     */
    private boolean matchesAnyString(StringMatch sMatch, String[] s)
    {
        boolean strictMode = ServletTransactionInterceptor.strictMode;
        if (sMatch == null) {
            return false;
        }
        for (String string : s) {
            if (sMatch.matchString(string)) {
                if (debugEnabled) {
                    LOGGER.debug(decodedStrings[2] + string + decodedStrings[1] + StringHelper.join(s));
                }
                return true;
            }
            // In strict mode only the first value of a multi-valued parameter is compared.
            if (strictMode) break;
        }
        return false;
    }

    /**
     * Single-value counterpart of matchesAnyString; a null pattern never matches.
     */
    private boolean matchesValue(StringMatch sMatch, String s)
    {
        if (sMatch == null) {
            return false;
        }
        if (sMatch.matchString(s)) {
            if (debugEnabled) {
                LOGGER.debug(decodedStrings[2] + s + decodedStrings[1] + s);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null, meaning no name from this rule, when the rule carries no properties. Otherwise
     * the properties become a map for the resolver, which may report overflow through isOverflow.
     */
    @Override
    public String nameTransaction(TransactionContext3 txnContext, IMatchPointRule rule, String applicationName,
            BooleanFlag isOverflow)
    {
        HttpRequestInfo info = (HttpRequestInfo)txnContext;
        ServletMatchRule smRule = (ServletMatchRule)rule;
        // An empty property array is treated the same as a missing one.
        if (smRule.getRuleProperties() == null || smRule.getRuleProperties().length == 0) {
            return null;
        }
        Map properties = NameValuePair.convertNameValuePairsToMap(smRule.getRuleProperties());
        // The literal true is passed on every call, so this path never varies that resolver
        // option.
        return this.nameResolver.resolveName(info, applicationName, true, properties, isOverflow);
    }

    /**
     * Returns true only when the rule's properties select the PARAM_VALUE suffix scheme and name a
     * session-ID parameter that the request lacks, and the URI carries no session ID either. The
     * caller uses that to defer naming.
     */
    private boolean applyPropertyFlags(HttpRequestInfo httpInfo, ServletMatchRule rule)
    {
        String sessId;
        boolean strictMode = ServletTransactionInterceptor.strictMode;
        // Lazily fills a missing agent from the global context; after this the method relies on it
        // being non-null.
        if (this.agent == null) {
            this.agent = TransactionMonitorService.getAgentContext();
        }
        boolean appendSessionID = false;
        // When the agent skips session-ID checks, the method goes straight to marking the request
        // and returns false.
        if (!this.agent.isSessionIdCheckSkipped()) {
            // A request whose method differs from the expected one returns here without marking
            // the request as skipped.
            if (!httpInfo.getHttpMethod().equals(decodedStrings[26])) {
                return appendSessionID;
            }
            NameValuePair[] properties = rule.getRuleProperties();
            if (properties != null) {
                String uriSuffixScheme = null;
                sessId = null;
                // Scans the properties for the two keys; the decision is made once both values
                // have been seen, whatever their order in the array.
                for (NameValuePair pair : properties) {
                    if (pair.getName().equals(decodedStrings[28])) {
                        uriSuffixScheme = pair.getValue();
                        if (strictMode && pair.getName().equals(decodedStrings[27])) {
                            sessId = pair.getValue();
                        }
                    } else if (pair.getName().equals(decodedStrings[27])) {
                        sessId = pair.getValue();
                    }
                    // Once both properties are known, decide and stop scanning
                    if (uriSuffixScheme != null && sessId != null) {
                        URISuffixScheme uriSuffixScheme2 = UriSuffixSchemeResolver.parse(uriSuffixScheme);
                        // Any scheme other than PARAM_VALUE, or a session ID already present as a
                        // parameter or in the URI, ends the scan with appendSessionID still false.
                        if (uriSuffixScheme2 != URISuffixScheme.PARAM_VALUE || httpInfo.getParameter(sessId) != null || httpInfo.hasSessionIdInUri()) {
                            break;
                        }
                        appendSessionID = true;
                        if (!strictMode) break;
                    }
                    if (strictMode) break;
                }
            }
            // Outside strict mode a completed scan returns without marking the request, so later
            // matches repeat the session-ID check.
            if (!strictMode) {
                return appendSessionID;
            }
        }
        // Marks the request so later processing can see that the session-ID check was settled.
        httpInfo.setSessionIdCheckSkipped(true);
        return appendSessionID;
    }

    /**
     * Only rules with a URI pattern can require detailed naming. A method-split config takes
     * precedence over payload split configs.
     */
    protected boolean requiresDetailedNaming(ServletMatchRule rule)
    {
        if (this.agent == null) {
            this.agent = TransactionMonitorService.getAgentContext();
        }
        // Without a URI pattern, split configs are ignored and the method returns false.
        if (rule.getUri() != null) {
            if (rule.getMethodSplitConfig() != null) {
                MethodTransactionSplitConfig methodSplitConfig = rule.getMethodSplitConfig();
                // One specific split class name defers to the agent's method-split setting; any
                // other class name always requires detailed naming.
                if (decodedStrings[0].equals(methodSplitConfig.getClassName())) {
                    return this.agent.isMethodSplitEnabled();
                }
                return true;
            }
            // With no method split, either payload config makes the result follow the agent's
            // payload-split setting.
            if (rule.getXpathExpressionConfig() != null || rule.getXmlJavaBindingConfig() != null) {
                return this.agent.isPayloadSplitEnabled();
            }
        }
        return false;
    }

    /**
     * Returns the input's characters. Only a single-character input is altered, by XOR with a
     * fixed constant; longer and empty inputs pass through unchanged.
     */
    private static char[] decodeChars(String encodedString) {
        char[] aString = encodedString.toCharArray();
        // An empty input yields an empty array, which decodeString then turns into an empty
        // string.
        if (aString.length == 1) {
            aString[0] = (char)(aString[0] ^ '\u001f');
        }
        return aString;
    }

    // XORs each character with a key that cycles over five values
    private static String decodeString(char[] encodededchars) {
        int s;
        char c;
        char[] aeChar = encodededchars;
        int length = aeChar.length;
        for (int i = 0; length > i; ++i) {
            c = aeChar[i];
            switch (i % 5) {
                case 0: {
                    s = 48;
                    break;
                }
                case 1: {
                    s = 76;
                    break;
                }
                case 2: {
                    s = 24;
                    break;
                }
                case 3: {
                    s = 52;
                    break;
                }
                default: {
                    s = 31;
                }
            }
            aeChar[i] = (char)(c ^ (char)s);
        }
        // Interning makes equal results share one instance, though the comparisons in this class
        // use equals rather than identity.
        return new String(aeChar).intern();
    }
}
