package com.appdynamics.ee.agent.proxy.bootstrap;

import appdynamics.pb.PHPAgentProtobufs.StartNodeRequest;

import com.appdynamics.ee.agent.proxy.ConfigUtils;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.StreamUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Context;
import org.zeromq.ZMQ.Socket;

public class ProxyBootstrap {
    static final Logger logger = Logger.getLogger(decode(""));
    private static final byte[] emptyBytes = "".getBytes();
    private static final int defaultThreadCount = 1;
    private static final Context context = ZMQ.context(defaultThreadCount);

    private static Socket socket;
    private static AtomicInteger dirCounter = new AtomicInteger(0);
    private static String baseDir;
    private static String tempDir;

    public static int interceptCount;
    private static final String[] strings;
    public static String nextDirPath() throws IOException {
        String nextDirName = tempDir + File.separatorChar + "" + dirCounter.incrementAndGet();
        ConfigUtils.ensureDirectory(nextDirName);
        return nextDirName;
    }

    public static void initTempDir(String proxyDataDir) throws IOException {
        baseDir = proxyDataDir;
        long rand = new Random().nextLong();
        tempDir = proxyDataDir + File.separatorChar + (strings[34] + Math.abs(rand));
        ConfigUtils.ensureDirectory(tempDir);
        logger.info(strings[35] + tempDir);
    }

    public static void startServer(Properties props) throws AgentConfigException {
        int count = interceptCount;
        logger.info(strings[17]);
        int threads = ConfigUtils.getPropertyIntOrDefault(props, strings[15], defaultThreadCount);
        AgentConfiguration.configure(threads, new LoggerAdapter(logger));

        try {
            StreamUtils.deleteRecursive(new File(baseDir), true, true);
        } catch (RuntimeException e) {
            String msg = strings[20];
            logger.error(msg);
            throw new AgentConfigException(msg, e);
        }

        String baseAddress = strings[19] + baseDir;
        String ipcAddress = baseAddress + strings[18];
        logger.info(strings[16] + ipcAddress);

        socket = context.socket(4);
        socket.setIdentity(strings[14].getBytes());
        socket.bind(ipcAddress);

        for (int i = 0; i < threads; i++) {
            new Thread(new ProxyStartNodeHandler(socket)).start();
            if (count != 0) {
                AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
                break;
            }
        }
    }

    public static void shutdown() {
        if (socket != null) socket.close();
        if (context != null) context.term();
    }

    public static Properties toProperties(StartNodeRequest req) {
        int count = interceptCount;
        Properties props = new Properties();
        props.put(strings[32], req.getControllerHost());
        props.put(strings[29], Integer.toString(req.getControllerPort()));
        props.put(strings[27], req.getAppName());
        props.put(strings[31], req.getTierName());
        props.put(strings[21], req.getNodeName());
        props.put(strings[33], Boolean.toString(req.getSslEnabled()));
        if (req.hasLogsDir()) props.put(strings[30], req.getLogsDir());

        if (req.hasAccountName()) {
            props.put(strings[24], req.getAccountName());
            if (req.hasAccountAccessKey()) props.put(strings[26], req.getAccountAccessKey());
        }

        if (req.hasHttpProxyHost()) {
            props.put(strings[23], req.getHttpProxyHost());
            props.put(strings[25], Integer.toString(req.getHttpProxyPort()));
            if (req.hasHttpProxyUser()) props.put(strings[22], req.getHttpProxyUser());
            if (req.hasHttpProxyPasswordFile()) props.put(strings[28], req.getHttpProxyPasswordFile());
        }
        if (AFastMethodInterceptor.toggleFlag) {
            ++count;
            interceptCount = count;
        }
        return props;
    }

    private static void applySystemProperties(StartNodeRequest req) {
        if (logger.isDebugEnabled()) logger.debug(strings[6]);
        System.setProperty(strings[7], req.getControllerHost());
        System.setProperty(strings[5], Integer.toString(req.getControllerPort()));
        System.setProperty(strings[13], req.getAppName());
        System.setProperty(strings[12], req.getTierName());
        System.setProperty(strings[2], req.getNodeName());
        System.setProperty(strings[3], Boolean.toString(req.getSslEnabled()));
        if (req.hasLogsDir()) System.setProperty(strings[10], req.getLogsDir());

        if (req.hasAccountName()) {
            System.setProperty(strings[8], req.getAccountName());
            if (req.hasAccountAccessKey()) System.setProperty(strings[1], req.getAccountAccessKey());
        }

        if (req.hasHttpProxyHost()) {
            System.setProperty(strings[9], req.getHttpProxyHost());
            System.setProperty(strings[0], Integer.toString(req.getHttpProxyPort()));
            if (req.hasHttpProxyUser()) System.setProperty(strings[11], req.getHttpProxyUser());
            if (req.hasHttpProxyPasswordFile()) System.setProperty(strings[4], req.getHttpProxyPasswordFile());
        }
    }

