package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebServiceHandlerFactoryTest {

    public static class SoapRequest {
        public String getSoapAction() {
            return "\"http://example.org/orders#PlaceOrder\"";
        }
    }

    public static class MessageContext {
        public SoapRequest getRequest() {
            return new SoapRequest();
        }
    }

    public static class OrderEndpoint {
    }

    @Test
    void cxfCallIsNamedAfterTheConfiguredPathSegments() {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put(SegmentConfig.REQUEST_URI_KEY, "/services/orders/v1/create");
        SegmentConfig.setSegmentCount(2);
        try {
            IncomingWebServiceCall call = new SegmentConfig().create(null, "Invoker", "invoke", new Object[] { message });
            assertEquals("/services/orders", call.getValue());
            assertEquals("/services/orders/v1/create", call.getPath());
        } finally {
            SegmentConfig.setSegmentCount(3);
        }
    }

    @Test
    void springCallTakesItsOperationFromTheSoapAction() {
        IncomingWebServiceCall call = new SpringWebServiceInterceptor().createHandler().create(new OrderEndpoint(),
                "Dispatcher", "dispatch", new Object[] { new MessageContext() });
        assertEquals("OrderEndpoint", call.getValue());
        assertEquals("PlaceOrder", call.getMethodName());
        assertEquals("http://example.org/orders#PlaceOrder", call.getUser());
    }
}
