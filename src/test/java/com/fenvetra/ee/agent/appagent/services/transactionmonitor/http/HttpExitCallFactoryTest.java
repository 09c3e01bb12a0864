package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class HttpExitCallFactoryTest {

    @Test
    void jdkConnectionExitCallIsReadFromTheConnectionUrl() throws Exception {
        HttpExitCall call = new JdkHttpCorrelationInterceptor().createExitCall(
                new URL("http://backend.local:8080/orders/list?id=7").openConnection(), "HttpURLConnection", "connect",
                null);
        assertEquals("backend.local", call.getHost());
        assertEquals(8080, call.getPort());
        assertEquals("backend.local:8080", call.getLabel());
        assertEquals("/orders", call.getRootPath());
        assertEquals("/list", call.getSuffix());
        assertEquals("http://backend.local:8080/orders/list?id=7", call.getDetailString());
    }

    @Test
    void fillsInTheDefaultPortOfTheScheme() throws Exception {
        assertEquals(443, HttpExitCallFactory.fromUrl(new URL("https://secure.local/")).getPort());
        assertEquals(443, HttpExitCallFactory.fromUri(new URI("https://secure.local/a")).getPort());
        assertEquals(80, HttpExitCallFactory.fromUri(new URI("http://plain.local/a")).getPort());
        assertNull(HttpExitCallFactory.fromUrl(null));
    }
}
