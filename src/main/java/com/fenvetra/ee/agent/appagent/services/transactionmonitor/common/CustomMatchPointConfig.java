/*
 * Holds a set of custom match-point definitions together with a set of names, one separate
 * definition and an enabled flag, with no logic beyond toString. The set is fixed at construction,
 * and the no-argument constructor leaves it null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Set;

public class CustomMatchPointConfig
{
    private Set<CustomMatchPointDefinition> matchPoints;
    
    private Set<String> names;
    
    private CustomMatchPointDefinition definition;
    
    /**
     * Stays false until setEnabled is called.
     */
    private boolean enabled;
    
    public CustomMatchPointConfig()
    {
    }
    
    public CustomMatchPointConfig(Set<CustomMatchPointDefinition> matchPoints)
    {
        this.matchPoints = matchPoints;
    }
    
    public Set<CustomMatchPointDefinition> getMatchPoints()
    {
        return matchPoints;
    }
    
    public Set<String> getNames()
    {
        return names;
    }
    
    public void setNames(Set<String> pNames)
    {
        this.names = pNames;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    private final static String[] strings = {
        "".intern(),
        "".intern(),
    };
    
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        if (matchPoints != null)
        {
            // Names are appended in the set's iteration order.
            for (CustomMatchPointDefinition matchPoint : matchPoints)
            {
                buff.append(matchPoint.getName());
                
                // The extra append runs after every name, including the last, whenever the set
                // holds more than one entry.
                if (matchPoints.size() > 1)
                {
                    buff.append("");
                }
            }
        }
        else
        {
            // A null set, as left by the no-argument constructor, is reported with the first fixed
            // string.
            buff.append(strings[0]);
        }
        // The second fixed string is the format pattern, given the names set and the joined
        // match-point names as its arguments.
        return String.format(strings[1],
                names,
                buff.toString());
    }
    
    public void setDefinition(CustomMatchPointDefinition definition)
    {
        this.definition = definition;
    }
    
    public CustomMatchPointDefinition getDefinition()
    {
        return definition;
    }
    
}
