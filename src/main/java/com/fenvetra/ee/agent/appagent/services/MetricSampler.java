/*
 * A periodic hook that measures the global CacheMap cache. run resets its counters, records the
 * key count and a per-second rate over sampleIntervalSeconds, sums the sizes of the CacheMap keys
 * and logs the figures. The counters are instance state read through getters, and they hold the
 * last run's values until the next run.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.util.collections.Cache;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

public class MetricSampler
        implements com.fenvetra.ee.util.javaspecific.JavaSpecificHook
{
    private static final Logger logger = Logger.getLogger(decryptString(toXorChars("")));
    public static int sampleIntervalSeconds = 60;
    public static boolean enabled = true;

    private int previousCount;
    private int average;
    private int total;
    private double rate;

    private final static String[] decodedStrings =
            {decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars("")),
                    decryptString(toXorChars(""))};

    public void run()
    {
        // When any loader counted a fast-path start, only the first key is summed.
        int fastPathCount = InstrumentationConfigLoader.fastPathCount;
        resetCounters();

        Cache keys = CacheMap.getCache();
        int keySize = keys.size();
        // The integer difference is cast to double before dividing, so fractions survive: 90 keys
        // over 60 seconds, with previousCount just zeroed by resetCounters, give 1.5.
        rate = (double) (keySize - previousCount) / sampleIntervalSeconds;
        previousCount = keySize;

        // Unchecked cast that treats every key as a CacheMap; a null key is skipped but still
        // counts in keys.size().
        for (CacheMap key : (Set<CacheMap>) keys.keySet())
        {
            if (key != null)
            {
                total += key.size();
                // Recomputed after each key as the running total over the full key count, using
                // integer division: sizes 10 and 7 over 4 keys give 2, then 4.
                average = (total / keys.size());
            }

            if (fastPathCount != 0)
            {
               break;
            }
        }
        logStats();
    }

    private void resetCounters()
    {
        previousCount = 0;
        total = 0;
        average = 0;
    }

    public int getPreviousCount()
    {
        return previousCount;
    }

    public int getAverage()
    {
        return average;
    }

    public int getTotal()
    {
        return total;
    }

    public double getRate()
    {
        return rate;
    }

    /**
     *  Logs the counters collected by the last run.
     */
    private void logStats()
    {
        // Writes a header line, then the three counters; rate is not logged.
        logger.info(decodedStrings[3]);
        logger.info(decodedStrings[1] + previousCount);
        logger.info(decodedStrings[0] + total);
        logger.info(decodedStrings[2] + average);
    }

    /**
     * One-char strings get an extra 0x3c mask before decryptString applies its keys.
     */
    private static char[] toXorChars(String str)
    {
        char[] result = str.toCharArray();
        
        if (result.length == 1)
        {
            // single-character strings carry an extra mask
            result[0] ^= 0x3c;
        }
        
        return result;
    }

    /**
     * XORs each char with key 30, 29, 104, 55 or 60 for index mod 5; modifies the array in place
     * and interns the result.
     */
    private static String decryptString(char[] buf)
    {
        for (int i = 0, n = buf.length; i < n; ++i)
        {
            switch (i%5)
            {
                case 0:
                    buf[i] ^= 30;
                    break;
                case 1:
                    buf[i] ^= 29;
                    break;
                case 2:
                    buf[i] ^= 104;
                    break;
                case 3:
                    buf[i] ^= 55;
                    break;
                default:
                    buf[i] ^= 60;
                    break;
            }
        }
        
        return new String(buf).intern();
    }
}
