package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Answers the requests that the poll loop queued: it works them out with the proxy service and sends
 * each reply back through the client socket, which routes it to the agent that asked.
 */
class ConnectWorker implements JavaSpecificHook {
    private static final byte[] NO_REPLY = new byte[0];

    private final ZMQ.Context context;
    private final String clientUrl;
    private final String identity;
    private final String agentDir;

    ConnectWorker(ZMQ.Context context, String clientUrl, String identity, String agentDir) {
        this.context = context;
        this.clientUrl = clientUrl;
        this.identity = identity;
        this.agentDir = agentDir;
    }

    @Override
    public void run() {
        ZMQ.Socket socket = context.socket(ZMQ.DEALER);
        socket.setIdentity(identity.getBytes());
        socket.connect(clientUrl);
        if (ZmqProxyStarter.logger.isDebugEnabled()) {
            ZmqProxyStarter.logger.debug("Worker " + identity + " connected to " + clientUrl + " for " + agentDir);
        }
        try {
            while (true) {
                ReplyMessage message = (ReplyMessage) ZmqProxyStarter.getReplies().take();
                byte[] reply;
                try {
                    reply = answer(message.getParams());
                } catch (Exception e) {
                    ZmqProxyStarter.logger.error("Error answering an agent request", e);
                    reply = NO_REPLY;
                }
                socket.send(identity.getBytes(), ZMQ.SNDMORE);
                socket.send(message.getRequest(), ZMQ.SNDMORE);
                socket.send(reply, 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ZMQException e) {
            if (e.getErrorCode() != ZMQ.Error.ETERM.getCode()) {
                ZmqProxyStarter.logger.error("Worker " + identity + " stopped", e);
            }
        } finally {
            socket.close();
        }
    }

    private static byte[] answer(byte[] params) throws Exception {
        PHPAgentProtobufs.SyncMessage request = PHPAgentProtobufs.SyncMessage.parseFrom(params);
        switch (request.getType()) {
            case CONFIG_REQUEST:
                byte[] config = ZmqProxyStarter.proxyService.getConfig(request.getConfigReq());
                return config == null ? NO_REPLY : config;
            case BT_INFO_REQUEST:
                PHPAgentProtobufs.BTInfoResponse response = ZmqProxyStarter.proxyService.processBTInfoRequest(request.getBtInfoReq());
                return response == null ? NO_REPLY : response.toByteArray();
            default:
                ZmqProxyStarter.logger.error("Unknown request type " + request.getType());
                return NO_REPLY;
        }
    }
}
