/*
 * Collects numeric JMX attribute values on each poll and reports them as agent metrics, optionally
 * feeding managed-object statistics and pool-limit events. poll() holds the rule manager's lock
 * while it walks the active rules. WebSphere-style rules go to a lazily created WebSphereHelper;
 * all other rules go to collectAttributes, which queries every MBeanServer mapped to the rule's
 * domain. Attributes that turn out to be unreadable are marked cumulative so later polls skip
 * them. Every poll that is not paused ends, even after an error, by unlocking the rule manager and
 * running the PoolLimitReporter.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.ee.agent.appagent.services.jmxservice.Config;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerNaming;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.CollectionException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxRuleManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxValueExtractor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereStatsCollector;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MBeanCollector
{
    /**
     * Shared with PoolLimitReporter through getLogger(), so both classes log to the same logger.
     */
    private static final Logger log;


    //##################################################
    // Class Data
    //##################################################

    public static final String vendorName;
    /**
     * Key property read from the ObjectName by buildMetricName when a rule has neither an instance
     * name nor an instance identifier; subclasses can replace it by overriding
     * getDefaultKeyProperty().
     */
    public static final String defaultKeyProperty;
    /**
     * When a rule's instance identifier equals this value, buildMetricName returns null instead of
     * reading key properties.
     */
    public static final String nullKeyValue;

    /**
     * Log message fragments looked up by index in the log calls below; filled once in the static
     * initializer.
     */
    private static final String[] messages;



    /**
     * Created on demand by the first rule that needs it, and set back to null whenever the
     * WebSphere stats collector is created.
     */
    private WebSphereHelper websphereHelper = null;
    private WebSphereStatsCollector websphereStatsCollector = null;
    /**
     * Set once WebSphereHelper construction throws and never cleared here, so later key-property
     * and default-domain rules fall through to collectAttributes.
     */
    private boolean websphereDisabled = false;
    /**
     * Counts CollectionExceptions between logged ones; see the throttling in poll().
     */
    private int errorCount = 0;
    /**
     * Volatile so that pause()/resume() called from another thread are seen by the polling thread
     * at the start of its next poll.
     */
    private volatile boolean paused = false;
    private JmxRuleManager collectionContext;
    private MetricRegistry agentConfig;

    private ObjectName objectName;
    /**
     * Counts polls within the minute cycle; reset to zero on the cycle's last poll.
     */
    private short tickCounter = 0;

    /**
     * Runs after every non-paused poll, from poll()'s finally block.
     */
    private PoolLimitReporter reporter;

    protected ManagedObjectFactory managedObjectRegistry;

    //##################################################
    // Constructor
    //##################################################
    public MBeanCollector()
    {
    }

    /**
     * Sets up the managed-object factory and the pool-limit reporter over the factory's
     * managed-object map, so values written during collection can be checked at the end of each
     * poll.
     */
    public MBeanCollector(MetricRegistry agentConfig, JmxRuleManager jmxRulesCollectonContext)
    {
        super();

        managedObjectRegistry = new ManagedObjectFactory();
            
        // Keep reference to the rule manager
        this.collectionContext = jmxRulesCollectonContext;
        this.agentConfig = agentConfig;

        // The reporter is handed the map returned by ManagedObjectFactory.getManagedObjects() and
        // keeps that reference.
        reporter = new PoolLimitReporter(this, ManagedObjectFactory.getManagedObjects());
    }

    //##################################################
    // Public/Protected Methods
    //##################################################

    public void pause()
    {
        // Takes effect at the next poll(); a poll already running finishes its rules.
        paused = true;
    }

    public void resume()
    {
        // The next poll() collects normally, and the minute cycle carries on from where
        // tickCounter stopped.
        paused = false;
    }


    /**
     * Runs one collection cycle: it decides whether this is the minute's sampling tick, collects
     * WebSphere stats if they apply, then processes each active rule in turn. Errors in one rule
     * are logged and the loop goes on to the next rule, except CollectionException, which ends the
     * cycle. The finally block always unlocks the rule manager and reports pool limits.
     */
    public void poll()
    {
       // Returning here skips the lock and the finally block, so a paused collector also sends no
       // pool-limit events.
       if (paused)
       {
           return;
       }

       try
       {
           // Poll collection manager then collect MBean attributes
           tickCounter++;

           // true means forever-increasing attributes are skipped; only the last poll of each
           // minute sets it to false.
           boolean doFullCollection = true;

           // Once a minute the cycle restarts and forever increasing attributes are sampled
           if (tickCounter == 60 / Config.pollIntervalSeconds)
           {
               doFullCollection = false;
               tickCounter = 0;
           }

           // Taken inside the try so the finally block releases it whatever happens during
           // collection.
           collectionContext.lock();
           if (collectionContext.hasServers())
           {
               // Compared against the vendor name held in this class.
               boolean connectedToWS = vendorName.equals(JmxService.WEBSPHERE_VENDOR_NAME);

               if (connectedToWS && ServerConfigParser.getConfig() != null)
               {
                    // Created only on the first WebSphere poll; clearing websphereHelper makes the
                    // next rule that needs it build a fresh helper.
                    if (null == websphereStatsCollector)
                    {
                        // initialize websphere stats collector
                        websphereStatsCollector = new WebSphereStatsCollector(agentConfig);
                        websphereHelper = null;
                    }
                   // Runs on every WebSphere poll, before the per-rule loop, using the rules
                   // grouped by type.
                   websphereStatsCollector.collect(collectionContext.groupRulesByType());
               }
           }

           final Map activeRules = collectionContext.getActiveRules();

           for (final JmxMetricRuleConfig jmxRule : (Collection<JmxMetricRuleConfig>) activeRules.values())
           {
               try
               {
                    // Rules whose getActive() returns true are skipped here; only the remaining
                    // rules are collected.
                    if (jmxRule.getActive())
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(messages[1] + jmxRule.getMetricRule() + "");
                        }
                        continue;
                    }
                   // Disabled metric rules are skipped without any collection.
                   if (!jmxRule.getMetricRule().isEnabled())
                   {
                       if (log.isDebugEnabled())
                       {
                           log.debug(messages[4] + jmxRule.getMetricRule() + messages[3]);
                       }
                       continue;
                   }

                   // Check if this MBean should have attributes collected
                   if (collectionContext.isExcluded(jmxRule.getObjectName()))
                   {
                         if (log.isDebugEnabled())
                         {
                              log.debug(messages[4] + jmxRule.getMetricRule() + "");
                         }
                         continue;
                   }

                   // Check to see if we need to get the WS helper.
                   if (collectionContext.hasServers() && (jmxRule.getUsesKeyProperties() || jmxRule.getDefaultDomain()) && (!websphereDisabled))
                   {
                       // A failed construction disables the helper for the collector's lifetime,
                       // and the current rule is skipped by the continue.
                       if (null == websphereHelper)
                       {
                           try
                           {
                               websphereHelper = new WebSphereHelper(agentConfig, collectionContext);
                           }
                           catch (Throwable t)
                           {
                               websphereDisabled = true;
                               log.error(messages[0], t);
                               continue;
                           }
                       }

                       // Key-property rules go through the helper only when the vendor is not
                       // WebSphere. A WebSphere key-property rule that is not also a
                       // default-domain rule matches neither branch and collects nothing on this
                       // path.
                       if (jmxRule.getUsesKeyProperties() && !vendorName.equals(JmxService.WEBSPHERE_VENDOR_NAME))
                       {
                           websphereHelper.collectKeyPropertyRule(jmxRule);
                       }
                       else if (jmxRule.getDefaultDomain())
                       {
                           websphereHelper.collectDefaultDomainRule(jmxRule);
                       }
                   }
                   else
                   {
                       // Plain rules, and every rule once the helper is disabled, are read
                       // directly from the domain's MBeanServers.
                       collectAttributes(jmxRule, doFullCollection);
                   }
               }
               catch (final Throwable e)
               {
                   // Logs the first CollectionException and then one in every (pollIntervalSeconds
                   // * 20). With a 10-second interval the modulus is 200: count 0 logs and becomes
                   // 1, counts 1 to 199 stay silent, and 200 logs again.
                   if (e instanceof CollectionException)
                   {
                       // Log only every so often to keep the log readable
                       if (errorCount % (Config.pollIntervalSeconds * 20) == 0)
                       {
                           String emsg = e.getMessage();
                           log.error(emsg);
                           errorCount = 0;
                       }
                       errorCount++;
                       // Ends the cycle, so the remaining rules wait for the next poll; the
                       // finally block still unlocks and reports.
                       return;
                   }

                   // Any other failure is logged with its stack trace, and the loop moves on to
                   // the next rule.
                   log.error(messages[2], e);
               }
           }
       }
       finally
       {
           // Pairs with the lock taken before the rule loop.
           collectionContext.unlock();

           if (reporter != null)
           {
               reporter.reportPoolLimits();
           }
       }
    }

    /**
     * Reads each attribute of the rule from every MBean that matches the rule's ObjectName pattern
     * and query, on every server mapped to the rule's domain, and reports values of zero or more.
     * AttributeNotFoundException, values without a numeric form, repeated null values and other
     * errors mark the attribute or MBean so that later polls skip it. CollectionException is
     * rethrown to poll().
     */
    private void collectAttributes(final JmxMetricRuleConfig metricRule, boolean fullCollection)
            throws Exception
    {
        // Collect defined attributes from MBeanServers
        String domain = metricRule.getDomain();
        // The server map is keyed by domain. A missing or empty set skips straight to the debug
        // log at the end.
        final Set mbeanServers = (Set) collectionContext.getServerMap().get(domain);

        if (null != mbeanServers && mbeanServers.size() != 0)
        {
            // Get the object name pattern
            final ObjectName objectName = metricRule.getObjectName();
            final QueryExp queryExp = metricRule.getQueryExp();
            boolean foundMBeans = false;

            // Collect the attributes from the attribute list
            for (final JmxAttribute attribute : metricRule.getAttributes())
            {
                // Attributes already marked cumulative are never read again by this method.
                if (attribute.isCumulative())
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(messages[24] + attribute + "");
                    }
                    continue;
                }

                for (final MBeanServer server : (Set<MBeanServer>) mbeanServers)
                {
                    // The query runs once per attribute and server, so newly registered MBeans are
                    // picked up on the next attribute or poll.
                    final Set objectNames = MBeanNameQuery.queryMBeanNames(objectName, queryExp, server);
                    if (objectNames.size() == 0)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(messages[6]
                                         + objectName
                                         + messages[5]
                                         + queryExp
                                         + messages[11]
                                         + server
                                         + "");
                        }
                        continue;
                    }

                    // Set once any server returns a match for the pattern; used only for the debug
                    // log after the attribute loop.
                    foundMBeans = true;

                    for (final ObjectName newObjectName : (Set<ObjectName>) objectNames)
                    {
                        try
                        {
                            // Check to see if the MBean has been excluded
                            if (collectionContext.isExcluded(newObjectName))
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug(messages[27] + newObjectName);
                                }
                                continue;
                            }

                            // Attributes that always increment are skipped outside the minute tick
                            if (attribute.isForeverIncreasing() && fullCollection)
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug(messages[31] + attribute + messages[12]);
                                }
                                continue;
                            }

                            // Attributes known to be missing on this MBean are skipped
                            if (attribute.isRegistered(newObjectName))
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug(messages[29] + newObjectName + messages[14]);
                                }
                                continue;
                            }

                            // Filled by the custom or standard accessor; an
                            // AttributeNotFoundException means this MBean is recorded as missing
                            // the attribute.
                            final Object value;
                            try
                            {
                                value = getAttributeValue(server,
                                            attribute,
                                            newObjectName);
                            }
                            catch (final AttributeNotFoundException jmxException)
                            {
                                // If the attribute is not found do not sample the object any longer.
                                attribute.addRegisteredName(newObjectName);
                                // After addRegisteredName, the isRegistered check above skips this
                                // MBean for this attribute on later polls, so the warning appears
                                // once per MBean.
                                log.warn(messages[22]
                                              + attribute.getAttributeName()
                                              + messages[25]
                                              + newObjectName
                                              + messages[26]
                                              + server
                                              + messages[30]
                                    );

                                 if (log.isDebugEnabled())
                                 {
                                    log.debug(jmxException.toString(),
                                                        jmxException);
                                 }
                                 continue;
                            }

                            // Clears the reset flag once a value has been read from any MBean, so
                            // the check after the server loop does not mark the attribute
                            // cumulative.
                            attribute.setReset(false);
                            if (null != value)
                            {
                                // Converts the raw JMX value into a Long according to the
                                // attribute's definition; null means the value has no numeric
                                // form.
                                final Long attributeValue =
                                        JmxValueExtractor.getAttributeValue(value,
                                                attribute.getDefinition()
                                        );

                                if (null != attributeValue)
                                {
                                    // Zero and positive values are reported; negative values are
                                    // only logged at debug level.
                                    if (attributeValue > -1L)
                                    {
                                        // build metric name.
                                        final String metricName = buildMetricName(metricRule, newObjectName);

                                        // The metric is identified by the rule's category, the
                                        // per-MBean name from buildMetricName and the attribute's
                                        // metric name.
                                        final ExecutionSpan metricCollector =
                                                agentConfig.getMetric(
                                                        metricRule.getMetricCategory(),
                                                        metricName,
                                                        attribute.getMetricName(),
                                                        attribute
                                                );

                                        agentConfig.reportMetric(metricCollector,
                                                        attribute,
                                                        attributeValue.longValue()
                                        );

                                        // Harvest data for the managed object statistics
                                        if (!com.fenvetra.ee.util.string.StringUtils.isEmpty(metricRule.getBeanName())
                                                && !com.fenvetra.ee.util.string.StringUtils.isEmpty(attribute.getFieldName())
                                                )
                                        {
                                            // Statistics are kept per bean name, category and
                                            // canonical ObjectName, and only when both the bean
                                            // name and the field name are non-empty.
                                            AManagedObject ao = managedObjectRegistry.loadManagedObject(metricRule.getBeanName(), metricRule.getMetricCategory(), newObjectName.getCanonicalName());
                                            if (ao != null)
                                            {
                                                // intValue() keeps the low 32 bits of the long
                                                // value.
                                                ao.setValue(attribute.getFieldName(), Integer.valueOf(attributeValue.intValue()));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // negative attribute value
                                        if (log.isDebugEnabled())
                                        {
                                                log.debug(messages[13]
                                                             + metricRule
                                                             + messages[35]
                                                             + messages[17]
                                                             + attributeValue
                                                             + ""
                                                    );
                                        }
                                    }
                                }
                                else
                                {
                                    // value without a numeric form
                                    log.warn(messages[19]
                                                 + attribute.getAttributeName()
                                                 + messages[8]
                                                 + value.getClass()
                                                 + messages[20]
                                                 + value
                                                 + messages[28]
                                    );

                                    // Marking it cumulative stops all later reads of this
                                    // attribute, on every MBean.
                                    attribute.setCumulative(true);
                                }
                            }
                            else
                            {
                                // null attribute value
                                log.warn(messages[34]
                                                      + attribute.getAttributeName()
                                                      + ""
                                );

                                // Null values are counted; the count is checked after the server
                                // loop.
                                attribute.incrementSampleCount();
                            }
                        }
                        catch (final Exception e)
                        {
                           // Rethrown so that poll() can apply its throttled logging and end the
                           // cycle.
                           if (e instanceof CollectionException)
                           {
                               throw e;
                           }

                           // Any other error stops this attribute from being read on later polls.
                           attribute.setCumulative(true);

                           log.error(messages[21]
                                     + attribute.getAttributeName()
                                     + messages[25]
                                     + newObjectName
                                     + messages[26]
                                     + server
                                     + messages[18],
                                     e
                           );
                        }
                    }
                }

                // Attributes that were not collected during the last full collection
                if (attribute.isReset())
                {
                    // Still set only if no MBean returned a value during this call, because a
                    // successful read clears it above.
                    attribute.setCumulative(true);

                    log.warn(messages[24]
                                 + attribute.getAttributeName()
                                 + messages[7]
                                 + messages[16]
                    );
                }

                // Attributes that returned null too often
                if (attribute.getSampleCount() > 2)
                {
                    // A third null sample (count 3 > 2) marks the attribute cumulative.
                    attribute.setCumulative(true);

                    log.warn(messages[24]
                                 + attribute.getAttributeName()
                                 + messages[32]
                                 + messages[9]
                    );
                }
            }

            if (!foundMBeans && log.isDebugEnabled())
            {
               log.debug(messages[23] + objectName + messages[35] + messages[15] + queryExp + "");
            }
            // Skips the missing-servers debug log below, which applies only when the domain has no
            // servers.
            return;
        }

        if (log.isDebugEnabled())
        {
           log.debug(messages[33]
              + domain
              + messages[10]);
        }
    }

    /**
     * Chooses the per-MBean part of the metric name. A fixed instance name wins. Otherwise the key
     * property values named by the instance identifier are read from the ObjectName, and blank
     * ones are dropped. With no identifier, the default key property is used. For example, the
     * token "name" on d:type=Pool,name=Main gives "Main".
     */
    protected String buildMetricName(final JmxMetricRuleConfig metricRule, final ObjectName name)
    {
        String metricName = metricRule.getInstanceName();

        if (null == metricName)
        {
            // Analyze the object name to build the metric name
            String instanceIdentifier
                    = metricRule.getInstanceIdentifier();

            // When an identifier is present, its result is returned even if null; the default key
            // property is not consulted.
            if (instanceIdentifier != null)
            {
                // Each token is looked up as a key property name on the ObjectName.
                StringTokenizer tokenizer
                        = new StringTokenizer(instanceIdentifier, "");

                while (tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();

                    if (log.isTraceEnabled())
                    {
                        log.trace(messages[39]
                                + token
                                + messages[41]
                                + name.getKeyProperty(token)
                                + ""
                        );
                    }

                    // Any token on an identifier equal to nullKeyValue resets the name to null.
                    if (instanceIdentifier.equals(nullKeyValue))
                    {
                        metricName = null;
                    }
                    else
                    {
                        String testMetricName = name.getKeyProperty(token);

                        // Blank or absent key properties add nothing, so if every token is missing
                        // the result stays null.
                        if (!com.fenvetra.ee.util.string.StringUtils.isBlank(testMetricName))
                        {
                            if (!com.fenvetra.ee.util.string.StringUtils.isBlank(metricName))
                            {
                                // The values of later tokens are appended after those already
                                // collected, in token order.
                                metricName = metricName + "" + testMetricName;
                            }
                            else
                            {
                                metricName = testMetricName;
                            }
                        }
                    }
                }
                return metricName;
            }

            if (log.isTraceEnabled())
            {
                log.trace(
                        messages[40]
                                + name.getKeyProperty(
                                        getDefaultKeyProperty())
                );
            }

            // Returns null when the ObjectName lacks the default key property.
            metricName = name.getKeyProperty(
                    getDefaultKeyProperty()
            );
        }

        return metricName;
    }

    /**
     * Overridable so that subclasses can name MBeans by a different key property.
     */
    protected String getDefaultKeyProperty()
    {
        return defaultKeyProperty;
    }

    /**
     * Reads one attribute from one MBean, preferring an AppServerNaming custom accessor when one
     * is registered for this server, attribute and name. Exceptions reach collectAttributes, which
     * handles AttributeNotFoundException separately.
     */
    protected Object getAttributeValue(
            final MBeanServer server,
            final JmxAttribute attribute,
            final ObjectName name)
            throws Exception
    {
        final String attributeName = attribute.getAttributeName();

        if (log.isDebugEnabled())
        {
            log.debug(
                    messages[38]
                            + attributeName
                            + messages[36]
                            + name
                            + messages[37]
                            + server
                            + "");
        }

        // Both the check and the read are delegated to AppServerNaming.
        if (AppServerNaming.hasCustomAccessor(server, attributeName, name))
        {
            return AppServerNaming.getCustomAttribute(server, attributeName, name);
        }
        return AppServerNaming.getAttribute(server, attributeName, name);
    }

    //##################################################
    // Helper
    //##################################################

    static Logger getLogger()
    {
         // Gives PoolLimitReporter access to this class's logger.
         return log;
    }

    /**
     * Transforms the only character of a one-character string and passes longer strings through
     * unchanged; the result is fed to decodeString.
     */
    private static char[] decodeToChars(String string) {
        char[] charArray = string.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x71;
        }
        return charArray;
    }

    /**
     * Transforms each character in place with a key chosen by its position modulo 5, then interns
     * the resulting string.
     */
    private static final String decodeString(final char[] s) {
        int size = s.length;
        for (int index = 0; index < size; index++) {
            int off;
            switch (index % 5) {
                case 0: {
                    off = 22;
                    break;
                }
                case 1: {
                    off = 11;
                    break;
                }
                case 2: {
                    off = 96;
                    break;
                }
                case 3: {
                    off = 41;
                    break;
                }
                default: {
                    off = 113;
                    break;
                }
            }
            s[index] = (char) (s[index] ^ off);
        }
        return new String(s).intern();
    }

    // Decodes the message table
    static {
        // Runs once at class load, filling the vendor name, key property constants, message table
        // and logger before any instance can poll.
        String[] strings = new String[42];
        vendorName  = decodeString(decodeToChars(""));
        defaultKeyProperty  = decodeString(decodeToChars(""));
        nullKeyValue  = decodeString(decodeToChars(""));
        strings[0] = decodeString(decodeToChars(""));
        strings[1] = decodeString(decodeToChars(""));
        strings[2] = decodeString(decodeToChars(""));
        strings[3] = decodeString(decodeToChars(""));
        strings[4] = decodeString(decodeToChars(""));
        strings[5] = decodeString(decodeToChars(""));
        strings[6] = decodeString(decodeToChars(""));
        strings[7] = decodeString(decodeToChars(""));
        strings[8] = decodeString(decodeToChars(""));
        strings[9] = decodeString(decodeToChars(""));
        strings[10] = decodeString(decodeToChars(""));
        strings[11] = decodeString(decodeToChars(""));
        strings[12] = decodeString(decodeToChars(""));
        strings[13] = decodeString(decodeToChars(""));
        strings[14] = decodeString(decodeToChars(""));
        strings[15] = decodeString(decodeToChars(""));
        strings[16] = decodeString(decodeToChars(""));
        strings[17] = decodeString(decodeToChars(""));
        strings[18] = decodeString(decodeToChars(""));
        strings[19] = decodeString(decodeToChars(""));
        strings[20] = decodeString(decodeToChars(""));
        strings[21] = decodeString(decodeToChars(""));
        strings[22] = decodeString(decodeToChars(""));
        strings[23] = decodeString(decodeToChars(""));
        strings[24] = decodeString(decodeToChars(""));
        strings[25] = decodeString(decodeToChars(""));
        strings[26] = decodeString(decodeToChars(""));
        strings[27] = decodeString(decodeToChars(""));
        strings[28] = decodeString(decodeToChars(""));
        strings[29] = decodeString(decodeToChars(""));
        strings[30] = decodeString(decodeToChars(""));
        strings[31] = decodeString(decodeToChars(""));
        strings[32] = decodeString(decodeToChars(""));
        strings[33] = decodeString(decodeToChars(""));
        strings[34] = decodeString(decodeToChars(""));
        strings[35] = decodeString(decodeToChars(""));
        strings[36] = decodeString(decodeToChars(""));
        strings[37] = decodeString(decodeToChars(""));
        strings[38] = decodeString(decodeToChars(""));
        strings[39] = decodeString(decodeToChars(""));
        strings[40] = decodeString(decodeToChars(""));
        strings[41] = decodeString(decodeToChars(""));
        messages = strings;
        log = Logger.getLogger(decodeString(decodeToChars("")));
    }
}
