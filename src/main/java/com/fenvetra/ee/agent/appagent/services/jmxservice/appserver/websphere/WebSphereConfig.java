package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * The WebSphere collection settings: the MBean exclude, include and tag patterns, and the cell and node.
 */
public class WebSphereConfig {

    private final String excludePattern;
    private final String includePattern;
    private final String tagPattern;
    private final String cellName;
    private final String nodeName;

    public WebSphereConfig(String excludePattern, String includePattern, String tagPattern, String cellName,
            String nodeName) {
        this.excludePattern = excludePattern;
        this.includePattern = includePattern;
        this.tagPattern = tagPattern;
        this.cellName = cellName;
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }
}
