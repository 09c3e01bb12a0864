package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceMetadataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceMetadataSnapshotElement;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebServiceRequestContextTest {

    @Test
    void snapshotKeepsTheServiceElementsOfTheCall() {
        WebServiceRequestContext context = new WebServiceRequestContext();
        context.resolve(new IncomingWebServiceCall("Orders", "place", "urn:place", "http://shop.example:8080/ws/orders"));

        ServiceMetadataSnapshotElement element = new ServiceMetadataSnapshotElement(context);
        assertEquals("shop.example", element.getHost());
        assertEquals("http://shop.example:8080/ws/orders", element.getPath());
        assertEquals("place", element.getMethod());

        Map<String, String> data = new ServiceMetadataContext(context).getData();
        assertEquals("shop.example", data.get("host"));
        assertEquals("urn:place", data.get("user"));
    }

    @Test
    void resolvingKeepsEachPartThatTheSourceSupplies() {
        String[] path = { "/ws/orders" };
        LazyServiceMetadata metadata = new LazyServiceMetadata().setSource(new NameAccessor() {
            @Override
            public String getPath() {
                return path[0];
            }
        });

        metadata.resolve();
        path[0] = "/ws/other";

        assertEquals("/ws/orders", metadata.getPath());
    }
}
