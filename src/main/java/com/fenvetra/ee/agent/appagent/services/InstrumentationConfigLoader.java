/*
 * Reads an XML file under the agent home and turns its child elements into interceptor bindings,
 * match rules, match keys and reload settings, then schedules a repeating reload task. The
 * constructor builds the PojoInterceptorRegistrar, binds a FastInterceptor instance into the boot
 * registry and computes the log and config paths. loadConfig must run after it, and stop tears
 * down what loadConfig scheduled. Static fields such as reloadScheduled, logFilePath,
 * configuredLimit and fastPathCount are shared by every instance, so a later loader overwrites an
 * earlier one's values. Element, attribute and message names come from decryptString over
 * toXorChars.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchFlags;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class InstrumentationConfigLoader
{
    public static final Logger logger =
            Logger.getLogger(decryptString(toXorChars("")));
    private static final String configFileName = decryptString(toXorChars(""));
    
    /**
     * Receives bindings registered in loadConfig; stop flushes it with applyPending and then
     * syncRules.
     */
    private final PojoInterceptorRegistrar instrumentationEngine;
    /**
     * Static guard shared across instances: set by scheduleReload and cleared only by stop.
     */
    private static boolean reloadScheduled = false;
    /**
     * Handle of the repeating reload task created at the end of loadConfig; stop deactivates it
     * and drops it.
     */
    private com.fenvetra.ee.util.spi.ScheduledTask reloadHandle = null;
    private final InstrumentationContext instrumentationConfig;
    private static String logFilePath = null;
    /**
     * Passed as the default to StringUtils.getInt, so a settings element whose limit text is
     * absent keeps the previous value.
     */
    private static int configuredLimit = 0;
    private final String configFilePath;
    /**
     * Incremented once for each loader built while AFastMethodInterceptor.fastPathEnabled is true;
     * loadConfig and MetricSampler read it as a mode switch.
     */
    public static int fastPathCount = 0;
    
    private final static String[] decodedStrings =
            {decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars(""))};

    public InstrumentationConfigLoader(
            InstrumentationContext instrumentationContext,
            AgentKernelSpi                             kernelSpi)
    {
        instrumentationConfig = instrumentationContext;
        instrumentationEngine =
                new PojoInterceptorRegistrar(
                        logger,
                        instrumentationContext,
                        false);
        // Binds a fresh FastInterceptor for each loader, before loadConfig registers any binding
        // that names FastInterceptor.class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FastInterceptor());
        // Overwrites the static log path on every construction; a settings element in the file may
        // replace it later.
        logFilePath = kernelSpi.getAgentConfiguration().getLogsDir() + File.separator + decodedStrings[2];
        // The config path is the agent home, a fixed subdirectory and configFileName, joined with
        // the platform separator.
        configFilePath = kernelSpi.getAgentHome()
                + File.separator + decodedStrings[3]
                + File.separator + configFileName;
        if (AFastMethodInterceptor.fastPathEnabled)
        {
            fastPathCount += 1;
        }
    }

    /**
     * Returns the log output path
     *
     * @return logFilePath
     */
    public static String getLogFilePath()
    {
        return logFilePath;
    }

    /**
     * Returns the configured limit
     *
     * @return configuredLimit
     */
    public static int getConfiguredLimit()
    {
        return configuredLimit;
    }

    /**
     * Load the configuration from the configuration file.
     *
     * @throws IOException                 Upon I/O error reading the configuration file.
     * @throws SAXException                Upon XML parsing error.
     * @throws ParserConfigurationException Upon XML parser configuration error.
     */
    public void loadConfig() throws IOException, SAXException, ParserConfigurationException
    {
        // Read once, so a change to the counter during the parse does not alter this run's loop
        // behaviour.
        int fastPath = fastPathCount;

        AgentContext agen = (AgentContext) instrumentationConfig.getAgentContext();
        // Defaults in seconds, used when the file has no settings element or that element lacks
        // these children.
        int reloadDelay = 15;
        int reloadInterval = 15;

        // Parse errors propagate to the caller before any binding is registered or any task is
        // scheduled.
        Element root = XmlUtils.parseFile(new File(configFilePath)).getDocumentElement();
        for (Element ele : XmlUtils.getChildElements((Node) root))
        {
            String name = XmlUtils.getElementName(ele);
            Map<String, String> attr = XmlUtils.getAttributeMap(ele);

            if (name.equals(decodedStrings[16]))
            {
                // An unknown match type name makes valueOf throw IllegalArgumentException, leaving
                // earlier entries registered and no reload task scheduled.
                StringMatch sm = new StringMatch(
                        StringMatchType.valueOf(attr.get(decodedStrings[19])),
                        attr.get(decodedStrings[15]));

                MethodMatcher mmat = new MethodMatcher(sm);
                mmat.setFlags(new MatchFlags(new StringMatch(StringMatchType.EQUALS, decodedStrings[13]), false));
                InterceptorBinding ib = new InterceptorBinding(mmat, FastInterceptor.class);
                logger.info(decodedStrings[9] + ib);
                instrumentationEngine.registerRule(ib);

                // When fastPathCount was zero at entry, a handled element skips the remaining name
                // tests; otherwise control falls through to them and then to the break below.
                if (fastPath == 0)
                {
                    continue;
                }
            }

            // This element kind adds a MatchRule to the agent context; the MatchRule that is
            // logged is a separate instance from the one added.
            if (name.equals(decodedStrings[7]))
            {
                StringMatch sm = new StringMatch(
                    StringMatchType.valueOf(attr.get(decodedStrings[19])),
                    attr.get(decodedStrings[15]));

                logger.info(decodedStrings[11] + new MatchRule(sm));
                agen.addMatch(new MatchRule(sm));

                if (fastPath == 0)
                {
                    continue;
                }
            }

            // Same attributes as the two kinds above, added to the agent context as a MatchKey.
            if (name.equals(decodedStrings[20]))
            {
                StringMatch sm = new StringMatch(
                    StringMatchType.valueOf(attr.get(decodedStrings[19])),
                    attr.get(decodedStrings[15]));

                logger.info(decodedStrings[14] + new MatchKey(sm));
                agen.addMatch(new MatchKey(sm));

                if (fastPath == 0)
                {
                    continue;
                }
            }

            // Delay and interval come from child integers, with the current values as defaults; a
            // log-path child replaces the static logFilePath only when it is present.
            if (name.equals(decodedStrings[10]))
            {
                reloadDelay = XmlUtils.getChildIntOrDefault(ele, decodedStrings[8], reloadDelay);
                reloadInterval = XmlUtils.getChildIntOrDefault(ele, decodedStrings[5], reloadInterval);

                configuredLimit = StringUtils.getInt(XmlUtils.getChildText((Node) ele, decodedStrings[12]), configuredLimit);
                String logPath = XmlUtils.getChildText((Node) ele, decodedStrings[18]);
                if (logPath != null)
                   logFilePath = logPath;

                logger.info(decodedStrings[6] + reloadDelay);
                logger.info(decodedStrings[17] + reloadInterval);
                logger.info(decodedStrings[4] + logFilePath);
            }

            // With a nonzero snapshot only the first child element is processed; for example, a
            // file whose settings element comes second keeps the 15-second defaults.
            if (fastPath != 0)
            {
                break;
            }
        }
        AgentConfiguration conf = AgentConfiguration.getInstance();
        // Each call schedules a new repeating ReloadTask that first runs after reloadDelay seconds
        // and then every reloadInterval seconds; the handle is replaced, so stop can reach only
        // the latest task.
        reloadHandle = conf.scheduleRepeating(new ReloadTask(this, null), reloadDelay, reloadInterval, AgentTimeUnit.SECONDS);
    }


    /**
     * Schedules a single shot reload if one is not already pending.
     */
    public void scheduleReload()
    {
        // With no file present, it returns before logging or touching the flag.
        if (!new File(configFilePath).exists())
            return;
        logger.info(decodedStrings[1] + configFilePath + "");
        // Only the first call schedules a one-shot ServiceRunnable 25 seconds out; later calls are
        // ignored until stop clears the flag.
        if (!reloadScheduled)
        {
            reloadScheduled = true;
            AgentConfiguration.getInstance().scheduleOnce(new ServiceRunnable(this, null), 25L, AgentTimeUnit.SECONDS);
        }
    }

    public void stop()
    {
        // The flag is cleared before flushing, so scheduleReload can schedule again even if the
        // flush below fails.
        reloadScheduled = false;
        try
        {
            // A BciEngineException2 from either call skips the handle cleanup, leaving the
            // repeating task active.
            instrumentationEngine.applyPending();
            instrumentationEngine.syncRules();
            if (reloadHandle != null)
            {
                reloadHandle.setActive(false);
                reloadHandle = null;
            }
        }
        catch (BciEngineException2 e)
        {
            e.logTo(logger, getClass().getSimpleName() + decodedStrings[0]);
        }
    }

    public static boolean isReloadScheduled()
    {
        return reloadScheduled;
    }

    /**
     * Static accessor for same-package code that holds a loader instance.
     */
    static PojoInterceptorRegistrar getInstrumentationEngine(InstrumentationConfigLoader loader)
    {
        return loader.instrumentationEngine;
    }

    /**
     * Copies the string's chars; a one-char result is also XORed with 0x2d before decryptString
     * applies its own keys.
     */
    private static char[] toXorChars(String str)
    {
        char[] result = str.toCharArray();
        
        if (result.length == 1)
        {
            // single-character strings carry an extra mask
            result[0] ^= 0x2d;
        }
        
        return result;
    }

    /**
     * XORs each char with key 101, 123, 43, 79 or 45 for index mod 5 of 0 through 4; the array is
     * changed in place and the result is interned.
     */
    private static String decryptString(char[] buf)
    {
        for (int i = 0, n = buf.length; i < n; ++i)
        {
            switch (i%5)
            {
                case 0:
                    buf[i] ^= 101;
                    break;
                case 1:
                    buf[i] ^= 123;
                    break;
                case 2:
                    buf[i] ^= 43;
                    break;
                case 3:
                    buf[i] ^= 79;
                    break;
                default:
                    buf[i] ^= 45;
                    break;
            }
        }
        
        return new String(buf).intern();
    }
}
