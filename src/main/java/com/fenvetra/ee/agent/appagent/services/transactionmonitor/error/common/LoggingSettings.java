/*
 * Copies the per-framework logging switches and the logger-message capture setting from an
 * ErrorConfiguration into public static fields. It then pushes them into the switch and
 * interceptor classes for java.util.logging, SLF4J and Log4j, logging each value through
 * ErrorCaptureService.LOG. ErrorCaptureService.applyErrorSettings calls it after setting the
 * ignored logger names. The labels for those log lines are built by the static initializer when
 * the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.JavaLoggingSwitch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2LoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jAppenderSwitch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggingSwitch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Slf4jLoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Slf4jLoggingSwitch;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;

public class LoggingSettings {
    /**
     * The last values applied from a configuration, stored as static fields without volatile.
     */
    public static boolean disableJavaLogging;
    public static boolean disableLog4jLogging;
    public static boolean captureDisabled;
    public static boolean disableSlf4jLogging;
    private static final String[] stringTable;

    /**
     * Fields are set first, then each framework is switched in turn. The interceptors receive the
     * framework's own flag ORed with captureDisabled.
     */
    static void applyLoggingSettings(ErrorConfiguration conf) {
        int flag = AbstractErrorEntry.flag;
        disableJavaLogging = conf.isDisableJavaLogging();
        disableLog4jLogging = conf.isDisableLog4JLogging();
        disableSlf4jLogging = conf.isDisableSLF4JLogging();
        // Inverted: it is true when capturing logger error and fatal messages is off.
        captureDisabled = !conf.isCaptureLoggerErrorAndFatalMessages();
        // java.util.logging gets only its switch; the combined value is logged on the next line
        // but not passed to any interceptor.
        JavaLoggingSwitch.setDisabled(disableJavaLogging);
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[6] + disableJavaLogging);
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[5] + (disableJavaLogging || captureDisabled));
        Slf4jLoggingSwitch.setDisabled(disableSlf4jLogging);
        // Example: SLF4J not disabled but capture off gives setEnabled(true), while
        // Slf4jLoggingSwitch above got false.
        Slf4jLoggerMessageInterceptor.setEnabled(disableSlf4jLogging || captureDisabled);
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[4] + disableSlf4jLogging);
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[3] + (disableSlf4jLogging || captureDisabled));
        // Log4j has two switches and two message interceptors; both switches get the Log4j flag
        // alone.
        Log4jAppenderSwitch.setDisabled(disableLog4jLogging);
        // The Log4j2 and Log4j interceptors both receive the same combined value.
        Log4j2LoggerMessageInterceptor.setEnabled(disableLog4jLogging || captureDisabled);
        Log4jLoggingSwitch.setDisabled(disableLog4jLogging);
        Log4jLoggerMessageInterceptor.setEnabled(disableLog4jLogging || captureDisabled);
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[1] + disableLog4jLogging);
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[0] + (disableLog4jLogging || captureDisabled));
        ErrorCaptureService.LOG.info(LoggingSettings.stringTable[2] + captureDisabled);
        if (flag == 0) return;
        AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
    }

    static {
        // Each of the seven labels is built by XORing every character with xorMask at its position
        // and interning the result. This runs once at class load, before applyLoggingSettings can
        // read the table.
        stringTable = new String[7];
        char[] chars0 = "".toCharArray();
        int length0 = chars0.length;
        int index0 = 0;
        while (index0 < length0) {
            chars0[index0] = (char)(chars0[index0] ^ LoggingSettings.xorMask(index0));
            ++index0;
        }
        LoggingSettings.stringTable[0] = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        int index1 = 0;
        while (index1 < length1) {
            chars1[index1] = (char)(chars1[index1] ^ LoggingSettings.xorMask(index1));
            ++index1;
        }
        LoggingSettings.stringTable[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        int index2 = 0;
        while (index2 < length2) {
            chars2[index2] = (char)(chars2[index2] ^ LoggingSettings.xorMask(index2));
            ++index2;
        }
        LoggingSettings.stringTable[2] = new String(chars2).intern();
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        int index3 = 0;
        while (index3 < length3) {
            chars3[index3] = (char)(chars3[index3] ^ LoggingSettings.xorMask(index3));
            ++index3;
        }
        LoggingSettings.stringTable[3] = new String(chars3).intern();
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        int index4 = 0;
        while (index4 < length4) {
            chars4[index4] = (char)(chars4[index4] ^ LoggingSettings.xorMask(index4));
            ++index4;
        }
        LoggingSettings.stringTable[4] = new String(chars4).intern();
        char[] chars5 = "".toCharArray();
        int length5 = chars5.length;
        int index5 = 0;
        while (index5 < length5) {
            chars5[index5] = (char)(chars5[index5] ^ LoggingSettings.xorMask(index5));
            ++index5;
        }
        LoggingSettings.stringTable[5] = new String(chars5).intern();
        char[] chars6 = "".toCharArray();
        int length6 = chars6.length;
        int index6 = 0;
        while (index6 < length6) {
            chars6[index6] = (char)(chars6[index6] ^ LoggingSettings.xorMask(index6));
            ++index6;
        }
        LoggingSettings.stringTable[6] = new String(chars6).intern();
    }

    // Key for the five-key XOR mask applied to the string constants
    private static int xorMask(int index) {
        // The key depends only on index % 5. For example, index 6 gives 6 % 5 = 1, which selects
        // 118, the same key as the default case.
        switch (index % 5) {
            case 0: {
                return 98;
            }
            case 1: {
                return 118;
            }
            case 2: {
                return 16;
            }
            case 3: {
                return 27;
            }
        }
        return 118;
    }
}
