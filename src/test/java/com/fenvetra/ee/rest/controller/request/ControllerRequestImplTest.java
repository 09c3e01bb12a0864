package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ControllerRequestImplTest {

    private static final LoggerAdapter LOG = new LoggerAdapter(Logger.getLogger(ControllerRequestImplTest.class));

    @Test
    void eventIsPostedToTheControllerAndTheAnswerRead() throws Exception {
        AtomicReference<String> received = new AtomicReference<String>();
        AtomicReference<String> path = new AtomicReference<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "<response message=\"stored &amp; indexed\"/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            ControllerRequestImpl request = new ControllerRequestImpl("localhost", server.getAddress().getPort(), "m-1", LOG);
            request.setNodeId("7");
            request.setEventData(EventType.APPLICATION_CRASH);
            request.setEventData(NotificationSeverity.ERROR);
            request.setEventData("JVM \"crashed\"");
            request.setEventData(Collections.singletonMap("file", "hs_err.log"));

            ControllerContext context = request.execute();

            assertEquals(200, context.getStatusCode());
            assertTrue(request.isSuccessful());
            assertEquals("stored & indexed", request.getStatusMessage());
            assertEquals("/controller/instance/m-1/event", path.get());
            assertTrue(received.get().contains("type=\"APPLICATION_CRASH\""));
            assertTrue(received.get().contains("summary=\"JVM &quot;crashed&quot;\""));
            assertTrue(received.get().contains("<detail name=\"file\" value=\"hs_err.log\"/>"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void registrationAnswerListsDiscoveredAndIgnoredTransactions() {
        ControllerContext answer = new ControllerContext("<?xml version=\"1.0\"?><response changes=\"true\">"
                + "<discovered id=\"11\" name=\"/checkout\" entryPointType=\"SERVLET\" componentId=\"3\"/>"
                + "<ignored id=\"12\" name=\"/health\"/><unresolved-call id=\"5\" displayName=\"db1\"/></response>");

        PostRequestImpl response = new PostRequestImpl(answer, LOG);

        assertTrue(response.hasChanges());
        BusinessTransaction discovered = response.getDiscovered().iterator().next();
        assertEquals(11L, discovered.getId());
        assertEquals("/checkout", discovered.getInternalName());
        assertEquals(TransactionEntryPointType.SERVLET, discovered.getEntryPointType());
        assertEquals(1, response.getIgnored().size());
        assertTrue(response.getDisabled().isEmpty());
        assertEquals(1, response.getUnresolvedCalls().size());
    }

    @Test
    void unreachableControllerIsReportedAsFailure() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }

        ControllerRequestImpl request = new ControllerRequestImpl("localhost", port, "m-1", LOG);
        ControllerContext context = request.execute();

        assertTrue(context.isFailed());
        assertFalse(request.isSuccessful());
        assertFalse(context.isCancelled());
    }

    @Test
    void sendStoppedByInterruptionIsCancelledWithoutWarning() {
        Thread.currentThread().interrupt();
        ControllerContext context;
        try {
            context = new ControllerRequestImpl("localhost", 1, "m-1", LOG).execute();
        } finally {
            Thread.interrupted();
        }

        assertTrue(context.isFailed());
        assertTrue(context.isCancelled());
        assertTrue(context.isWarningSuppressed());
    }
}
