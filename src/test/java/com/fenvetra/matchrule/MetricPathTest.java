package com.fenvetra.matchrule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricPathTest {

    @Test
    void segmentsAndPropertiesJoinIntoOneMetricName() {
        MetricNode node = new MetricNode(MetricNamespace.DEFAULT);
        node.addSegment("BTM").addProperty("BT", "42").add("Component", null);
        MetricNode copy = node.copy().append("Extra");

        assertEquals("BTM|BT:42|Component", node.getPath());
        assertEquals("BTM|BT:42|Component|Extra", copy.getPath());
        assertEquals("BTM|BT:42|Component|Calls per Minute", new ExecutionSpan(node, "Calls per Minute").build());

        MetricPath path = new MetricPath(MetricNamespace.DEFAULT);
        path.addSegment("Information Points").addProperty("IP", "checkout");
        assertEquals("Information Points|IP:checkout|Average Response Time",
                new MetricIdentity(path, "Average Response Time").getPath());
    }

    @Test
    void backendIdsRoundTripThroughTheInternalName() {
        assertEquals("17", BackendIdUtil.extractBackendId("{17}"));
        assertEquals("905", BackendIdUtil.extractId("callee-905"));
    }
}
