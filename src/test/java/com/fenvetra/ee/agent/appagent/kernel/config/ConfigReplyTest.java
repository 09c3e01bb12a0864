package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.RequestFactoryImpl;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.ExecRequestImpl;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigReplyTest {

    private static final LoggerAdapter LOG = new LoggerAdapter(Logger.getLogger(ConfigReplyTest.class));

    private static final String P = "com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.";

    @Test
    void configReplyReachesTheObjectsThatConfigUpdateHandlerFilters() throws Exception {
        String reply = "<response success=\"true\" nodeId=\"42\" componentId=\"7\">"
                + "<applicationConfiguration lastModificationTimestamp=\"9\"><callGraphConfiguration rawSQL=\"true\"/></applicationConfiguration>"
                + "<dataGathererConfigs timestamp=\"5\"><dataGathererConfigs>"
                + "<item class=\"" + P + "HTTPRequestDataGathererConfig\" name=\"http\" gatherURL=\"true\"/>"
                + "<item class=\"" + P + "POJODataGathererConfig\" name=\"pojo\"/>"
                + "</dataGathererConfigs></dataGathererConfigs>"
                + "<deletedEntities><entry key=\"BUSINESS_TRANSACTION\"><id class=\"java.lang.Long\" value=\"12\"/></entry></deletedEntities>"
                + "<unknownPayload a=\"b\"/><errorConfiguration stackTraceLineLimit=\"many\"/><BTConfigurations timestamp=\"3\"><configs><entry key=\"12\"/></configs></BTConfigurations>"
                + "<customExitPointDefinitions timestamp=\"4\"><definitions><item><instrumentationPoint>"
                + "<dataGathererConfigurations><item/></dataGathererConfigurations></instrumentationPoint></item></definitions></customExitPointDefinitions>"
                + "</response>";
        ConfigRequest2 config = new RequestFactoryImpl().parseConfigResponse(new ControllerContext(reply), LOG);
        ConfigUpdateHandler handler = new ConfigUpdateHandler();
        handler.onConfigChange("settings", "");
        handler.disableRawSql = true;
        handler.disableHttpGatherers = true;
        handler.disableCustomExitPoints = true;

        handler.applyConfig(config);

        assertEquals(42L, config.getNodeId());
        assertEquals(9L, config.getApplicationConfiguration().getLastModificationTimestamp());
        assertFalse(config.getApplicationConfiguration().getCallGraphConfiguration().isRawSQL());
        assertEquals(5L, config.getDataGathererConfigs().getTimestamp());
        Collection<ADataGathererConfig> left = config.getDataGathererConfigs().getDataGathererConfigs();
        assertEquals(1, left.size());
        assertTrue(left.iterator().next() instanceof POJODataGathererConfig);
        assertEquals("pojo", left.iterator().next().getName());
        Set<Long> removed = config.<Long>getDeletedEntities().get("BUSINESS_TRANSACTION");
        assertEquals(12L, removed.iterator().next());
        assertEquals(3L, config.getBTConfigurations().getTimestamp());
        assertTrue(config.getBTConfigurations().getConfigurations().containsKey(12L));
        assertEquals(0, config.getCustomExitPointDefinitions().getDefinitions().iterator().next()
                .getInstrumentationPoint().getDataGathererConfigurations().length);
        assertNull(config.getInfoPointGathererConfigs());
        assertNull(config.getErrorConfiguration());
        assertNull(config.getPiggyBackObject());
    }

    @Test
    void piggyBackObjectOfTheConfigReplyReachesTheFactoryListenersOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = ("<response success=\"true\"><piggyBackObject><sessions>"
                    + "<session sessionId=\"s1\" operation=\"browse\" opId=\"7\" timestamp=\"3\"/>"
                    + "</sessions></piggyBackObject></response>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            RequestFactoryImpl factory = new RequestFactoryImpl();
            List<ResponsePiggyBackObject> received = new ArrayList<ResponsePiggyBackObject>();
            factory.addListener(received::add);
            ConfigRequest2 request = new ExecRequestImpl(LOG, "localhost", server.getAddress().getPort(), "m-1");
            request.setResponseCallback(factory);

            ControllerContext context = request.send();
            ConfigRequest2 reply = factory.parseConfigResponse(context, LOG);

            assertTrue(reply.isSuccess());
            assertEquals(1, received.size());
            assertEquals("s1", received.get(0).getTransientOperationSessions().get(0).getSessionId());
            assertEquals("7", received.get(0).getTransientOperationSessions().get(0).getOpId());
        } finally {
            server.stop(0);
        }
    }
}
