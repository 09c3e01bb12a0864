/*
 * Turns controller backend discovery configurations into one protobuf BackendConfig for the agent
 * kernel. buildConfig routes each enabled input by its exit-point type to a per-type rule method.
 * That method builds a BackendRule with an optional match rule from the discovery conditions and a
 * naming rule from the identity options. The rules are gathered into per-type TreeSets ordered by
 * RuleComparator, flattened into lists and handed to ProxyAgentBase. Match conditions become
 * StringMatchCondition fields, and naming options become ExpressionNode trees of identity-property
 * lookups wrapped in split, regex-capture, merge or caller operators. All string constants and the
 * logger are set in the static initializer, and many branch points also depend on
 * ProxyFlags.controlFlag.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg.BackendConfig;
import appdynamics.pb.BackendCfg.BackendMatchRule;
import appdynamics.pb.BackendCfg.BackendNamingRule;
import appdynamics.pb.BackendCfg.BackendRule;
import appdynamics.pb.Common.StringMatchCondition;
import appdynamics.pb.Instrumentation.EntityCollector;
import appdynamics.pb.Instrumentation.ExpressionNode;
import appdynamics.pb.Instrumentation.Operator.Caller;
import appdynamics.pb.Instrumentation.Operator.Merge;
import appdynamics.pb.Instrumentation.Operator.RegexCapture;
import appdynamics.pb.Instrumentation.Operator.Split;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stateless holder of static helpers; the only shared state is the logger and the constant table
 * set once in the static initializer, so the methods can be called from any thread after class
 * initialization.
 */
public class BackendDiscoveryMapper
{
    /**
     * Set in the static initializer. It receives warnings for inputs no branch accepts and errors
     * for identity names that map to no builder field.
     */
    protected static final Logger LOG;

    /**
     * Builds the kernel configuration from all inputs: an empty collection yields an empty rule
     * map, and a null collection fails in the for-each. The result is whatever ProxyAgentBase
     * builds from the map of exit-point key to ordered rule list.
     */
    public static BackendConfig buildConfig(Collection<BackendDiscoveryConfig> inputs)
    {
        // Keyed by exit-point type name (or the custom subtype). Each TreeSet uses RuleComparator,
        // so two entries the comparator reports as equal count as one and only the first added is
        // kept.
        Map<String, TreeSet<BackendRuleEntry>> tres = new HashMap<String, TreeSet<BackendRuleEntry>>();

        for (BackendDiscoveryConfig input : inputs)
        {
            // With controlFlag at 0, an input whose discovery is disabled contributes no rule at
            // all, neither match nor naming.
            if (!input.isDiscoveryEnabled())
            {
                if (ProxyFlags.controlFlag == 0) continue;
            }

            // Each test compares the enum constant's name with the input's exit-point string, so
            // the input must carry the exact constant name. For example, DB goes to dbRule and is
            // stored under the key DB. A null exit-point type matches no branch and reaches the
            // warning below.
            if (TransactionExitPointType.CACHE.name().equals(input.getExitPointType()))
            {
                // With controlFlag at 0, the continue after each add means an input lands in at
                // most one rule set.
                BackendDiscoveryMapper.getOrCreateRuleSet(TransactionExitPointType.CACHE.name(), tres).add(BackendDiscoveryMapper.cacheRule(input));
                if (ProxyFlags.controlFlag == 0) continue;
            }
            if (TransactionExitPointType.DB.name().equals(input.getExitPointType()))
            {
                BackendDiscoveryMapper.getOrCreateRuleSet(TransactionExitPointType.DB.name(), tres).add(BackendDiscoveryMapper.dbRule(input));
                if (ProxyFlags.controlFlag == 0) continue;
            }
            if (TransactionExitPointType.HTTP.name().equals(input.getExitPointType()))
            {
                BackendDiscoveryMapper.getOrCreateRuleSet(TransactionExitPointType.HTTP.name(), tres).add(BackendDiscoveryMapper.httpRule(input));
                if (ProxyFlags.controlFlag == 0) continue;
            }
            if (TransactionExitPointType.WEB_SERVICE.name().equals(input.getExitPointType()))
            {
                BackendDiscoveryMapper.getOrCreateRuleSet(TransactionExitPointType.WEB_SERVICE.name(), tres).add(BackendDiscoveryMapper.webServiceRule(input));
                if (ProxyFlags.controlFlag == 0) continue;
            }
            if (TransactionExitPointType.RABBITMQ.name().equals(input.getExitPointType()))
            {
                BackendDiscoveryMapper.getOrCreateRuleSet(TransactionExitPointType.RABBITMQ.name(), tres).add(BackendDiscoveryMapper.rabbitmqRule(input));
                if (ProxyFlags.controlFlag == 0) continue;
            }
            // CUSTOM inputs are accepted only for one subtype, strings[34]. Their rules are keyed
            // by that subtype string rather than by CUSTOM, so they form a rule list of their own
            // in the result map.
            if (TransactionExitPointType.CUSTOM.name().equals(input.getExitPointType()))
            {
                if (strings[34].equals(input.getExitPointSubType()))
                {
                    BackendDiscoveryMapper.getOrCreateRuleSet(strings[34], tres).add(BackendDiscoveryMapper.moduleRule(input));
                    if (ProxyFlags.controlFlag == 0) continue;
                }
            }

            // Reached by every input that no branch took, including CUSTOM inputs with any other
            // subtype. The input is logged and produces no rule.
            LOG.warn(strings[35] + input.getExitPointType());
            
            // With controlFlag at 0 the loop simply moves on to the next input. Otherwise the
            // break below ends the whole scan at this input.
            if (ProxyFlags.controlFlag == 0) continue;
            
            break;
        }

        // Second pass: each set is copied in comparator order into a list sized to match, so the
        // kernel receives rules already sorted within each exit-point type.
        Map<String, List<BackendRule>> rules = new HashMap<String, List<BackendRule>>(tres.size());
        for (Map.Entry<String, TreeSet<BackendRuleEntry>> e : tres.entrySet())
        {
            List<BackendRule> ruleList = new ArrayList<BackendRule>(e.getValue().size());
            for (BackendRuleEntry ruleEntry: e.getValue()) {
                ruleList.add(ruleEntry.getRule());
                // A nonzero controlFlag stops after the first rule of the set.
                if (ProxyFlags.controlFlag != 0) break;
            }
            rules.put(e.getKey(), ruleList);
            // A nonzero controlFlag likewise stops after the first exit-point type, so only one
            // key reaches the map.
            if (ProxyFlags.controlFlag != 0) break;
        }

        // The kernel singleton turns the per-type lists into the final BackendConfig. This mapper
        // only supplies the ordering and the rule content.
        return ProxyAgentBase.getInstance().buildBackendConfig(rules);
    }

