/*
 * A mutable bean naming a group of metrics, with a type, a description and its list of
 * MetricConfig children.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.List;

public class ServerGroup
{
    private String name;
    private String type;
    private String description;
    /**
     * Stored by reference without a copy and null until setChildren is called, so getChildren can
     * return null and later changes to the caller's list show through.
     */
    private List<MetricConfig> children;
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getType()
    {
        return type;
    }
    public void setType(String type)
    {
        this.type = type;
    }
    public String getDescription()
    {
        return description;
    }
    public void setDescription(String description)
    {
        this.description = description;
    }
    public List<MetricConfig> getChildren()
    {
        return children;
    }
    public void setChildren(List<MetricConfig> children)
    {
        this.children = children;
    }
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("".intern()).append(type);
        builder.append("".intern()).append(name);
        // Appends the list through its own toString, or the text null when it is unset.
        builder.append("".intern()).append(children);
        return builder.toString();
    }
}
