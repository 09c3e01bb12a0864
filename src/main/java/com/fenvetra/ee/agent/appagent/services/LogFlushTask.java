/*
 * Buffers messages for one log sink and, each time it runs, either writes the buffered contents to
 * that sink or discards them, depending on whether agent reporting is enabled.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LogFlushTask
        implements JavaSpecificHook {
    private static final Logger log =
            Logger.getLogger((xorDecode("".toCharArray())));

    public LogFlushTask(LogSource source, LogSink sink) {
        int bp = counter;
        this.source = source;
        this.sink = sink;
        // Each task gets its own new, empty buffer.
        this.buffer = new MessageBuffer();
        if (AFastMethodInterceptor.interceptorFlag) {
            bp++;
            counter = bp;
        }
    }

    private LogSource source;
    private LogSink sink;
    private MessageBuffer buffer;

    public void run() {
        // Reporting is checked on every run, so once reporting is off the buffer is cleared at the
        // next run without being written.
        if (AgentState.isReportingEnabled()) {
            sink.write(buffer.getContents());
            if (counter == 0) {
                return;
            }
        }
        buffer.clear();
    }

    public static int counter;

    /**
     * Decodes in place by XORing each char with one of five keys picked by index mod 5; the array
     * passed in is overwritten and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
