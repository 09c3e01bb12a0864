package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequestImpl;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractControllerSettingsTest {

    @Test
    void measuresTheSkewOnThisNodesPathAndReportsOnlyItsChanges() throws Exception {
        final List<String> paths = new ArrayList<String>();
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread controller = new Thread(() -> {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                        paths.add(in.readLine().split(" ")[1]);
                        while (!in.readLine().isEmpty()) {
                        }
                        String date = format.format(new Date(System.currentTimeMillis() + 3600000L));
                        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                    }
                }
            } catch (IOException closed) {
            }
        });
        controller.start();
        final int port = server.getLocalPort();
        final List<ControllerRequest[]> changes = new ArrayList<ControllerRequest[]>();
        AbstractControllerSettings settings = new AbstractControllerSettings(new LoggerAdapter(Logger.getLogger("test"))) {
            protected String getControllerHost() {
                return InetAddress.getLoopbackAddress().getHostAddress();
            }

            protected int getControllerPort() {
                return port;
            }

            protected String getMachineId() {
                return "42";
            }

            protected boolean isAgentDisabled() {
                return false;
            }

            protected String getNodeIdString() {
                return "7";
            }

            public void notifyChange(ControllerRequest first, ControllerRequest second) {
                changes.add(new ControllerRequest[] {first, second});
            }
        };
        try {
            settings.run();
            settings.run();
        } finally {
            server.close();
        }

        assertEquals("/controller/instance/42/event", paths.get(0));
        assertTrue(Math.abs(settings.adjust(0L) - 3600000L) < 2000L, "skew " + settings.adjust(0L));
        assertEquals(1, changes.size());
        assertNull(changes.get(0)[0]);
        String payload = ((ControllerRequestImpl) changes.get(0)[1]).toPayload();
        assertTrue(payload.contains("nodeId=\"7\""), payload);
    }
}
