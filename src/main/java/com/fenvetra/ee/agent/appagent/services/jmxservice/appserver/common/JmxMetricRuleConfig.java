/*
 * Wraps one JMXMetricRule together with the ObjectName it was matched against and derives what the
 * JMX polling code needs from them. The constructor builds a javax.management QueryExp from the
 * rule's query expressions, extracts quoted key-property values when the domain matches a set
 * name, and reads the ObjectName's private property-pattern flag by reflection. Attribute wrappers
 * are built lazily on first request and cached. Most rule data (bean name, instance name and
 * identifier, category, id, exclusion) is read straight from the rule on each call. Several
 * setters ignore their argument, and the query-type accessors return null, so query settings come
 * only from the rule's MBeanQuery.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.util.string.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class JmxMetricRuleConfig
{
    /**
     * True only when the ObjectName's domain equals lookupStrings[5]; set once in
     * parseKeyProperties.
     */
    private boolean defaultDomain;
    private QueryExp queryExp;
    private JMXMetricRule metricRule;
    private ObjectName objectName;
    private Object userData;
    private boolean active;
    private boolean enabled;
    private String label;
    private String instanceNameOverride;
    /**
     * Stays null unless usesKeyProperties is true; otherwise holds one entry per key property,
     * indexed by the number in its key name.
     */
    private String[] keyValues;
    private boolean usesKeyProperties;
    /**
     * Null until getAttributes first runs; afterwards the cached list is returned unchanged.
     */
    private List<JmxAttribute> attributes;
    private boolean propertyPattern;
    /**
     * Index roles: 0 to 3 are the query expression types, 4 the key-name prefix, 5 the default
     * domain, 6 the key-property domain, 7 the ObjectName field name, and 8 to 10 the logical
     * operators, with 10 as the default.
     */
    private static final String[] lookupStrings = {unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray()), unpackString("".toCharArray())};

    public JmxMetricRuleConfig(JMXMetricRule metricRule, ObjectName objectName)
    {
        this.metricRule = metricRule;
        this.objectName = objectName;
        // Order matters only in that each step reads fields set above; a null metricRule or
        // objectName fails with NullPointerException in the first step that reads it.
        buildQuery();
        parseKeyProperties();
        loadPropertyPattern();
    }

    public boolean getUsesKeyProperties()
    {
        return this.usesKeyProperties;
    }

    public boolean getActive()
    {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void loadPropertyPattern()
    {
        try {
            // Any exception here, such as an absent field or refused access, is swallowed and
            // leaves propertyPattern at false.
            Field f = ObjectName.class.getDeclaredField(lookupStrings[7]);
            f.setAccessible(true);
            this.propertyPattern = ((Boolean)f.get(this.objectName)).booleanValue();
        }
        catch (Exception ignored)
        {
        }
    }

    public boolean getPropertyPattern()
    {
        return this.propertyPattern;
    }

    public ObjectName getObjectName()
    {
        return this.objectName;
    }

    public String[] getKeyValues()
    {
        return this.keyValues;
    }

    public Object getUserData()
    {
        return this.userData;
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    private void parseKeyProperties()
    {
        this.defaultDomain = lookupStrings[5].equals(this.objectName.getDomain());
        this.usesKeyProperties = this.objectName.getDomain().equals(lookupStrings[6]);
        if (this.usesKeyProperties)
        {
            // Keys must be named lookupStrings[4] followed by 0 to size-1; with three properties
            // it reads suffixes 0, 1 and 2. A key missing from that sequence gives a null value
            // and a NullPointerException on length().
            int size = this.objectName.getKeyPropertyList().size();
            List values = new ArrayList(size);
            this.keyValues = new String[size];
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < size; ++i)
            {
                keyBuilder.setLength(0);
                keyBuilder.append(lookupStrings[4]).append(i);
                String key = keyBuilder.toString();
                String value = (String)this.objectName.getKeyPropertyList().get(key);
                int len = value.length();
                // 34 is the double-quote character: "\"abc\"" becomes abc, while abc and a lone
                // quote (length 1) are kept as they are.
                if ((len < 2) || (value.charAt(0) != 34) || (value.charAt(len - 1) != 34))
                {
                    values.add(value);
                    if (JmxAttribute.lookupInt == 0) {
                        continue;
                    }
                    values.add(value.substring(1, len - 1));
                }
                else
                {
                    values.add(value.substring(1, len - 1));
                }

                if (JmxAttribute.lookupInt != 0)
                {
                    break;
                }
            }

            // The array was sized to the property count, so values are copied in key-index order
            // without reallocation.
            values.toArray(this.keyValues);
        }
    }

    public List<JmxAttribute> getAttributes()
    {
        // Null or empty definitions still cache an empty list. A rule replaced later through
        // setMetricRule does not refresh this cache.
        if (null == this.attributes) {
            this.attributes = new ArrayList();
            JMXAttributeDefinition[] defs = this.metricRule.getAttributeDefinitions();
            if ((null != defs) && (defs.length > 0)) {
                for (JMXAttributeDefinition def : defs)
                {
                    this.attributes.add(new JmxAttribute(def));

                    if (JmxAttribute.lookupInt != 0) {
                        break;
                    }
                }
            }
        }
        return this.attributes;
    }

    public String getMbeanPattern()
    {
        return this.metricRule.getMbeanQuery().getMbeanPattern();
    }

    public String getDomain() {
        return this.objectName.getDomain();
    }

    public boolean getDefaultDomain()
    {
        return this.defaultDomain;
    }

    public void setMetricCategory(String metricCategory)
    {
    }

    public String getMetricCategory()
    {
        return this.metricRule.getMetricCategory();
    }

    public void setBeanName(String beanName) {
    }

    public String getInstanceIdentifier() {
        // A blank identifier is normalised to null, so callers only ever see null or text that is
        // not blank.
        if (StringUtils.isBlank(this.metricRule.getInstanceIdentifier())) return null;
        return this.metricRule.getInstanceIdentifier();
    }

    public void setInstanceIdentifier(String instanceIdentifier) {
    }

    public String getInstanceName() {
        // A non-blank override set by setInstanceNameOverride wins over the rule's own name; blank
        // names become null.
        if (!StringUtils.isBlank(this.instanceNameOverride)) return this.instanceNameOverride;
        if (StringUtils.isBlank(this.metricRule.getInstanceName())) return null;
        return this.metricRule.getInstanceName();
    }

    public void setInstanceNameOverride(String instanceNameOverride) {
        this.instanceNameOverride = instanceNameOverride;
    }

    public QueryExpressionType getQueryExpressionType()
    {
        return null;
    }

    public void setQueryExpressionType(QueryExpressionType queryExpressionType)
    {
    }

    public String getQueryAttribute()
    {
        return null;
    }

    public void setQueryAttribute(String queryAttribute)
    {
    }

    public String getQueryOperand()
    {
        return null;
    }

    public void setQueryOperand(String queryOperand)
    {
    }

    public String getBeanName()
    {
        if (StringUtils.isBlank(this.metricRule.getBeanName())) return null; 
        return this.metricRule.getBeanName();
    }

    public void setMbeanPattern(String beanPattern)
    {
    }

    public QueryExp getQueryExp()
    {
        return this.queryExp;
    }

    public void setQueryExp(QueryExp queryExp)
    {
        this.queryExp = queryExp;
    }

    void buildQuery()
    {
        // A null or empty expression array leaves queryExp null, which callers must treat as "no
        // filter".
        MBeanQuery mbeanQuery = this.metricRule.getMbeanQuery();
        QueryExpression[] queryExpressions = mbeanQuery.getQueryExpressions();
        if ((null != queryExpressions) && (queryExpressions.length > 0)) {
            if (StringUtils.isEmpty(mbeanQuery.getQueryLogicalOperator())) {
                // The default operator is written back into the rule's own MBeanQuery, so the rule
                // object is changed as a side effect.
                mbeanQuery.setQueryLogicalOperator(lookupStrings[10]);
            }

            // Operators lookupStrings[10] and [8] both chain with Query.and, left to right:
            // expressions A, B and C give and(and(A, B), C).
            if ((lookupStrings[10].equals(mbeanQuery.getQueryLogicalOperator())) || (lookupStrings[8].equals(mbeanQuery.getQueryLogicalOperator())))
            {
                int len = queryExpressions.length;
                this.queryExp = toQueryExp(queryExpressions[0]);
                for (int i = 1; i < len; ++i) {
                    this.queryExp = Query.and(this.queryExp, toQueryExp(queryExpressions[i]));

                    if (JmxAttribute.lookupInt != 0) break;
                }
                // Returning here keeps the OR check below from also running for an AND operator.
                if (JmxAttribute.lookupInt == 0) return;
            }
            // lookupStrings[9] chains the same way with Query.or; any other operator leaves
            // queryExp null.
            if (lookupStrings[9].equals(mbeanQuery.getQueryLogicalOperator())) {
                int len = queryExpressions.length;
                this.queryExp = toQueryExp(queryExpressions[0]);
                for (int i = 1; i < len; ++i) {
                    this.queryExp = Query.or(this.queryExp, toQueryExp(queryExpressions[i]));

                    if (JmxAttribute.lookupInt != 0) break;
                }
            }
        }
    }

    private QueryExp toQueryExp(QueryExpression queryExpression)
    {
        // A type matching none of the four constants returns null for that expression.
        QueryExp queryExp = null;
        String attrName = queryExpression.getName();
        String value = queryExpression.getVaue();
        if (lookupStrings[3].equals(queryExpression.getQueryExpressionType())) {
            // match compares the attribute against a wildcard pattern, while the other three test
            // for a substring anywhere, at the start, or at the end.
            queryExp = Query.match(Query.attr(attrName), Query.value(value));
        } else if (lookupStrings[1].equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.anySubString(Query.attr(attrName), Query.value(value));
        } else if (lookupStrings[2].equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.initialSubString(Query.attr(attrName), Query.value(value));
        } else if (lookupStrings[0].equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.finalSubString(Query.attr(attrName), Query.value(value));
        }
        return queryExp;
    }

    public JMXMetricRule getMetricRule() {
        return this.metricRule;
    }

    public void setMetricRule(JMXMetricRule metricRule)
    {
        this.metricRule = metricRule;
    }

    /**
     * Unboxes the rule's id, so a rule without an id fails here.
     */
    public long getRuleId()
    {
        return this.metricRule.getId();
    }

    public boolean isExcluded() {
        return this.metricRule.isExclude();
    }

    // Reverses the XOR masking applied to string constants.
    private static String unpackString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = ((char)(chars[i] ^ key));
        }
        return new String(chars).intern();
    }

}
