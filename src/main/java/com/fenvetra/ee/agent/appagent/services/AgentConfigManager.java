/*
 * Holds the process-wide config provider and hands out CacheKey handlers built from it, falling
 * back to a shared no-op key. getConfig asks currentProvider for a handler built from a
 * ChannelConfigSource over the transaction monitor's configuration channel, and registers each
 * real handler in configCache. On failure it resets to the default provider and clears the cache.
 * setProvider swaps the provider, clearing the cache and toggling the no-op key's enabled flag.
 * The logger name and messages come from decryptString during static initialisation.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentConfigManager
{
    public static final String loggerName =
            decryptString("".toCharArray());
            
    private static final Logger logger =
            Logger.getLogger(loggerName);
    /**
     * Shared key returned whenever no real handler is available; callers can compare it by
     * identity, and setProvider toggles its enabled flag.
     */
    private static final CacheKey noOpConfig = new NoOpCacheKey(null);
    /**
     * Holds handlers returned by getConfig; cleared whenever the provider changes or handler
     * creation fails.
     */
    private static final ReferenceCache configCache = new ReferenceCache(null);
    private static final ConfigProvider
            defaultProvider = new DefaultNameProvider(null);
    /**
     * Starts as defaultProvider; while it is that object, getConfig skips handler creation
     * entirely.
     */
    public static ConfigProvider currentProvider =
            defaultProvider;

    private static AgentConfigManager instance = new AgentConfigManager();

    protected AgentConfigManager()
    {
    }

    public static AgentConfigManager getInstance()
    {
        return instance;
    }

    public CacheKey getConfig()
    {
        try
        {
            // Identity check: with the default provider active, no source is built and the
            // configuration channel is not touched.
            if (currentProvider == defaultProvider)
                return noOpConfig;
            CacheKey ans =
                    (currentProvider.createHandler(createConfigSource()));
            if (ans != null)
            {
                // The no-op key is never added to the cache, so only provider-built handlers
                // occupy it.
                if (ans != noOpConfig)
                {
                    try
                    {
                        configCache.addEntry(ans);
                    }
                    catch (Throwable ignored)
                    {
                        logger.error(decodedStrings[2]);
                        // If caching fails, the provider is dropped through setProvider(null),
                        // which also clears the cache.
                        setProvider(null);
                        return noOpConfig;
                    }
                }
                return ans;
            }
            // A null handler from the provider is only logged; the no-op key is returned below.
            logger.debug(decodedStrings[1]);
        }
        catch (Exception e)
        {
            logger.error(decodedStrings[0]
                    + ReflectionHelper.getObjectClassName(currentProvider) + "",
                    e);
            // An exception resets the provider directly rather than through setProvider, so the
            // no-op key's enabled flag is left as it was.
            currentProvider = defaultProvider;
            configCache.clear();
        }
        return noOpConfig;
    }

    public static void setProvider(ConfigProvider provider)
    {
        // Setting the same provider again does nothing, so the cache survives.
        if (provider != currentProvider)
        {
            configCache.clear();

            // A null argument means reverting to the default and enabling the no-op key, unless
            // CacheKey.dataByTransactionId is set, in which case the enabled flag is turned back
            // off.
            if (provider == null)
            {
                currentProvider = defaultProvider;
                noOpConfig.setEnabled(true);

                if (CacheKey.dataByTransactionId)
                {
                    noOpConfig.setEnabled(false);
                    currentProvider = provider;
                }
            }
            else
            {
                // With a real provider, the no-op key is disabled.
                noOpConfig.setEnabled(false);
                currentProvider = provider;
            }
            logger.info(decodedStrings[3]
                    + currentProvider.getName() + "");
        }
    }

    /**
     * Protected and non-final, so a subclass may override it; each call wraps the channel
     * currently held by the transaction monitor's kernel SPI.
     */
    protected ConfigSource createConfigSource()
    {
        IConfigurationChannel iConfigChannel =
                TransactionMonitorService.getTransactionMonitor()
                        .getKernelSpi()
                        .getIConfigChannel();
        ChannelConfigSource src =
                new ChannelConfigSource(iConfigChannel);
        return src;
    }

    static CacheKey getNoOpConfig()
    {
        return noOpConfig;
    }

    static Logger getLogger()
    {
        return logger;
    }

    private final static String[] decodedStrings = {decryptString("".toCharArray()),
            decryptString("".toCharArray()),
            decryptString("".toCharArray()),
            decryptString("".toCharArray())};

    /**
     * XORs each char in place with one of five keys chosen by index mod 5 (index 7 uses the key
     * for 2, which is 37) and returns the interned String; the array passed in is modified.
     */
    private static String decryptString(char[] buf)
    {
        for (int i = 0, n = buf.length; i < n; ++i)
        {
            switch (i%5)
            {
                case 0:
                    buf[i] ^= 79;
                    break;
                case 1:
                    buf[i] ^= 111;
                    break;
                case 2:
                    buf[i] ^= 37;
                    break;
                case 3:
                    buf[i] ^= 92;
                    break;
                default:
                    buf[i] ^= 124;
                    break;
            }
        }
        
        return new String(buf).intern();
    }
}
