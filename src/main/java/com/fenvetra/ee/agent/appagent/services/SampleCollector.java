/*
 * Gathers long samples into a fixed 5000-slot array. collectMetrics folds them into a
 * RawMetricValue of sum, min, max and count, then resets for the next interval. addSample claims a
 * slot through an AtomicInteger, while overflowCount is a plain int; collectMetrics reads the
 * count, builds the summary and zeroes both counters. The owner's label is written in a debug
 * message when overflows occurred.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.concurrent.atomic.AtomicInteger;

class SampleCollector
{
    // fixed-size buffer; samples beyond its capacity are only counted as overflow
    private final long[] samples;
    private final AtomicInteger sampleCount;
    private int overflowCount;
    final AgentFlags owner;

    private final static String debugPrefix;

    SampleCollector(
            AgentFlags fast)
    {
        this.owner = fast;
        
        samples = new long[5000];
        sampleCount = new AtomicInteger();
        overflowCount = 0;
    }

    public void addSample(long sample)
    {
        // The atomic increment gives each caller a distinct position; count is 1-based, so slot
        // count-1 is written.
        int count = sampleCount.incrementAndGet();
        // Counts 1 through 4999 are stored; from 5000 on, only overflowCount grows.
        if (count < samples.length)
        {
            samples[count-1] = sample;
            
            // With ExecutionFlags.verbose set, stored samples also raise overflowCount.
            if (ExecutionFlags.verbose)
            {
                overflowCount++;
            }
        }
        else
        {
            overflowCount++;
        }
    }
    
    public RawMetricValue collectMetrics(AgentLogger logger)
    {
        boolean invocationsVisible =
                ExecutionFlags.verbose;

        RawMetricValue ami = new RawMetricValue();
        long sum = 0;
        long max = 0;
        long min = 0;
        // The count can exceed the array length after overflow; the loop is bounded by both, while
        // setCount reports the full count, so after 6000 calls the reported count is 6000.
        int count = sampleCount.get();
        
        for (int i = 0; i < count && i < samples.length; i++)
        {
        	long sample = samples[i];
        	sum += sample;
        	if (max < sample)
            {
                max = sample;
            }
        	// min is seeded from the first sample, while max starts at 0 and so is never reported
        	// below 0.
        	if (i == 0 || min > sample)
            {
                min = sample;
            }

            if (invocationsVisible)
            {
                AFastMethodInterceptor.fastPathEnabled = !AFastMethodInterceptor.fastPathEnabled;
                break;
            }
        }

        ami.setSum(sum);
        ami.setMin(min);
        ami.setMax(max);
        ami.setCount(count);

        // Logged only when debug is enabled and at least one overflow was counted since the last
        // collection.
        if (logger.isDebugEnabled() && overflowCount > 0)
        {
            logger.debug(debugPrefix + owner.label);
        }
        
        // Both counters restart at zero, so the next interval fills the array from slot 0 again.
        overflowCount = 0;
        sampleCount.set(0);
        return ami;
    }
    
    /**
     * Static accessor that exposes the live counter to same-package code.
     */
    static AtomicInteger getSampleCount(SampleCollector collector)
    {
        return collector.sampleCount;
    }
    
    static 
    {
        debugPrefix =
                decryptString("".toCharArray());
    }

    /**
     * XORs each char with key 2, 24, 126, 52 or 97 for index mod 5; modifies the array in place
     * and interns the result. Called from the static initialiser to set debugPrefix.
     */
    private static String decryptString(char[] buf)
    {
        for (int i = 0, n = buf.length; i < n; ++i)
        {
            switch (i%5)
            {
                case 0:
                    buf[i] ^= 2;
                    break;
                case 1:
                    buf[i] ^= 24;
                    break;
                case 2:
                    buf[i] ^= 126;
                    break;
                case 3:
                    buf[i] ^= 52;
                    break;
                default:
                    buf[i] ^= 97;
                    break;
            }
        }
        
        return new String(buf).intern();
    }
}
