/*
 * A mutable bean describing one metric's settings: name, title, unit, aggregation and rollup
 * types, hole handling, cumulative and reset flags, and a usage count. The enum fields start at
 * AVERAGE, AVERAGE, INDIVIDUAL and REGULAR_COUNTER. Their setters ignore null, so passing null
 * keeps the default or whatever value was set before.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class MetricConfig
{
    private String name;
    private String title;
    private String unit;
    /**
     * These four defaults match the ones JmxAttribute falls back to when its definition leaves the
     * matching string blank.
     */
    private MetricAggregatorType aggregatorType = MetricAggregatorType.AVERAGE; 
    private MetricTimeRollupType timeRollupType = MetricTimeRollupType.AVERAGE; 
    private MetricClusterRollupType clusterRollupType = MetricClusterRollupType.INDIVIDUAL; 
    private MetricHoleHandlingType holeHandlingType = MetricHoleHandlingType.REGULAR_COUNTER; 
    private boolean cumulative = false;
    private boolean reset = false;
    
    /**
     * Changed only by incrementCount, with no reset and no bound, so it wraps to negative past
     * Integer.MAX_VALUE.
     */
    private int count = 0;
    
    public int getCount()
    {
        return count;
    }
    public void incrementCount()
    {
        this.count++;
    }
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }   
    
    public MetricAggregatorType getAggregatorType()
    {
        return aggregatorType;
    }
    public void setAggregatorType(MetricAggregatorType aggregateType)
    {
        // Example: setAggregatorType(null) right after construction leaves AVERAGE in place rather
        // than storing null, so getAggregatorType never returns null.
        if(aggregateType != null)
        {
            this.aggregatorType = aggregateType;
        }
    }
    public MetricTimeRollupType getTimeRollupType()
    {
        return timeRollupType;
    }
    public void setTimeRollupType(MetricTimeRollupType timeRollupType)
    {
        if(timeRollupType != null)
        {
            this.timeRollupType = timeRollupType;
        }
    }
    public MetricClusterRollupType getClusterRollupType()
    {
        return clusterRollupType;
    }
    public void setClusterRollupType(MetricClusterRollupType clusterRollupType)
    {
        if(clusterRollupType != null)
        {
            this.clusterRollupType = clusterRollupType;
        }
    }
    
    public void setHoleHandlingType(MetricHoleHandlingType holeHandlingType)
    {
        if(holeHandlingType != null)
        {
            this.holeHandlingType = holeHandlingType;
        }
    }
    public MetricHoleHandlingType getHoleHandlingType()
    {
        return holeHandlingType;
    }
    public boolean isCumulative()
    {
        return cumulative;
    }
    /**
     * Unlike the enum setters, the boolean and string setters store whatever they are given,
     * including null for name, title and unit.
     */
    public void setCumulative(boolean cumulative)
    {
        this.cumulative = cumulative;
    }
    public boolean isReset()
    {
        return reset;
    }

    public void setReset(boolean reset)
    {
        this.reset = reset;
    }
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Only name and unit are included; a null name or unit appears as the text null.
        builder.append("".intern()).append(name);
        builder.append("".intern()).append(unit);
        return builder.toString();
    }    
}