    /**
     * Returns the set for the key and creates it on first use, so buildConfig never has to check
     * for a missing key. Every set shares the RuleComparator singleton, which keeps the order the
     * same across types.
     */
    private static TreeSet<BackendRuleEntry> getOrCreateRuleSet(String exitPointType, Map<String, TreeSet<BackendRuleEntry>> tres)
    {
        TreeSet<BackendRuleEntry> brs = tres.get(exitPointType);
        if (brs == null)
        {
            brs = new TreeSet<BackendRuleEntry>(RuleComparator.getInstance());
            tres.put(exitPointType, brs);
        }

        return brs;
    }

    /**
     * Builds a cache backend rule. Name, priority and the correlation flag come from
     * newRuleBuilder; a match rule is added only when discovery conditions exist. The naming rule
     * is always attached, even if every identity option is disabled, in which case its cache
     * fields stay unset.
     */
    private static BackendRuleEntry cacheRule(BackendDiscoveryConfig input)
    {
        BackendRule.Builder ruleBuilder = BackendDiscoveryMapper.newRuleBuilder(input);

        // Conditions are checked for null and emptiness, so an input without conditions gets no
        // match rule at all instead of an empty one. Identity options are passed on without such a
        // check, so the naming helper needs a non-null array.
        if (input.getDiscoveryConditions() != null && (long)(input.getDiscoveryConditions().length) > 0L)
        {
            BackendMatchRule.Builder matchBuilder = BackendMatchRule.newBuilder();
            BackendMatchRule.Cache.Builder cacheBuilder = BackendMatchRule.Cache.newBuilder();

            // Fills the cache match builder field by field; names that map to no field are logged
            // and skipped.
            BackendDiscoveryMapper.applyCacheMatchConditions(input.getDiscoveryConditions(), cacheBuilder);

            // The nested builder is passed rather than built; the protobuf setter that takes a
            // builder builds it at this point, so the builder must be filled before this call.
            matchBuilder.setCacheMatchRule(cacheBuilder);
            ruleBuilder.setMatchRule(matchBuilder);
        }

        BackendNamingRule.Builder namingBuilder = BackendNamingRule.newBuilder();
        BackendNamingRule.Cache.Builder cacheBuilder = BackendNamingRule.Cache.newBuilder();

        // Each enabled identity option becomes an ExpressionNode placed in the field its name
        // selects.
        BackendDiscoveryMapper.applyCacheNamingOptions(input.getIdentityOptions(), cacheBuilder);

        namingBuilder.setCacheNamingRule(cacheBuilder);
        ruleBuilder.setNamingRule(namingBuilder);

        // Pairs the finished rule with the input id. The id travels with the rule into the sorted
        // set, and only the rule itself reaches the output list.
        return new BackendRuleEntry(input.getId(), ruleBuilder.build());
    }

    /**
     * Database counterpart of cacheRule: same structure, with the DB match and naming builders,
     * which accept six identity fields instead of two.
     */
    private static BackendRuleEntry dbRule(BackendDiscoveryConfig input)
    {
        BackendRule.Builder ruleBuilder = BackendDiscoveryMapper.newRuleBuilder(input);

        if (input.getDiscoveryConditions() != null && (long)(input.getDiscoveryConditions().length) > 0L)
        {
            BackendMatchRule.Builder matchBuilder = BackendMatchRule.newBuilder();
            BackendMatchRule.DB.Builder dbBuilder = BackendMatchRule.DB.newBuilder();

            // Conditions are applied in array order, so when two conditions name the same field
            // the later one replaces the earlier in the builder.
            BackendDiscoveryMapper.applyDbMatchConditions(input.getDiscoveryConditions(), dbBuilder);

            matchBuilder.setDbMatchRule(dbBuilder);
            ruleBuilder.setMatchRule(matchBuilder);
        }

        BackendNamingRule.Builder namingBuilder = BackendNamingRule.newBuilder();
        BackendNamingRule.DB.Builder dbBuilder = BackendNamingRule.DB.newBuilder();

        // Naming fields are filled from enabled options only, as long as controlFlag is 0.
        BackendDiscoveryMapper.applyDbNamingOptions(input.getIdentityOptions(), dbBuilder);

        namingBuilder.setDbNamingRule(dbBuilder);
        ruleBuilder.setNamingRule(namingBuilder);

        return new BackendRuleEntry(input.getId(), ruleBuilder.build());
    }

    /**
     * HTTP counterpart of cacheRule; the HTTP builders take host, port, query string and url
     * fields.
     */
    private static BackendRuleEntry httpRule(BackendDiscoveryConfig input)
    {
        BackendRule.Builder ruleBuilder = BackendDiscoveryMapper.newRuleBuilder(input);

        if (input.getDiscoveryConditions() != null && (long)(input.getDiscoveryConditions().length) > 0L)
        {
            BackendMatchRule.Builder matchBuilder = BackendMatchRule.newBuilder();
            BackendMatchRule.HTTP.Builder httpBuilder = BackendMatchRule.HTTP.newBuilder();

            // The HTTP match mapper shares the host, port and url constants with the DB and
            // RabbitMQ mappers, so an identity name valid for those types selects the like-named
            // field here.
            BackendDiscoveryMapper.applyHttpMatchConditions(input.getDiscoveryConditions(), httpBuilder);

            matchBuilder.setHttpMatchRule(httpBuilder);
            ruleBuilder.setMatchRule(matchBuilder);
        }

        BackendNamingRule.Builder namingBuilder = BackendNamingRule.newBuilder();
        BackendNamingRule.HTTP.Builder httpBuilder = BackendNamingRule.HTTP.newBuilder();

        BackendDiscoveryMapper.applyHttpNamingOptions(input.getIdentityOptions(), httpBuilder);

        namingBuilder.setHttpNamingRule(httpBuilder);
        ruleBuilder.setNamingRule(namingBuilder);

        return new BackendRuleEntry(input.getId(), ruleBuilder.build());
    }

