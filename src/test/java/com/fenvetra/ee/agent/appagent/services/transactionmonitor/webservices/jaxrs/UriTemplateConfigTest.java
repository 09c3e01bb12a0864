package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UriTemplateConfigTest {

    @Test
    void escapedBracesStayLiteralText() {
        List<TemplateSegment> segments = UriTemplateConfig.parse("/users/\\{id\\}/orders");

        assertEquals(1, segments.size());
        assertEquals("/users/{id}/orders", segments.get(0).toString());
    }
}
