package com.appdynamics.ee.agent.proxy;

import java.util.concurrent.ArrayBlockingQueue;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Receives the asynchronous messages that agents publish and queues them for the dispatchers.
 */
class PublishWorker implements JavaSpecificHook {
    private final ZMQ.Socket socket;
    private final ArrayBlockingQueue<byte[]> pendingMessages;

    PublishWorker(ZMQ.Socket socket, ArrayBlockingQueue<byte[]> pendingMessages) {
        this.socket = socket;
        this.pendingMessages = pendingMessages;
    }

    @Override
    public void run() {
        while (true) {
            try {
                byte[] message = socket.recv(0);
                while (socket.hasReceiveMore()) {
                    message = socket.recv(0);
                }
                if (message == null || message.length == 0) {
                    continue;
                }
                if (!pendingMessages.offer(message)) {
                    ZmqProxyStarter.logger.warn("Dropping an agent message, the queue of " + pendingMessages.size() + " pending messages is full");
                }
            } catch (ZMQException e) {
                if (e.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                    socket.close();
                    return;
                }
                ZmqProxyStarter.logger.error("Error receiving an agent message", e);
            } catch (Exception e) {
                ZmqProxyStarter.logger.error("Error receiving an agent message", e);
            }
        }
    }
}
