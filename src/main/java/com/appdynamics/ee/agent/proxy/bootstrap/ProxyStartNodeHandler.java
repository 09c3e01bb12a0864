/*
 * Serves start-node requests on a ZeroMQ socket that ProxyBootstrap.startServer binds and hands to
 * each handler thread. Each request comes as two frames, and the second holds a serialized
 * StartNodeRequest. The handler turns it into Properties with ProxyBootstrap.toProperties and asks
 * ProxyMultiNodeManager to start a proxy. It then replies with an empty frame followed by the
 * serialized StartNodeResponse. A static string table, built once at class load, supplies the log
 * messages and the fallback directory path.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;

import com.appdynamics.ee.agent.proxy.BtDetailsFormatter;
import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.google.protobuf.TextFormat;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.Properties;

import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Socket;

class ProxyStartNodeHandler implements JavaSpecificHook {
    private final Socket socket;
    private static final String[] strings;

    ProxyStartNodeHandler(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        // Read once per thread; later changes that toProperties makes to interceptCount do not
        // reach this loop.
        int count = ProxyBootstrap.interceptCount;
        while (true) {

            // Null means no response has been produced yet; the finally block tests this to decide
            // whether to send the fallback.
            StartNodeResponse.Builder startupResp = null;
            try {
                socket.recv(0); // leading frame is discarded
                // The second frame carries the protobuf payload that parseFrom decodes.
                final byte[] reqBytes = socket.recv(0);

                StartNodeRequest req = StartNodeRequest.parseFrom(reqBytes);
                logRequest: {
                    if (ProxyBootstrap.logger.isTraceEnabled()) {
                        // The access key is cleared on a builder copy, so the key is never written
                        // to the trace log while req itself keeps it.
                        ProxyBootstrap.logger.trace(strings[5] + TextFormat.printToString(req.toBuilder().clearAccountAccessKey()) + "");
                        if (count == 0) {
                            break logRequest;
                        }
                    }
                    if (ProxyBootstrap.logger.isDebugEnabled()) {
                        ProxyBootstrap.logger.debug(BtDetailsFormatter.concatLabeled(strings[2], req.getAppName(), req.getTierName(), req.getNodeName()));
                    }
                }
                Properties props = ProxyBootstrap.toProperties(req);
                startupResp = ProxyMultiNodeManager.getInstance().startProxy(props);
            } catch (Exception e) {
                ProxyBootstrap.logger.error(strings[0], e);
            } finally {
                // Reached when parsing or startProxy threw, or when startProxy returned null; the
                // client still gets a reply, carrying a fixed data-socket path.
                if (startupResp == null) {
                    ProxyBootstrap.logger.warn(strings[6]);
                    startupResp = StartNodeResponse.newBuilder();
                    startupResp.setDataSocketDirPath(strings[4]);
                }

                logResponse: {
                    if (ProxyBootstrap.logger.isTraceEnabled()) {
                        ProxyBootstrap.logger.trace(strings[1] + TextFormat.printToString(startupResp) + "");
                        if (count == 0) {
                            break logResponse;
                        }
                    }
                    if (ProxyBootstrap.logger.isDebugEnabled()) {
                        ProxyBootstrap.logger.debug(strings[3] + startupResp.getDataSocketDirPath());
                    }
                }

                // SNDMORE sends the empty frame and the body as one two-part message, matching the
                // two frames read per request.
                socket.send(ProxyBootstrap.getEmptyBytes(), ZMQ.SNDMORE);
                socket.send(startupResp.build().toByteArray(), 0);
            }
        }
    }

    static {
        // Each pass XORs every character with a key chosen by index mod 5, interns the result, and
        // stores it in the slot given by n. n starts at -1, so default fills slot 0, case 0 fills
        // slot 1, and so on until case 5 fills slot 6 and publishes the array.
        String[] decoded = new String[7];
        String string = "";
        int n = -1;
        String[] target = decoded;
        while (true) {
            char[] chars = string.toCharArray();
            for (int i = 0; chars.length > i; ++i) {
                chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 44 : 46) : 110) : 25) : 48));
            }
            String value = new String(chars).intern();
            switch (n) {
                case 0: {
                    target[1] = value;
                    target = decoded;
                    string = "";
                    n = 1;
                    continue;
                }
                case 1: {
                    target[2] = value;
                    target = decoded;
                    string = "";
                    n = 2;
                    continue;
                }
                case 2: {
                    target[3] = value;
                    target = decoded;
                    string = "";
                    n = 3;
                    continue;
                }
                case 3: {
                    target[4] = value;
                    target = decoded;
                    string = "";
                    n = 4;
                    continue;
                }
                case 4: {
                    target[5] = value;
                    target = decoded;
                    string = "";
                    n = 5;
                    continue;
                }
                case 5: {
                    target[6] = value;
                    strings = decoded;
                    break;
                }
                default: {
                    target[0] = value;
                    target = decoded;
                    string = "";
                    n = 0;
                    continue;
                }
            }
            break;
        }
    }

}
