package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * The WebSphere collection settings, made once an MBean exclude pattern is configured; MBeanCollector collects the
 * WebSphere statistics only once they exist.
 */
public class WebSphereConfig {

    public WebSphereConfig(String excludePattern, String includePattern, String tagPattern, String cellName,
            String nodeName) {
    }
}
