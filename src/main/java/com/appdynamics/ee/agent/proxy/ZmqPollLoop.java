/*
 * Runs a receive loop on one ZeroMQ socket, reading multi-frame messages. A message whose second
 * frame is empty is wrapped in a ReplyMessage and put on the shared queue. Any other message is
 * sent back out as three frames: its exit-point name, the topic from ZmqProxyStarter and its
 * parameters. The loop keeps going after errors and stops only on a ZMQException whose message
 * starts with strings[1], closing the socket on the way out.
 */
package com.appdynamics.ee.agent.proxy;

import java.util.concurrent.ArrayBlockingQueue;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

class ZmqPollLoop implements JavaSpecificHook {
    private final ZMQ.Socket socket;
    /**
     * Bounded queue. When it is full, add throws, the generic catch below logs the failure, and
     * receiving resumes with that message dropped.
     */
    private final ArrayBlockingQueue queue;
    private static final String[] strings = new String[]{decode(""), decode(""), decode("")};

    ZmqPollLoop(ZMQ.Socket socket, ArrayBlockingQueue queue) {
        this.socket = socket;
        this.queue = queue;
    }

    @Override
    public void run() {
        // Sampled once before the loop, so later changes to stopRequested are not seen here.
        int stopFlag = ZmqProxyStarter.stopRequested;

        while (true) {
            try {
                while (true) {
                    byte[] request = this.socket.recv(0);
                    if (ZmqProxyStarter.logger.isDebugEnabled()) {
                        ZmqProxyStarter.logger.debug(strings[0] + request);
                    }

                    // The second frame selects the path: an empty frame means a reply for the
                    // queue, and a non-empty one is an exit-point name followed by parameters.
                    byte[] empty = this.socket.recv(0);
                    if (empty.length <= 0) {
                        byte[] params = this.socket.recv(0);
                        ReplyMessage reply = new ReplyMessage(null);
                        reply.setRequest(request);
                        reply.setParams(params);
                        queue.add(reply);
                    } else {
                        byte[] exitPointName = this.socket.recv(0);
                        byte[] params = this.socket.recv(0);
                        // Flag 2 is ZeroMQ's send-more flag, so these three sends form one message
                        // that ends with the parameters frame.
                        this.socket.send(exitPointName, 2);
                        this.socket.send(ZmqProxyStarter.getSubscribeTopic(), 2);
                        this.socket.send(params, 0);
                    }
                }
            } catch (ZMQException e) {
                try {
                    // Only this message prefix stops the loop; other ZMQExceptions fall through
                    // and receiving starts again.
                    if (e.getMessage() != null && e.getMessage().startsWith(strings[1])) {
                        ZmqProxyStarter.logger.info(strings[2]);

                        if (this.socket != null) {
                            this.socket.close();
                        }
                        break;
                    }
                } catch (Exception closeError) {
                    // If closing the socket fails, the loop still stops.
                    if (e.getMessage() != null && e.getMessage().startsWith(strings[1])) {
                        break;
                    }
                } finally {
                    if (e.getMessage() != null && e.getMessage().startsWith(strings[1]) && stopFlag == 0) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Failures that are not ZMQExceptions are logged and the loop carries on.
                ZmqProxyStarter.logger.error(e);
            }
        }

    }

    /**
     * XORs each character in place with one of five values chosen by index modulo 5 and returns
     * the interned string.
     */
    private static String decode(String val) {
        char[] chars = val.toCharArray();

        char[] toret = chars;
        int max = chars.length;

        for(int i = 0; max > i; ++i) {
            char c = chars[i];
            switch(i % 5) {
                case 0:
                    chars[i] = (char)(c ^ 76);
                    break;
                case 1:
                    chars[i] = (char)(c ^ 44);
                    break;
                case 2:
                    chars[i] = (char)(c ^ 8);
                    break;
                case 3:
                    chars[i] = (char)(c ^ 92);
                    break;
                default:
                    chars[i] = (char)(c ^ 65);
            }
        }

        return new String(toret).intern();
    }
}