    /**
     * RabbitMQ counterpart of cacheRule; note the differently cased setRabbitMQMatchRule and
     * setRabbitMQNamingRule setters on the parent builders.
     */
    private static BackendRuleEntry rabbitmqRule(BackendDiscoveryConfig input)
    {
        BackendRule.Builder ruleBuilder = BackendDiscoveryMapper.newRuleBuilder(input);

        if (input.getDiscoveryConditions() != null && (long)(input.getDiscoveryConditions().length) > 0L)
        {
            BackendMatchRule.Builder matchBuilder = BackendMatchRule.newBuilder();
            BackendMatchRule.Rabbitmq.Builder rabbitmqBuilder = BackendMatchRule.Rabbitmq.newBuilder();

            BackendDiscoveryMapper.applyRabbitmqMatchConditions(input.getDiscoveryConditions(), rabbitmqBuilder);

            matchBuilder.setRabbitMQMatchRule(rabbitmqBuilder);
            ruleBuilder.setMatchRule(matchBuilder);
        }

        BackendNamingRule.Builder namingBuilder = BackendNamingRule.newBuilder();
        BackendNamingRule.Rabbitmq.Builder rabbitmqBuilder = BackendNamingRule.Rabbitmq.newBuilder();

        BackendDiscoveryMapper.applyRabbitmqNamingOptions(input.getIdentityOptions(), rabbitmqBuilder);

        namingBuilder.setRabbitMQNamingRule(rabbitmqBuilder);
        ruleBuilder.setNamingRule(namingBuilder);

        return new BackendRuleEntry(input.getId(), ruleBuilder.build());
    }

    /**
     * Rule for the single accepted custom subtype, built with the Module builders, which take only
     * name and version fields.
     */
    private static BackendRuleEntry moduleRule(BackendDiscoveryConfig input)
    {
        BackendRule.Builder ruleBuilder = BackendDiscoveryMapper.newRuleBuilder(input);

        if (input.getDiscoveryConditions() != null && (long)(input.getDiscoveryConditions().length) > 0L)
        {
            BackendMatchRule.Builder matchBuilder = BackendMatchRule.newBuilder();
            BackendMatchRule.Module.Builder moduleBuilder = BackendMatchRule.Module.newBuilder();

            BackendDiscoveryMapper.applyModuleMatchConditions(input.getDiscoveryConditions(), moduleBuilder);

            matchBuilder.setModuleMatchRule(moduleBuilder);
            ruleBuilder.setMatchRule(matchBuilder);
        }

        BackendNamingRule.Builder namingBuilder = BackendNamingRule.newBuilder();
        BackendNamingRule.Module.Builder moduleBuilder = BackendNamingRule.Module.newBuilder();

        BackendDiscoveryMapper.applyModuleNamingOptions(input.getIdentityOptions(), moduleBuilder);

        namingBuilder.setModuleNamingRule(moduleBuilder);
        ruleBuilder.setNamingRule(namingBuilder);

        return new BackendRuleEntry(input.getId(), ruleBuilder.build());
    }

    /**
     * Web service counterpart of cacheRule; its builders take service name, url, operation, SOAP
     * action and vendor fields.
     */
    private static BackendRuleEntry webServiceRule(BackendDiscoveryConfig input)
    {
        BackendRule.Builder ruleBuilder = BackendDiscoveryMapper.newRuleBuilder(input);

        if (input.getDiscoveryConditions() != null && (long)(input.getDiscoveryConditions().length) > 0L)
        {
            BackendMatchRule.Builder matchBuilder = BackendMatchRule.newBuilder();
            BackendMatchRule.WebService.Builder webServiceBuilder = BackendMatchRule.WebService.newBuilder();

            BackendDiscoveryMapper.applyWebServiceMatchConditions(input.getDiscoveryConditions(), webServiceBuilder);

            matchBuilder.setWebServiceMatchRule(webServiceBuilder);
            ruleBuilder.setMatchRule(matchBuilder);
        }

        BackendNamingRule.Builder namingBuilder = BackendNamingRule.newBuilder();
        BackendNamingRule.WebService.Builder webServiceBuilder = BackendNamingRule.WebService.newBuilder();

        BackendDiscoveryMapper.applyWebServiceNamingOptions(input.getIdentityOptions(), webServiceBuilder);

        namingBuilder.setWebServiceNamingRule(webServiceBuilder);
        ruleBuilder.setNamingRule(namingBuilder);

        return new BackendRuleEntry(input.getId(), ruleBuilder.build());
    }

