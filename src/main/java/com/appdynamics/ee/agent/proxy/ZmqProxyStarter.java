/*
 * Sets up the ZeroMQ side of the proxy. start reads worker counts and queue sizes from a config
 * map, initializes the shared executors and creates two bounded queues. It then binds a SUB socket
 * and a ROUTER socket on endpoints built from the agent home directory and schedules a
 * PublishWorker, a ZmqPollLoop, ConnectWorkers and AsyncMessageDispatchers. Queues, sockets and
 * the context are static and shared through package-level getters, which return null queues until
 * start has run. refreshState tracks snapshot throttling, and stop terminates the shared context.
 */
package com.appdynamics.ee.agent.proxy;

import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.StreamUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.zeromq.ZMQ;

public class ZmqProxyStarter {
    /**
     * Fifteen labels, indexes 0 to 14, used for config keys, log text, endpoint parts and socket
     * and worker names.
     */
    private static final String[] strings = new String[] {
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars("")), maskedCharsToString(toMaskedChars("")),
        maskedCharsToString(toMaskedChars(""))
    };

    static final Logger logger = Logger.getLogger(maskedCharsToString(toMaskedChars("")));
    private static final byte[] subscribeTopic = "".getBytes();
    private static final byte[] emptyPayload = "".getBytes();
    private static ArrayBlockingQueue<byte[]> pendingMessages;
    private static ArrayBlockingQueue<ReplyMessage> replies;
    static final ProxyCallbacks proxyService = AgentProxyService.getInstance();
    private static final int ioThreads = 2;
    /**
     * Created at class load with two I/O threads. All sockets here and every ConnectWorker use
     * this one context.
     */
    private static final ZMQ.Context zmqContext = ZMQ.context(ioThreads);

    private static ZMQ.Socket clientSocket;
    private static ZMQ.Socket subscriberSocket;
    /**
     * Read once at the start of start. Any nonzero value limits how many workers that call
     * schedules.
     */
    public static int stopRequested;

    public static void start(Map<String, String> configMap) throws AgentConfigException {
        int stopFlag = stopRequested;
        System.out.println(strings[9]);
        // Defaults are 3 dispatchers, 5 connect workers and 5000 slots per queue.
        int numDispatchers = ConfigUtils.getMapIntOrDefault(configMap, strings[5], 3);
        int numZmqConnectWorkers = ConfigUtils.getMapIntOrDefault(configMap, strings[8], 5);
        AgentConfiguration.initExecutors(numDispatchers, numZmqConnectWorkers, new LoggerAdapter(logger));
        int pendingQueueSize = ConfigUtils.getMapIntOrDefault(configMap, strings[3], 5000);
        int replyQueueSize = ConfigUtils.getMapIntOrDefault(configMap, strings[11], 5000);
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so a
        // configured size of 0 or less makes start fail at this point.
        pendingMessages = new ArrayBlockingQueue<byte[]>(pendingQueueSize);
        replies = new ArrayBlockingQueue<ReplyMessage>(replyQueueSize);

        String agentDir = Proxy.getAgentHome();
        // By this point the executors and queues already exist, but no socket has been opened yet.
        if (agentDir == null) {
            throw new AgentConfigException(strings[7]);
        }

        try {
            StreamUtils.prepareDirectory(new File(agentDir), true, true);
        } catch (RuntimeException rte) {
            String str = strings[1];
            throw new AgentConfigException(strings[1], rte);
        }

        String filePrefix = strings[12] + agentDir;
        // Both endpoints share a prefix made from a label and the agent directory and differ only
        // in their suffix label.
        String clientUrl = filePrefix + strings[14];
        String publishUrl = filePrefix + strings[0];

        logger.info(strings[2] + filePrefix + "");
        logger.info(strings[6] + clientUrl);
        logger.info(strings[4] + publishUrl);

        subscriberSocket = zmqContext.socket(ZMQ.SUB);
        subscriberSocket.bind(publishUrl);
        subscriberSocket.subscribe(subscribeTopic);

        clientSocket = zmqContext.socket(ZMQ.ROUTER);
        // ZeroMQ applies identity only to later binds and connects, so it must be set before bind.
        clientSocket.setIdentity(strings[10].getBytes());
        clientSocket.bind(clientUrl);

        // The publish worker owns the SUB socket and the pending queue, while the poll loop owns
        // the ROUTER socket and the reply queue. Both start with no delay.
        AgentConfiguration.getDispatcherExecutor().schedule(new PublishWorker(subscriberSocket, pendingMessages), 0L, AgentTimeUnit.MILLISECONDS);
        AgentConfiguration.getWorkerExecutor().schedule(new ZmqPollLoop(clientSocket, replies), 0L, AgentTimeUnit.MILLISECONDS);

        // Runs numZmqConnectWorkers - 1 times. With the default 5, four ConnectWorkers named by
        // index 13 plus 0 to 3 are scheduled, and a value of 0 or 1 schedules none.
        for (int i = 0; i < numZmqConnectWorkers - 1; i++) {
            AgentConfiguration.getWorkerExecutor().schedule(
                new ConnectWorker(zmqContext, clientUrl, strings[13] + i, agentDir), 0L, AgentTimeUnit.MILLISECONDS);
            // With a nonzero stop flag only the first worker is scheduled, and toggleFlag is
            // inverted once before leaving the loop.
            if (stopFlag != 0) {
                AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
                break;
            }
        }

        // With the default 3, two dispatchers are scheduled, or one when the stop flag is nonzero.
        for (int i = 0; i < numDispatchers - 1; i++) {
            AgentConfiguration.getDispatcherExecutor().schedule(new AsyncMessageDispatcher(), 0L, AgentTimeUnit.MILLISECONDS);
            if (stopFlag != 0) break;
        }
    }

    /**
     * Volatile so a change made by one thread is seen by others without locking.
     */
    private static volatile boolean snapshotsThrottled;

    public static void refreshState(boolean snapshotsAllowed, boolean throttled) {
        boolean wasThrottled = snapshotsThrottled;
        // Throttled only when throttling is on and snapshots are not allowed. For example, (false,
        // true) sets it and a later (true, true) clears it.
        snapshotsThrottled = throttled && !snapshotsAllowed;
        // Logs only on a change of state, so repeated calls with the same inputs stay quiet.
        if (wasThrottled != snapshotsThrottled && logger.isInfoEnabled()) {
            logger.info(snapshotsThrottled ? "Snapshots of proxied requests are throttled" : "Snapshots of proxied requests resumed");
        }
    }

    public static void stop() {
        // ZeroMQ context termination waits until sockets opened from it are closed, so the workers
        // holding them must close those sockets for this call to return.
        if (zmqContext != null)
            zmqContext.term();
    }

    static ArrayBlockingQueue getReplies() {
        return replies;
    }

    static byte[] getEmptyPayload() {
        return emptyPayload;
    }

    static ArrayBlockingQueue getPendingMessages() {
        return pendingMessages;
    }

    static byte[] getSubscribeTopic() {
        return subscribeTopic;
    }

    private static char[] toMaskedChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant
    private static String maskedCharsToString(char[] chars) {
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
