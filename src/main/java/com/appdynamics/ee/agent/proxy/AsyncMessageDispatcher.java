/*
 * Runs a worker loop that takes serialized asynchronous messages from the shared pending queue on
 * ZmqProxyStarter, parses each one as a PHPAgentProtobufs.ASyncMessage and hands its payload to
 * the matching handler on ZmqProxyStarter.proxyService. The message type becomes a case number
 * through ZmqProxyStarterSwitchMaps.asyncMessageTypeMap, so the dispatch does not hang on the
 * enum's raw ordinals. A failure on one message, including an interrupted take, is caught and
 * logged, and the loop moves on to the next message.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.google.protobuf.TextFormat;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class AsyncMessageDispatcher implements JavaSpecificHook {

    @Override
    public void run() {
        // Read once before the loop, so a later change to ZmqProxyStarter.stopRequested does not
        // reach this thread. While it is 0, each handled case ends with continue and goes straight
        // back to take().
        int stopFlag = ZmqProxyStarter.stopRequested;
        try {
            for (;;) {
                try {
                    // take() blocks until a message is queued. The cast expects byte arrays, and a
                    // wrong type or an interruption is caught below and the loop waits again.
                    byte[] message = (byte[]) ZmqProxyStarter.getPendingMessages().take();
                    PHPAgentProtobufs.ASyncMessage msg = PHPAgentProtobufs.ASyncMessage.parseFrom(message);
                    // The guard avoids building a text dump of the whole message unless trace
                    // logging is on.
                    if (ZmqProxyStarter.logger.isTraceEnabled()) {
                        ZmqProxyStarter.logger.trace(TRACE_PREFIX + TextFormat.printToString(msg) + "");
                    }
                    // A type whose slot in the switch map is 0 goes to default, which breaks out
                    // of the switch to the unknown-type error log.
                    switch (ZmqProxyStarterSwitchMaps.asyncMessageTypeMap[msg.getType()
                            .ordinal()]) {
                        case 1:
                            if (ZmqProxyStarter.logger.isDebugEnabled()) {
                                ZmqProxyStarter.logger.debug(BT_DETAILS_MESSAGE);
                            }
                            ZmqProxyStarter.proxyService.processBTDetails(msg.getBtDetails());
                            if (stopFlag == 0)
                                continue;
                        case 2:
                            ZmqProxyStarter.proxyService.processSelfBackendReResolution(msg.getSelfReResolution());
                            if (stopFlag == 0)
                                continue;
                        case 3:
                            if (ZmqProxyStarter.logger.isDebugEnabled()) {
                                ZmqProxyStarter.logger.debug(PROC_SNAPSHOT_MESSAGE);
                            }
                            ZmqProxyStarter.proxyService.processProcSnapshot(msg.getProcessSnapshot());
                            if (stopFlag == 0)
                                continue;
                        case 4:
                            if (ZmqProxyStarter.logger.isDebugEnabled()) {
                                ZmqProxyStarter.logger.debug(APP_EXCEPTION_MESSAGE);
                            }
                            ZmqProxyStarter.proxyService.processAppException(msg.getAppException());
                            if (stopFlag == 0)
                                continue;
                        case 5:
                            ZmqProxyStarter.proxyService.processInstanceTrackingData(msg.getInstanceData());
                            if (stopFlag == 0)
                                continue;
                        default:
                            break;
                    }
                    // Reached after the switch whenever no case ran continue, for example a type
                    // that the switch map leaves at 0.
                    ZmqProxyStarter.logger.error(UNKNOWN_TYPE_MESSAGE);
                } catch (Exception e) {
                    // Parse errors and handler exceptions are logged with their stack trace and do
                    // not end the loop.
                    ZmqProxyStarter.logger.error(PROCESSING_ERROR_MESSAGE, e);
                }
            }
        } catch (Exception e) {
            ZmqProxyStarter.logger.error(FATAL_ERROR_MESSAGE);
        }
    }

    /**
     * Each log text is built once, at class load, by decode().
     */
    private static final String APP_EXCEPTION_MESSAGE = decode("");
    private static final String TRACE_PREFIX = decode("");
    private static final String PROC_SNAPSHOT_MESSAGE = decode("");
    private static final String BT_DETAILS_MESSAGE = decode("");
    private static final String PROCESSING_ERROR_MESSAGE = decode("");
    private static final String FATAL_ERROR_MESSAGE = decode("");
    private static final String UNKNOWN_TYPE_MESSAGE = decode("");

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        int k = cs.length;
        int i = 0;
        while (i < k) {
            cs[i] ^= (char) ((new int[] { 65, 107, 9, 72, 117 })[(i % 5)]);
            k = cs.length;
            ++i;
        }
        // The result is interned, so equal decoded texts share one String instance.
        return new String(cs).intern();
    }

}