    /**
     * Copies each discovery condition into the web service match builder. Each condition's match
     * is converted first, then its identity name chooses one of five setters, and a name that
     * matches none is logged and dropped.
     */
    private static void applyWebServiceMatchConditions(BackendDiscoveryCondition[] discoveryConditions, BackendMatchRule.WebService.Builder webServiceBuilder)
    {
        BackendDiscoveryCondition[] backendDiscoveryConditionArray = discoveryConditions;
        // The length is read unguarded, so callers must pass a non-null array; the rule methods
        // guarantee this.
        int count = backendDiscoveryConditionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendDiscoveryCondition bdc = backendDiscoveryConditionArray[index];
            // The match is converted before the name is checked, so even a condition with an
            // unknown name costs one conversion.
            StringMatchCondition strMatchCond = BackendDiscoveryMapper.toCommonMatch(bdc.getMatch());

            int setterIndex = -1;
            // The identity name must be non-null, because hashCode is called on it straight away.
            String string = bdc.getIdentityName();
            // the identity name selects the field; cases only fall through when the control flag is set
            switch (string.hashCode())
            {
                // The hash only narrows the choice; the equals test against the constant confirms
                // it, so a different name that shares a hash leaves setterIndex at -1.
                case -646160747: 
                {
                    if (!string.equals(strings[24])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 84303: 
                {
                    if (!string.equals(strings[25])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -628296377: 
                {
                    if (!string.equals(strings[23])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -473201557: 
                {
                    if (!string.equals(strings[26])) break;
                    setterIndex = 3;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -1736208024: 
                {
                    // Last case: no break is needed, since the switch ends here.
                    if (string.equals(strings[21])) setterIndex = 4;
                }
            }
            // Stage two applies the chosen setter. With controlFlag at 0 each case breaks before
            // default, so the error is logged only when setterIndex stayed -1.
            switch (setterIndex)
            {
                case 0: 
                {
                    webServiceBuilder.setServiceName(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    webServiceBuilder.setUrl(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    webServiceBuilder.setOperation(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    webServiceBuilder.setSoapAction(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 4: 
                {
                    webServiceBuilder.setVendor(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                // Reached for an unknown name or a hash match that failed equals. The condition is
                // skipped and the remaining conditions are still applied.
                default:
                {
                    LOG.error(strings[22] + bdc.getIdentityName());
                }
            }
            // The index is advanced by hand; with controlFlag at 0 the loop visits every
            // condition, and otherwise it returns after the first.
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * HTTP version of the match mapper. Four identity names map to host, port, query string and
     * url; any other name is logged and dropped.
     */
    private static void applyHttpMatchConditions(BackendDiscoveryCondition[] discoveryConditions, BackendMatchRule.HTTP.Builder httpBuilder)
    {
        BackendDiscoveryCondition[] backendDiscoveryConditionArray = discoveryConditions;
        int count = backendDiscoveryConditionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendDiscoveryCondition bdc = backendDiscoveryConditionArray[index];
            StringMatchCondition strMatchCond = BackendDiscoveryMapper.toCommonMatch(bdc.getMatch());

            int setterIndex = -1;
            String string = bdc.getIdentityName();
            switch (string.hashCode())
            {
                // Same hash-then-equals scheme as the web service mapper; strings[2] and
                // strings[4] are the host and port names also used by the DB and RabbitMQ mappers.
                case 2255304: 
                {
                    if (!string.equals(strings[2])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2493601: 
                {
                    if (!string.equals(strings[4])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 765329065: 
                {
                    if (!string.equals(strings[38])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                // strings[25] routes to the url setter here, as it does in the web service and DB
                // mappers.
                case 84303: 
                {
                    if (string.equals(strings[25])) setterIndex = 3;
                }
            }
            // A setterIndex of -1 falls straight to default, which logs the unknown name with the
            // HTTP-specific message prefix strings[37].
            switch (setterIndex)
            {
                case 0: 
                {
                    httpBuilder.setHost(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    httpBuilder.setPort(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    httpBuilder.setQueryString(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    httpBuilder.setUrl(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[37] + bdc.getIdentityName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * RabbitMQ version of the match mapper, with host, port, routing key and exchange as its four
     * fields.
     */
    private static void applyRabbitmqMatchConditions(BackendDiscoveryCondition[] discoveryConditions, BackendMatchRule.Rabbitmq.Builder rabbitmqBuilder)
    {
        BackendDiscoveryCondition[] backendDiscoveryConditionArray = discoveryConditions;
        int count = backendDiscoveryConditionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendDiscoveryCondition bdc = backendDiscoveryConditionArray[index];
            StringMatchCondition strMatchCond = BackendDiscoveryMapper.toCommonMatch(bdc.getMatch());

            int setterIndex = -1;
            String string = bdc.getIdentityName();

            switch (string.hashCode())
            {
                case 2255304: 
                {
                    if (!string.equals(strings[2])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2493601: 
                {
                    if (!string.equals(strings[4])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                // Routing key and exchange are the two names this mapper does not share with the
                // other exit types.
                case -431560763: 
                {
                    if (!string.equals(strings[0])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2054419011: 
                {
                    if (string.equals(strings[1])) setterIndex = 3;
                }
            }

            // Setters on a protobuf builder replace any earlier value, so a repeated identity name
            // keeps only the last condition's match.
            switch (setterIndex)
            {
                case 0: 
                {
                    rabbitmqBuilder.setHost(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    rabbitmqBuilder.setPort(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    rabbitmqBuilder.setRoutingKey(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    rabbitmqBuilder.setExchange(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[3] + bdc.getIdentityName());
                }
            }

            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Module version of the match mapper, with only name and version. strings[28] is the same
     * version constant the DB mapper uses.
     */
    private static void applyModuleMatchConditions(BackendDiscoveryCondition[] discoveryConditions, BackendMatchRule.Module.Builder moduleBuilder)
    {
        BackendDiscoveryCondition[] backendDiscoveryConditionArray = discoveryConditions;
        int count = backendDiscoveryConditionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendDiscoveryCondition bdc = backendDiscoveryConditionArray[index];
            StringMatchCondition strMatchCond = BackendDiscoveryMapper.toCommonMatch(bdc.getMatch());

            int setterIndex = -1;
            String string = bdc.getIdentityName();

            switch (string.hashCode())
            {
                case -619008727: 
                {
                    if (!string.equals(strings[33])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2016261304: 
                {
                    if (string.equals(strings[28])) setterIndex = 1;
                }
            }

            // Any identity name other than the two module names ends in the error log with prefix
            // strings[32].
            switch (setterIndex)
            {
                case 0: 
                {
                    moduleBuilder.setName(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    moduleBuilder.setVersion(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[32] + bdc.getIdentityName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Cache version of the match mapper: vendor (the constant shared with the web service and DB
     * vendor cases) and server pool.
     */
    private static void applyCacheMatchConditions(BackendDiscoveryCondition[] discoveryConditions, BackendMatchRule.Cache.Builder cacheBuilder)
    {
        BackendDiscoveryCondition[] backendDiscoveryConditionArray = discoveryConditions;
        int count = backendDiscoveryConditionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendDiscoveryCondition bdc = backendDiscoveryConditionArray[index];
            StringMatchCondition strMatchCond = BackendDiscoveryMapper.toCommonMatch(bdc.getMatch());

            int setterIndex = -1;
            String string = bdc.getIdentityName();

            switch (string.hashCode())
            {
                case -1736208024: 
                {
                    if (!string.equals(strings[21])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 850036441: 
                {
                    if (string.equals(strings[30])) setterIndex = 1;
                }
            }
            // Unknown cache names are logged with prefix strings[31] and otherwise ignored.
            switch (setterIndex)
            {
                case 0: 
                {
                    cacheBuilder.setVendor(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    cacheBuilder.setServerPool(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[31] + bdc.getIdentityName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * DB version of the match mapper, the widest one: host, port, url, database, vendor and
     * version, taking setter indexes 0 to 5 in that order.
     */
    private static void applyDbMatchConditions(BackendDiscoveryCondition[] discoveryConditions, BackendMatchRule.DB.Builder dbBuilder)
    {
        BackendDiscoveryCondition[] backendDiscoveryConditionArray = discoveryConditions;
        int count = backendDiscoveryConditionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendDiscoveryCondition bdc = backendDiscoveryConditionArray[index];
            StringMatchCondition strMatchCond = BackendDiscoveryMapper.toCommonMatch(bdc.getMatch());

            int setterIndex = -1;
            String string = bdc.getIdentityName();

            // Example: a condition whose name equals strings[29] hashes to 1854109083, passes the
            // equals test, gets setterIndex 3 and so is stored by setDatabase.
            switch (string.hashCode())
            {
                case 2255304: 
                {
                    if (!string.equals(strings[2])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2493601: 
                {
                    if (!string.equals(strings[4])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 84303: 
                {
                    if (!string.equals(strings[25])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 1854109083: 
                {
                    if (!string.equals(strings[29])) break;
                    setterIndex = 3;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -1736208024: 
                {
                    if (!string.equals(strings[21])) break;
                    setterIndex = 4;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2016261304: 
                {
                    if (string.equals(strings[28])) setterIndex = 5;
                }
            }
            // Each index calls exactly one setter, then breaks out (with controlFlag at 0) before
            // the error default.
            switch (setterIndex)
            {
                case 0: 
                {
                    dbBuilder.setHost(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    dbBuilder.setPort(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    dbBuilder.setUrl(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    dbBuilder.setDatabase(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 4: 
                {
                    dbBuilder.setVendor(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 5: 
                {
                    dbBuilder.setVersion(strMatchCond);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[27] + bdc.getIdentityName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Turns enabled HTTP identity options into naming expressions. Each option's name selects the
     * field exactly as in the HTTP match mapper, but the field receives an ExpressionNode built
     * from the option's naming options and actions instead of a string match.
     */
    private static void applyHttpNamingOptions(BackendIdentityOption[] identityOptions, BackendNamingRule.HTTP.Builder httpBuilder)
    {
        BackendIdentityOption[] backendIdentityOptionArray = identityOptions;
        int count = backendIdentityOptionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendIdentityOption option = backendIdentityOptionArray[index];
            // With controlFlag at 0 a disabled option is skipped before any expression is built.
            // When the flag is nonzero the test is false, so disabled options are processed as
            // well.
            if (!(option.isEnabled()) && ProxyFlags.controlFlag == 0)
            {
                ++index;
                if (ProxyFlags.controlFlag == 0) continue;

                return;
            }

            // The property looked up at runtime is the upper-cased option name, while the field is
            // still chosen by the name as given. For example, an option named abc reads property
            // ABC but must equal the constant in its original case.
            ExpressionNode idpNode = BackendDiscoveryMapper.buildNamingExpression(option, option.getName().toUpperCase());

            int setterIndex = -1;
            String string = option.getName();

            // The option name must be non-null, both for toUpperCase above and for this hashCode.
            switch (string.hashCode())
            {
                case 2255304: 
                {
                    if (!string.equals(strings[2])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2493601: 
                {
                    if (!string.equals(strings[4])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 765329065: 
                {
                    if (!string.equals(strings[38])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 84303: 
                {
                    if (string.equals(strings[25])) setterIndex = 3;
                }
            }
            // Stage two stores the expression. Names outside the four are logged with the same
            // prefix as the HTTP match mapper.
            switch (setterIndex)
            {
                case 0: 
                {
                    httpBuilder.setHost(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    httpBuilder.setPort(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    httpBuilder.setQueryString(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    httpBuilder.setUrl(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[37] + option.getName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * RabbitMQ counterpart of applyHttpNamingOptions; same skip, expression and two-stage dispatch
     * over host, port, routing key and exchange.
     */
    private static void applyRabbitmqNamingOptions(BackendIdentityOption[] identityOptions, BackendNamingRule.Rabbitmq.Builder rabbitmqBuilder)
    {
        BackendIdentityOption[] backendIdentityOptionArray = identityOptions;
        int count = backendIdentityOptionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendIdentityOption option = backendIdentityOptionArray[index];
            if (!(option.isEnabled()) && ProxyFlags.controlFlag == 0)
            {
                ++index;
                if (ProxyFlags.controlFlag == 0) continue;

                return;
            }

            // The expression is built before the name is checked, so an option with an unknown
            // name is still fully converted and then discarded in the default branch.
            ExpressionNode idpNode = BackendDiscoveryMapper.buildNamingExpression(option, option.getName().toUpperCase());

            int setterIndex = -1;
            String string = option.getName();

            switch (string.hashCode())
            {
                case 2255304: 
                {
                    if (!string.equals(strings[2])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2493601: 
                {
                    if (!string.equals(strings[4])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -431560763: 
                {
                    if (!string.equals(strings[0])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2054419011: 
                {
                    if (string.equals(strings[1])) setterIndex = 3;
                }
            }
            switch (setterIndex)
            {
                case 0: 
                {
                    rabbitmqBuilder.setHost(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    rabbitmqBuilder.setPort(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    rabbitmqBuilder.setRoutingKey(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    rabbitmqBuilder.setExchange(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[3] + option.getName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Module counterpart of the naming mappers, with name and version as the only targets.
     */
    private static void applyModuleNamingOptions(BackendIdentityOption[] identityOptions, BackendNamingRule.Module.Builder moduleBuilder)
    {
        BackendIdentityOption[] backendIdentityOptionArray = identityOptions;
        int count = backendIdentityOptionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendIdentityOption option = backendIdentityOptionArray[index];
            if (!(option.isEnabled()) && ProxyFlags.controlFlag == 0)
            {
                ++index;
                if (ProxyFlags.controlFlag == 0) continue;

                return;
            }

            // Uses the same upper-cased lookup as the other naming mappers, so module property
            // names are read in upper case too.
            ExpressionNode idpNode = BackendDiscoveryMapper.buildNamingExpression(option, option.getName().toUpperCase());

            int setterIndex = -1;
            String string = option.getName();

            switch (string.hashCode())
            {
                case -619008727: 
                {
                    if (!string.equals(strings[33])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2016261304: 
                {
                    if (string.equals(strings[28])) setterIndex = 1;
                }
            }
            switch (setterIndex)
            {
                case 0: 
                {
                    moduleBuilder.setName(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    moduleBuilder.setVersion(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[32] + option.getName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Web service counterpart of the naming mappers, over the same five names and setter order as
     * applyWebServiceMatchConditions.
     */
    private static void applyWebServiceNamingOptions(BackendIdentityOption[] identityOptions, BackendNamingRule.WebService.Builder webServiceBuilder)
    {
        BackendIdentityOption[] backendIdentityOptionArray = identityOptions;
        int count = backendIdentityOptionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendIdentityOption option = backendIdentityOptionArray[index];
            if (!(option.isEnabled()) && ProxyFlags.controlFlag == 0)
            {
                ++index;
                if (ProxyFlags.controlFlag == 0) continue;

                return;
            }

            ExpressionNode idpNode = BackendDiscoveryMapper.buildNamingExpression(option, option.getName().toUpperCase());

            int setterIndex = -1;
            String string = option.getName();

            switch (string.hashCode())
            {
                case -646160747: 
                {
                    if (!string.equals(strings[24])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 84303: 
                {
                    if (!string.equals(strings[25])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -628296377: 
                {
                    if (!string.equals(strings[23])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -473201557: 
                {
                    if (!string.equals(strings[26])) break;
                    setterIndex = 3;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -1736208024: 
                {
                    if (string.equals(strings[21])) setterIndex = 4;
                }
            }
            // Unknown names are logged with prefix strings[22], which is shared with the web
            // service match mapper.
            switch (setterIndex)
            {
                case 0: 
                {
                    webServiceBuilder.setServiceName(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    webServiceBuilder.setUrl(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    webServiceBuilder.setOperation(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    webServiceBuilder.setSoapAction(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 4: 
                {
                    webServiceBuilder.setVendor(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[22] + option.getName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Cache counterpart of the naming mappers, with targets vendor and server pool.
     */
    private static void applyCacheNamingOptions(BackendIdentityOption[] identityOptions,
                                                BackendNamingRule.Cache.Builder cacheBuilder)
    {
        BackendIdentityOption[] backendIdentityOptionArray = identityOptions;
        int count = backendIdentityOptionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendIdentityOption option = backendIdentityOptionArray[index];
            // A disabled option costs nothing here; the loop simply advances to the next one.
            if (!(option.isEnabled()) && ProxyFlags.controlFlag == 0)
            {
                ++index;
                if (ProxyFlags.controlFlag == 0) continue;

                return;
            }

            ExpressionNode idpNode = BackendDiscoveryMapper.buildNamingExpression(option, option.getName().toUpperCase());

            int setterIndex = -1;
            String string = option.getName();

            switch (string.hashCode())
            {
                case -1736208024:
                {
                    if (!string.equals(strings[21])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 850036441:
                {
                    if (string.equals(strings[30])) setterIndex = 1;
                }
            }
            switch (setterIndex)
            {
                case 0:
                {
                    cacheBuilder.setVendor(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1:
                {
                    cacheBuilder.setServerPool(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[31] + option.getName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }

    }

    /**
     * DB counterpart of the naming mappers over the six DB fields; later options with the same
     * name replace earlier expressions.
     */
    private static void applyDbNamingOptions(BackendIdentityOption[] identityOptions, BackendNamingRule.DB.Builder dbBuilder)
    {
        BackendIdentityOption[] backendIdentityOptionArray = identityOptions;
        int count = backendIdentityOptionArray.length;
        int index = 0;
        while (index < count)
        {
            BackendIdentityOption option = backendIdentityOptionArray[index];
            if (!(option.isEnabled()) && ProxyFlags.controlFlag == 0)
            {
                ++index;
                if (ProxyFlags.controlFlag == 0) continue;

                return;
            }

            ExpressionNode idpNode = BackendDiscoveryMapper.buildNamingExpression(option, option.getName().toUpperCase());

            int setterIndex = -1;
            String string = option.getName();

            switch (string.hashCode())
            {
                case 2255304: 
                {
                    if (!string.equals(strings[2])) break;
                    setterIndex = 0;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2493601: 
                {
                    if (!string.equals(strings[4])) break;
                    setterIndex = 1;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 84303: 
                {
                    if (!string.equals(strings[25])) break;
                    setterIndex = 2;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 1854109083: 
                {
                    if (!string.equals(strings[29])) break;
                    setterIndex = 3;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case -1736208024: 
                {
                    if (!string.equals(strings[21])) break;
                    setterIndex = 4;
                    if (ProxyFlags.controlFlag == 0)
                        break;
                }
                case 2016261304: 
                {
                    if (string.equals(strings[28])) setterIndex = 5;
                }
            }
            switch (setterIndex)
            {
                case 0: 
                {
                    dbBuilder.setHost(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 1: 
                {
                    dbBuilder.setPort(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 2: 
                {
                    dbBuilder.setUrl(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 3: 
                {
                    dbBuilder.setDatabase(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 4: 
                {
                    dbBuilder.setVendor(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                case 5: 
                {
                    dbBuilder.setVersion(idpNode);
                    if (ProxyFlags.controlFlag == 0) break;
                }
                default:
                {
                    LOG.error(strings[27] + option.getName());
                }
            }
            ++index;
            if (ProxyFlags.controlFlag == 0) continue;

            return;
        }
    }

    /**
     * Thin delegate, so every match mapper converts through one place, StringMatchConverter.
     */
    private static StringMatchCondition toCommonMatch(StringMatch sm)
    {
        return StringMatchConverter.toCondition(sm);
    }

    /**
     * Builds the leaf of every naming expression: an ENTITY node whose collector reads the
     * identifying property with the given name. It returns the builder, not a built node, so
     * callers can nest it inside split, regex or caller operators.
     */
    private static ExpressionNode.Builder identityPropertyNode(String name)
    {
        EntityCollector.Builder ecb = EntityCollector.newBuilder();
        ecb.setType(EntityCollector.Type.IDENTIFYING_PROPERTY).setPropertyName(name);
        ExpressionNode.Builder b = ExpressionNode.newBuilder();
        b.setType(ExpressionNode.Type.ENTITY).setEntityValue(ecb);

        return b;
    }

    /**
     * Chooses the naming expression from the option's naming options, each a name/value pair whose
     * value is tested against pattern strings[19]. Four kinds are recognised: a plain property
     * lookup, a split, a regex capture and a caller chain. Parameters for the last three come from
     * the separate naming-actions array. If no pair qualifies, the empty builder is built and
     * returned as a default node.
     */
    private static ExpressionNode buildNamingExpression(BackendIdentityOption option, String identityString)
    {
        ExpressionNode.Builder expr = ExpressionNode.newBuilder();

        // With controlFlag at 0 all naming options are scanned, and a later split, regex or caller
        // option replaces the expression built by an earlier one.
        NameValuePair[] namingOptions = option.getNamingOptions();
        int optionCount = namingOptions.length;
        int optionIndex = 0;
        while (optionIndex < optionCount)
        {
            NameValuePair nvp = namingOptions[optionIndex];

            // The plain-lookup kind returns at once, so it wins over any option after it, though
            // not over one before it.
            if (nvp.getName().equals(strings[13]) && StringUtils.matches(nvp.getValue(), strings[19]))
            {
                return BackendDiscoveryMapper.identityPropertyNode(identityString).build();
            }
            if (nvp.getName().equals(strings[16]) && StringUtils.matches(nvp.getValue(), strings[19]))
            {
                // Split kind: the identity property is the input, and the naming actions supply
                // the delimiter, specific segment indexes, or a first/last segment count.
                ExpressionNode.Builder identityNode = BackendDiscoveryMapper.identityPropertyNode(identityString);
                Split.Builder splitBuilder = Split.newBuilder().setInput(identityNode);
                NameValuePair[] splitActions = option.getNamingActions();
                int splitActionCount = splitActions.length;
                int splitActionIndex = 0;
                while (splitActionIndex < splitActionCount)
                {
                    NameValuePair action = splitActions[splitActionIndex];
                    // A strings[11] action sets the delimiter; a later one of the same name
                    // replaces it.
                    if (action.getName().equals(strings[11]))
                    {
                        splitBuilder.setDelimiter(action.getValue());
                        if (ProxyFlags.controlFlag == 0)
                        {
                            ++splitActionIndex;
                            continue;
                        }
                    }
                    // A strings[6] action carries segment numbers. They are added once for each
                    // strings[8] action whose value is strings[12], so that marker must be present
                    // somewhere in the actions for the segments to count.
                    if (action.getName().equals(strings[6]))
                    {
                        NameValuePair[] segmentActions = option.getNamingActions();
                        int segmentActionCount = segmentActions.length;
                        int segmentActionIndex = 0;
                        while (segmentActionIndex < segmentActionCount) {
                            NameValuePair segmentAction = segmentActions[segmentActionIndex];
                            if (segmentAction.getName().equals(strings[8]) && segmentAction.getValue().equals(strings[12]))
                            {
                                // The numbers come from this strings[6] action's value, not from
                                // the marker action, and are appended, so repeated markers add the
                                // same list again.
                                splitBuilder.addAllSpecificSegments(StringUtils.splitToIntList(action.getValue(), ""));
                            }

                            ++segmentActionIndex;
                            if (ProxyFlags.controlFlag != 0) break;
                        }
                        if (ProxyFlags.controlFlag == 0)
                        {
                            ++splitActionIndex;
                            continue;
                        }
                    }
                    if (action.getName().equals(strings[7]))
                    {
                        // The count is parsed with a fallback of 0, then applied as first-N or
                        // last-N according to the strings[8] action's value, strings[14] or
                        // strings[9]. If both markers are present, both fields are set.
                        int value = StringUtils.getInt(action.getValue(), 0);
                        NameValuePair[] countActions = option.getNamingActions();
                        int countActionCount = countActions.length;
                        int countActionIndex = 0;
                        while (countActionIndex < countActionCount)
                        {
                            NameValuePair countAction = countActions[countActionIndex];
                            if (countAction.getName().equals(strings[8]) && countAction.getValue().equals(strings[14]))
                            {
                                splitBuilder.setFirstNSegments(value);
                                if (ProxyFlags.controlFlag == 0)
                                {
                                    ++countActionIndex;
                                    continue;
                                }
                            }
                            if (countAction.getName().equals(strings[8]) && countAction.getValue().equals(strings[9]))
                            {
                                splitBuilder.setLastNSegments(value);
                            }

                            ++countActionIndex;
                            if (ProxyFlags.controlFlag != 0) break;
                        }
                    }

                    ++splitActionIndex;
                    if (ProxyFlags.controlFlag != 0) break;
                }
                // A delimiter is always set; when no action supplied one, a fixed default is used
                // so the split operator never lacks it.
                if (!(splitBuilder.hasDelimiter())) {
                    splitBuilder.setDelimiter("");
                }

                ExpressionNode.Builder splitBuilder2 = ExpressionNode.newBuilder();
                splitBuilder2.setType(ExpressionNode.Type.SPLIT).setSplitOp(splitBuilder);

                // The split node is then wrapped in a merge node, which joins the chosen segments
                // back into one value.
                expr = BackendDiscoveryMapper.applyMergeOption(option, splitBuilder2);
                if (ProxyFlags.controlFlag == 0)
                {
                    ++optionIndex;
                    continue;
                }
            }

            // Regex kind: the identity property is matched against the strings[20] action's regex,
            // and the capture groups come from a strings[15] action.
            if (nvp.getName().equals(strings[18]) && StringUtils.matches(nvp.getValue(), strings[19]))
            {
                ExpressionNode.Builder identityNode = BackendDiscoveryMapper.identityPropertyNode(identityString);
                RegexCapture.Builder regexBuilder = RegexCapture.newBuilder().setInput(identityNode);
                NameValuePair[] regexActions = option.getNamingActions();
                int regexActionCount = regexActions.length;
                int regexActionIndex = 0;
                while (regexActionIndex < regexActionCount) {
                    NameValuePair action = regexActions[regexActionIndex];

                    if (action.getName().equals(strings[20]))
                    {
                        regexBuilder.setRegex(action.getValue());
                        if (ProxyFlags.controlFlag == 0)
                        {
                            ++regexActionIndex;
                            continue;
                        }
                    }
                    if (action.getName().equals(strings[15]))
                    {
                        List<Integer> groups = null;
                        try
                        {
                            // Group numbers are added only when parsing yields at least one. A
                            // NumberFormatException is logged and leaves the groups from earlier
                            // actions unchanged.
                            groups = StringUtils.splitToIntList(action.getValue(), "");
                            if (groups.size() > 0)
                            {
                                regexBuilder.addAllRegexGroups(groups);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            LOG.error(strings[17] + groups, e);
                        }
                    }
                    ++regexActionIndex;
                    if (ProxyFlags.controlFlag != 0) break;
                }
                ExpressionNode.Builder splitBuilder = ExpressionNode.newBuilder();
                splitBuilder.setType(ExpressionNode.Type.REGEXCAPTURE).setRegexCaptureOp(regexBuilder);
                // As with split, the regex result is always wrapped in a merge node before it
                // becomes the expression.
                expr = BackendDiscoveryMapper.applyMergeOption(option, splitBuilder);
                if (ProxyFlags.controlFlag == 0)
                {
                    ++optionIndex;
                    continue;
                }
            }
            // Caller kind: the value of each strings[5] action lists method names, and the methods
            // are applied in order to the property value. This kind gets no merge wrapper.
            if (nvp.getName().equals(strings[10]) && StringUtils.matches(nvp.getValue(), strings[19]))
            {
                NameValuePair[] callerActions = option.getNamingActions();
                int callerActionCount = callerActions.length;
                int callerActionIndex = 0;
                while (callerActionIndex < callerActionCount) {
                    NameValuePair action = callerActions[callerActionIndex];
                    if (action.getName().equals(strings[5]))
                    {
                        String options = action.getValue();
                        // each listed method is called on the result of the previous one
                        expr = BackendDiscoveryMapper.identityPropertyNode(identityString);
                        // Example: an action value holding m1 and m2 separated by callerDelimiter
                        // yields CALLER(m2) whose base is CALLER(m1), whose base is the property
                        // node. A second strings[5] action starts again from the property node and
                        // replaces this chain.
                        String[] methodNames = StringUtil.splitString(options, callerDelimiter);
                        int methodCount = methodNames.length;
                        int methodIndex = 0;
                        while (methodIndex < methodCount) {
                            String methodName = methodNames[methodIndex];
                            Caller.Builder caller = Caller.newBuilder().setBase(expr).setMethod(methodName);
                            expr = ExpressionNode.newBuilder().setType(ExpressionNode.Type.CALLER).setCallerOp(caller);

                            ++methodIndex;
                            if (ProxyFlags.controlFlag != 0) break;
                        }
                    }
                    ++callerActionIndex;
                    if (ProxyFlags.controlFlag != 0) break;
                }
            }
            ++optionIndex;
            if (ProxyFlags.controlFlag != 0) break;
        }

        // Building here freezes whichever kind was chosen last, or the empty default.
        return expr.build();
    }

    /**
     * Wraps a split or regex node in exactly one merge node. The delimiter comes from the first
     * strings[36] naming action with a non-empty value; a null or empty value is skipped. When
     * none qualifies, a fixed default delimiter is used.
     */
    private static ExpressionNode.Builder applyMergeOption(BackendIdentityOption option, ExpressionNode.Builder expr)
    {
        NameValuePair[] nameValuePairArray = option.getNamingActions();
        int count = nameValuePairArray.length;
        int index = 0;
        boolean merged = false;
        while (index < count)
        {
            NameValuePair nvp = nameValuePairArray[index];
            if (nvp.getName().equals(strings[36]))
            {
                String split = nvp.getValue();
                if (split != null && split.length() > 0)
                {
                    expr = BackendDiscoveryMapper.mergeNode(split, expr);
                    merged = true;
                    // With controlFlag at 0 the search stops at the first usable merge action, so
                    // later ones are ignored.
                    if (ProxyFlags.controlFlag == 0) break;
                }
            }
            ++index;
            if (ProxyFlags.controlFlag != 0) break;
        }
        if (!merged)
        {
            expr = BackendDiscoveryMapper.mergeNode("", expr);
        }
        return expr;
    }

    /**
     * Creates a MERGE node whose input array is the given node and whose delimiter is split. It
     * returns the builder so applyMergeOption can hand it back to the expression chain.
     */
    private static ExpressionNode.Builder mergeNode(String split, ExpressionNode.Builder expr)
    {
        Merge.Builder md = Merge.newBuilder().setDelimiter(split).setInputArray(expr);
        ExpressionNode.Builder mn = ExpressionNode.newBuilder();
        mn.setType(ExpressionNode.Type.MERGE).setMergeOp(md);

        return mn;
    }

    /**
     * Sets the fields shared by every rule type: correlation flag, name and priority copied from
     * the input. The type-specific match and naming rules are added by the caller.
     */
    private static BackendRule.Builder newRuleBuilder(BackendDiscoveryConfig cfg)
    {
        BackendRule.Builder rb = BackendRule.newBuilder();
        rb.setCorrelationEnabled(cfg.isCorrelationEnabled());
        rb.setName(cfg.getName());
        rb.setPriority(cfg.getPriority());

        return rb;
    }


    /**
     * Separator for the method list in caller-kind naming actions; assigned in the static
     * initializer like the table below.
     */
    private static final String callerDelimiter;
    /**
     * Table of constants used as identity names, action names, marker values and log prefixes
     * across the whole class. All 39 slots are filled in the static initializer before any method
     * can run, and the same index always means the same constant in every mapper.
     */
    private static final String[] strings = new String[39];

    // string constants are stored XOR-encoded and decoded once at class initialisation
    static
    {
        // Each constant is produced by toXorChars followed by xorToString; the pair must be used
        // together, as the one-character case depends on both steps.
        callerDelimiter = xorToString(toXorChars(""));
        strings[0] = xorToString(toXorChars(""));
        strings[1] = xorToString(toXorChars(""));
        strings[2] = xorToString(toXorChars(""));
        strings[3] = xorToString(toXorChars(""));
        strings[4] = xorToString(toXorChars(""));
        strings[5] = xorToString(toXorChars(""));
        strings[6] = xorToString(toXorChars(""));
        strings[7] = xorToString(toXorChars(""));
        strings[8] = xorToString(toXorChars(""));
        strings[9] = xorToString(toXorChars(""));
        strings[10] = xorToString(toXorChars(""));
        strings[11] = xorToString(toXorChars(""));
        strings[12] = xorToString(toXorChars(""));
        strings[13] = xorToString(toXorChars(""));
        strings[14] = xorToString(toXorChars(""));
        strings[15] = xorToString(toXorChars(""));
        strings[16] = xorToString(toXorChars(""));
        strings[17] = xorToString(toXorChars(""));
        strings[18] = xorToString(toXorChars(""));
        strings[19] = xorToString(toXorChars(""));
        strings[20] = xorToString(toXorChars(""));
        strings[21] = xorToString(toXorChars(""));
        strings[22] = xorToString(toXorChars(""));
        strings[23] = xorToString(toXorChars(""));
        strings[24] = xorToString(toXorChars(""));
        strings[25] = xorToString(toXorChars(""));
        strings[26] = xorToString(toXorChars(""));
        strings[27] = xorToString(toXorChars(""));
        strings[28] = xorToString(toXorChars(""));
        strings[29] = xorToString(toXorChars(""));
        strings[30] = xorToString(toXorChars(""));
        strings[31] = xorToString(toXorChars(""));
        strings[32] = xorToString(toXorChars(""));
        strings[33] = xorToString(toXorChars(""));
        strings[34] = xorToString(toXorChars(""));
        strings[35] = xorToString(toXorChars(""));
        strings[36] = xorToString(toXorChars(""));
        strings[37] = xorToString(toXorChars(""));
        strings[38] = xorToString(toXorChars(""));
        // The logger is assigned last, but class initialization finishes before any static method
        // runs, so LOG is never seen unset by the mappers.
        LOG = Logger.getLogger(xorToString(toXorChars("")));
    }

    /**
     * Returns a fresh char array from toCharArray, so the in-place XOR in xorToString touches no
     * shared data. A one-character input is first XORed with 54; combined with the position-0 key
     * 87 in xorToString, that gives a net key of 54 ^ 87 = 97 for single characters.
     */
    private static char[] toXorChars(String input)
    {
        char[] s = input.toCharArray();
        if (s.length == 1) s[0] ^= 54;
        return s;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so the five keys
     * repeat every five characters; for example, index 7 has position 2 and uses 127. XOR is its
     * own inverse, so the same routine both produces and reverses the stored form.
     */
    private static String xorToString(char[] s)
    {
        int i = 0;
        char[] chars = s;

        int length;
        for (length = chars.length; length > i; ++i)
        {
            int ch = chars[i];
            int position = i % 5;
            int key = position != 0 ? (position != 1 ? (position != 2 ? (position != 3 ? 54 : 2) : 127) : 29) : 87;

            chars[i] = (char)(ch ^ key);
        }

        // intern makes equal constants share one String instance. All comparisons in this class
        // still use equals, so nothing relies on identity.
        return new String(chars).intern();
    }

}
