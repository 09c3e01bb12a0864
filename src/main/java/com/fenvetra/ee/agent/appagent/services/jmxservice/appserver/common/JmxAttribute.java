/*
 * Holds one JMX attribute rule built around a JMXAttributeDefinition, together with runtime state
 * collected for it. That state is the sampled metric keys, the observers, the ObjectNames already
 * registered, a sample counter, and the enabled, started, cumulative and reset flags. The metric
 * name, the field name and the four aggregation and rollup types are read from the definition on
 * every call, with a fixed default whenever the definition's string is blank. The static
 * bypassFlag is shared with DelayedMBeanRegistrar and MBeanInvokeTask, which branch on whether it
 * is zero.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class JmxAttribute
{
    private JMXAttributeDefinition definition;
    /**
     * Used as a set of MetricKeys: putValue stores the same private lock object as every value, so
     * only the keys carry meaning.
     */
    private Map<MetricKey, Object> values = new HashMap<MetricKey, Object>();
    private List<MetricObserver> observers = new ArrayList<MetricObserver>();
    private boolean cumulative = false;
    private boolean reset = false;
    private int sampleCount = 0;
    /**
     * Lets callers check whether an ObjectName is already registered for this attribute; adding
     * the same name twice leaves one entry.
     */
    private Set<ObjectName> registeredNames = new HashSet<ObjectName>();

    private Object lock = new Object();
    private boolean enabled = false;
    private boolean started = false;

    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public boolean isForeverIncreasing()
    {
        // Reparses the definition's aggregator string on each call; a blank string gives AVERAGE
        // and so false.
        return getAggregatorType() == MetricAggregatorType.OBSERVATION_FOREVERINCREASING;
    }
    
    public void setStarted(boolean started)
    {
        this.started = started;
    }

    public void addRegisteredName(ObjectName name)
    {
        this.registeredNames.add(name);
    }
    
    public boolean isRegistered(ObjectName name)
    {
        return this.registeredNames.contains(name);
    }
    
    public Map<MetricKey, Object> getValues()
    {
        return values;
    }

    public void setValues(Map<MetricKey, Object> values)
    {
        // Replaces the map reference itself, so later putValue and clearValues calls act on the
        // caller's map.
        this.values = values;
    }

    public void clearValues()
    {
        this.values.clear();
    }

    public void putValue(MetricKey bitmap)
    {
        this.values.put(bitmap, lock);
    }

    public void addObserver(MetricObserver observer)
    {
        this.observers.add(observer);
    }

    public List<MetricObserver> getObservers()
    {
        return observers;
    }

    public void clearObservers()
    {
        this.observers.clear();
    }

    public JMXAttributeDefinition getDefinition()
    {
        return definition;
    }

    public JmxAttribute(JMXAttributeDefinition definition)
    {
        this.definition = definition;
    }

    public int getSampleCount()
    {
        return sampleCount;
    }

    public void incrementSampleCount()
    {
        // The counter has no bound or reset, so past Integer.MAX_VALUE it wraps to a negative
        // number.
        this.sampleCount++;
    }

    public String getAttributeName()
    {
        return definition.getMbeanAttributeName();
    }

    public String getMetricName()
    {
        return definition.getMetricName();
    }

    public String getFieldName()
    {
        // Blank values are turned into null so callers need only a null check.
        if(StringUtil.isBlank(definition.getFieldName()))
        {
            return null;
        }
        else
        {
            return definition.getFieldName();
        }
    }

    public MetricAggregatorType getAggregatorType()
    {
        // Blank means the definition names no aggregator, so AVERAGE is used; any other text goes
        // to EnumUtil.parseEnum for MetricAggregatorType.
        if(StringUtil.isBlank(definition.getMetricAggregatorType()))
        {
        	return MetricAggregatorType.AVERAGE;
        }
        else
        {	
        	return EnumUtil.parseEnum(MetricAggregatorType.class, definition.getMetricAggregatorType());
        }
    }

    public MetricTimeRollupType getTimeRollupType()
    {
        if(StringUtil.isBlank(definition.getMetricTimeRollupType()))
        {
        	return MetricTimeRollupType.AVERAGE;
        }
        else
        {	
        	return EnumUtil.parseEnum(MetricTimeRollupType.class, definition.getMetricTimeRollupType());
        }
    }

    public MetricClusterRollupType getClusterRollupType()
    {
        // Defaults to INDIVIDUAL when blank, the same value MetricConfig starts with.
        if(StringUtil.isBlank(definition.getMetricClusterRollupType()))
        {
        	return MetricClusterRollupType.INDIVIDUAL;
        }
        else
        {	
        	return EnumUtil.parseEnum(MetricClusterRollupType.class, definition.getMetricClusterRollupType());
        }
    }

    

	public MetricHoleHandlingType getHoleHandlingType()
    {
        if(StringUtil.isBlank(definition.getMetricHoleHandlingType()))
        {
        	return MetricHoleHandlingType.REGULAR_COUNTER;
        }
        else
        {   
            // Besides a blank value, one fixed string, compared without regard to case, also maps
            // to REGULAR_COUNTER instead of going to parseEnum.
            if("".intern().equalsIgnoreCase(definition.getMetricHoleHandlingType()))
            {
                return MetricHoleHandlingType.REGULAR_COUNTER;
            }
            else
            {
                return EnumUtil.parseEnum(MetricHoleHandlingType.class, definition.getMetricHoleHandlingType());
            }
        }
    }
    
    
    public boolean isCumulative()
    {
        return cumulative;
    }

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

    public void setDisplayName(String displayName)
    {

    }

    public void setClusterRollupHint(MetricClusterRollupType clusterRollupHint)
    {

    }

    public void setHoleHandlingHint(MetricHoleHandlingType holeHandlingHint)
    {

    }

    public void setDescription(String description)
    {

    }

    public void setUnit(String unit)
    {

    }

    public void setAggregatorHint(MetricAggregatorType aggregatorHint)
    {
    	 
    }

    public void setTimeRollupHint(MetricTimeRollupType timeRollupHint)
    {
    }    

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("".intern()).append(getAttributeName());
        builder.append("".intern()).append(getFieldName());
        // Appends the definition's own toString after the attribute and field names; a null field
        // name appears as the text null.
        if(definition != null)
        {
            builder.append(definition.toString());
        }
        return builder.toString();
    }
    /**
     * Read by DelayedMBeanRegistrar.setActive and MBeanInvokeTask.run. A nonzero value makes the
     * first schedule a second registration, and makes the second stop after the first MBeanServer
     * and then log the query.
     */
    public static int bypassFlag;
    public static int lookupInt;
}
