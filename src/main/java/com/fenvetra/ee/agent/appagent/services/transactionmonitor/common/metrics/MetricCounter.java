/*
 * Describes one performance counter by its type, a name and an optional qualifier, and lazily
 * turns that description into a MetricKey. getOrCreateMetric builds a MetricPath in the default
 * namespace and wraps it in a MetricIdentity. The identity is labelled by the qualifier, or else
 * by the text MetricTypeRegistry holds for the type. MetricKeyFactory then makes the key, which is
 * cached in a field so later calls reuse it. equals compares type, name and qualifier, while the
 * hash uses the type alone, so equal counters always share a hash and instances work as map keys.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.MetricNamespace;
import com.fenvetra.matchrule.MetricPath;
import com.fenvetra.matchrule.MetricIdentity;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricCounter
{
    /**
     * May be null; hashCode answers a fixed 17 in that case.
     */
    protected final InfoPointPerformanceCounterType counterType;
    private String name;
    private String qualifier;

    /**
     * Null until the first getOrCreateMetric call; after that, every call returns this same key.
     */
    private MetricKey metric;
    private static final Logger log = Logger.getLogger(decode(encode("")));

    public MetricCounter(InfoPointPerformanceCounterType counterType, String name)
    {
        this.counterType = counterType;
        this.name = name;
    }

    /**
     * The qualifier comes second and the name third, the reverse of the field order.
     */
    public MetricCounter(InfoPointPerformanceCounterType counterType, String qualifier, String name)
    {
        this.counterType = counterType;
        this.name = name;
        this.qualifier = qualifier;
    }

    public InfoPointPerformanceCounterType getCounterType()
    {
        return counterType;
    }

    /**
     * Protected so a subclass can supply its own path; it is consulted only while no key is
     * cached, so an override has no effect once the key exists.
     */
    protected MetricPath buildParameters()
    {
        MetricPath labeled = new MetricPath(MetricNamespace.DEFAULT);
        labeled.addSegment(strings[2]);
        labeled.addProperty(strings[3], name);
        return labeled;
    }

    public MetricKey getOrCreateMetric()
    {
        // Lazy creation: the path, the identity and the factory call all happen at most once per
        // instance on the single-threaded path, because the result is kept in metric.
        if (metric == null)
        {
            MetricPath aggregatorSpecifier = buildParameters();
            MetricIdentity identity;
            // Without a qualifier the identity falls back to the counter type's registered name
            if (qualifier != null)
            {
                identity = new MetricIdentity(aggregatorSpecifier, qualifier);
            }
            else
            {
                identity = new MetricIdentity(aggregatorSpecifier, MetricTypeRegistry.getMetricName(counterType));
            }
            // The guard keeps the identity from being turned into a String when tracing is off.
            if (log.isTraceEnabled())
            {
                log.trace(strings[0] + identity + "");
            }
            metric = MetricKeyFactory.createKey(identity.getPath(), counterType);
        }
        return metric;
    }

    @Override
    public int hashCode()
    {
        // Depends only on the type, which keeps the hash consistent with equals; counters that
        // differ only in name or qualifier land in the same bucket.
        if (counterType == null)
        {
            return 17;
        }
        else
        {
            return EnumUtils.enumHashCode(counterType);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof MetricCounter))
        {
            return false;
        }
        MetricCounter hashable = (MetricCounter) other;
        // Types are compared by reference, so two counters are equal only when they hold the very
        // same type object or both hold null.
        if (this.counterType != hashable.getCounterType())
        {
            return false;
        }
        if (this.name == null ? hashable.name != null : !this.name.equals(hashable.name))
        {
            return false;
        }
        // These three checks together treat two null qualifiers as equal and one null against a
        // non-null as unequal; otherwise String.equals decides.
        if (this.qualifier == null && hashable.qualifier != null)
        {
            return false;
        }
        if (this.qualifier != null && hashable.qualifier == null)
        {
            return false;
        }
        if (this.qualifier != null && !this.qualifier.equals(hashable.qualifier))
        {
            return false;
        }
        return true;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        // Name and qualifier are left out, so distinct counters of one type print the same text.
        return strings[1] + EnumUtils.enumNameCopy(counterType, this.counterType) + "";
    }

    /**
     * Filled during class initialization; callers pick entries by index, so reordering the array
     * changes which text each message uses.
     */
    private final static String[] strings = new String[]
	{
/* 0 */     decode(encode("")),
/* 1 */     decode(encode("")),
/* 2 */     decode(encode("")),
/* 3 */     decode(encode("")),
	};

    /**
     * Alters only a one-character input, XORing its char with ';'; input of any other length comes
     * back unchanged.
     */
    private static char[] encode(String s)
    {
        char[] c = s.toCharArray();
        if (c.length == 1)
        {
            c[0] ^= ';';
        }
        return c;
    }

    /**
     * XORs each char in place with one of five keys chosen by position modulo 5, so position 7
     * uses 'd' because 7 % 5 = 2. The result is interned, so equal texts share one String
     * instance.
     */
    private static String decode(char[] c)
    {
        int len = c.length;
        for (int i = 0; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0:
                    c[i] ^= '(';
                    break;
                case 1:
                    c[i] ^= 'w';
                    break;
                case 2:
                    c[i] ^= 'd';
                    break;
                case 3:
                    c[i] ^= 'r';
                    break;
                default:
                    c[i] ^= ';';
                    break;
            }
        }
        final String intern = new String(c).intern();
        return intern;
    }

}