    static byte[] getEmptyBytes() {
        return emptyBytes;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // single-character strings get an extra XOR before the key is applied
        if (chars.length == 1) {
            chars[0] ^= 0x46;
        }
        for (int i = 0; chars.length > i; ++i) {
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 'F' : '_') : 'X') : '\u0007') : 'F'));
        }
        return new String(chars).intern();
    }

    static {
        String[] decoded = new String[36];
        String string = "";
        int n = -1;
        String[] target = decoded;
        while (true) {
            String value = decode(string);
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
                    target = decoded;
                    string = "";
                    n = 6;
                    continue;
                }
                case 6: {
                    target[7] = value;
                    target = decoded;
                    string = "";
                    n = 7;
                    continue;
                }
                case 7: {
                    target[8] = value;
                    target = decoded;
                    string = "";
                    n = 8;
                    continue;
                }
                case 8: {
                    target[9] = value;
                    target = decoded;
                    string = "";
                    n = 9;
                    continue;
                }
                case 9: {
                    target[10] = value;
                    target = decoded;
                    string = "";
                    n = 10;
                    continue;
                }
                case 10: {
                    target[11] = value;
                    target = decoded;
                    string = "";
                    n = 11;
                    continue;
                }
                case 11: {
                    target[12] = value;
                    target = decoded;
                    string = "";
                    n = 12;
                    continue;
                }
                case 12: {
                    target[13] = value;
                    target = decoded;
                    string = "";
                    n = 13;
                    continue;
                }
                case 13: {
                    target[14] = value;
                    target = decoded;
                    string = "";
                    n = 14;
                    continue;
                }
                case 14: {
                    target[15] = value;
                    target = decoded;
                    string = "";
                    n = 15;
                    continue;
                }
                case 15: {
                    target[16] = value;
                    target = decoded;
                    string = "";
                    n = 16;
                    continue;
                }
                case 16: {
                    target[17] = value;
                    target = decoded;
                    string = "";
                    n = 17;
                    continue;
                }
                case 17: {
                    target[18] = value;
                    target = decoded;
                    string = "";
                    n = 18;
                    continue;
                }
                case 18: {
                    target[19] = value;
                    target = decoded;
                    string = "";
                    n = 19;
                    continue;
                }
                case 19: {
                    target[20] = value;
                    target = decoded;
                    string = "";
                    n = 20;
                    continue;
                }
                case 20: {
                    target[21] = value;
                    target = decoded;
                    string = "";
                    n = 21;
                    continue;
                }
                case 21: {
                    target[22] = value;
                    target = decoded;
                    string = "";
                    n = 22;
                    continue;
                }
                case 22: {
                    target[23] = value;
                    target = decoded;
                    string = "";
                    n = 23;
                    continue;
                }
                case 23: {
                    target[24] = value;
                    target = decoded;
                    string = "";
                    n = 24;
                    continue;
                }
                case 24: {
                    target[25] = value;
                    target = decoded;
                    string = "";
                    n = 25;
                    continue;
                }
                case 25: {
                    target[26] = value;
                    target = decoded;
                    string = "";
                    n = 26;
                    continue;
                }
                case 26: {
                    target[27] = value;
                    target = decoded;
                    string = "";
                    n = 27;
                    continue;
                }
                case 27: {
                    target[28] = value;
                    target = decoded;
                    string = "";
                    n = 28;
                    continue;
                }
                case 28: {
                    target[29] = value;
                    target = decoded;
                    string = "";
                    n = 29;
                    continue;
                }
                case 29: {
                    target[30] = value;
                    target = decoded;
                    string = "";
                    n = 30;
                    continue;
                }
                case 30: {
                    target[31] = value;
                    target = decoded;
                    string = "";
                    n = 31;
                    continue;
                }
                case 31: {
                    target[32] = value;
                    target = decoded;
                    string = "";
                    n = 32;
                    continue;
                }
                case 32: {
                    target[33] = value;
                    target = decoded;
                    string = "";
                    n = 33;
                    continue;
                }
                case 33: {
                    target[34] = value;
                    target = decoded;
                    string = "";
                    n = 34;
                    continue;
                }
                case 34: {
                    target[35] = value;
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
