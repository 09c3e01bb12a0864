/*
 * Turns the controller's error configuration and single agent property changes into live
 * error-capture settings, and passes captured errors on to an ErrorReporter. The constructor
 * builds the HTTP status detector, the custom logger registry and the reporter, then registers
 * this object as a listener for four property names, so servicePropertyChanged can later tune
 * single values. applyConfiguration applies a full ErrorConfiguration in a fixed order: exception
 * and logger filters, then HTTP error code ranges, then redirect rules. Rules and flags live in
 * volatile fields that apply steps replace as a whole, so request threads read them through the
 * getters without locks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRedirectRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.AbstractErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CustomLoggerRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusErrorDetector;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public class ErrorCaptureService
implements ErrorProcessor, ServicePropertyListener {
    /**
     * Not final because it is assigned in the static initializer; LoggingSettings also writes
     * through this logger.
     */
    static Logger LOG;
    /**
     * Both property names are built at class load and matched with equals in
     * servicePropertyChanged.
     */
    public static final String errorPropertyName;
    public static final String httpErrorPropertyName;
    private final CustomLoggerRegistry customLoggerRegistry;
    private final ErrorReporter errorReporter;
    private final HttpStatusErrorDetector httpErrorInterceptor;
    private final StackTraceFormatter errorSettings;
    /**
     * Replaced by a new array on each apply and never changed in place, so a reader holding the
     * old array still sees a complete rule set.
     */
    private volatile HttpErrorCode[] httpErrorCodes;
    private volatile ErrorRedirectRule[] errorRedirectPages;
    /**
     * Starts true and is overwritten by the last step of applyErrorSettings.
     */
    private volatile boolean markErrorOnLog = true;
    private volatile boolean httpErrorRulesActive;
    /**
     * Starts at 50 until a property change parses a new value.
     */
    private volatile int errorRecordLimit = 50;
    /**
     * toString of the last configuration fully applied; applyConfiguration uses it to skip
     * repeats.
     */
    private volatile String lastConfigSnapshot;
    private static final String[] stringTable;

    /**
     * The rule arrays start empty rather than null, so getters and updateHttpErrorRulesActive work
     * before any configuration arrives.
     */
    public ErrorCaptureService(InstrumentationContext instrumentation, IConfigManager configManager, AgentServices agentServices, AgentContext context) {
        this.httpErrorInterceptor = new HttpStatusErrorDetector(this, context);
        this.customLoggerRegistry = new CustomLoggerRegistry(instrumentation);
        this.customLoggerRegistry.initialize();
        this.httpErrorCodes = new HttpErrorCode[0];
        this.errorRedirectPages = new ErrorRedirectRule[0];
        this.errorSettings = StackTraceFormatter.getInstance();
        this.errorReporter = new ErrorReporter(configManager, agentServices, context, this.httpErrorInterceptor);
        // All four registrations use table entry 7 as the service name, so stringTable must be
        // filled before any instance exists; class initialization ensures that.
        configManager.registerConfigPropertyChangeListener(ErrorCaptureService.stringTable[7], errorPropertyName, this);
        configManager.registerConfigPropertyChangeListener(ErrorCaptureService.stringTable[7], httpErrorPropertyName, this);
        configManager.registerConfigPropertyChangeListener(ErrorCaptureService.stringTable[7], ErrorCaptureService.stringTable[9], this);
        configManager.registerConfigPropertyChangeListener(ErrorCaptureService.stringTable[7], ErrorCaptureService.stringTable[8], this);
        // With the rule array still empty, the flag at this point depends only on
        // HttpErrorCode.isDefaultActive().
        this.updateHttpErrorRulesActive();
    }

    /**
     * Logger names to ignore are held statically in AbstractErrorInterceptor, so they affect every
     * interceptor in the process, not just this instance.
     */
    private static void setIgnoredLoggerNames(String[] loggerNames) {
        AbstractErrorInterceptor.setIgnoredLoggerNames(loggerNames);
    }

    public void start() {
        this.errorReporter.start();
    }

    public void stop() {
        this.errorReporter.shutdown();
    }

    /**
     * Null input is dropped here before it reaches ErrorReporter.report.
     */
    @Override
    public void recordError(ErrorInfo errorInfo) {
        if (errorInfo == null) {
            return;
        }
        this.errorReporter.report(errorInfo);
    }

    /**
     * Goes to the reporter's recordError, not to report as recordError above does.
     */
    public void discardError(ErrorInfo errorInfo) {
        this.errorReporter.recordError(errorInfo);
    }

    public HttpStatusErrorDetector getHttpErrorInterceptor() {
        return this.httpErrorInterceptor;
    }

    /**
     * Returns the shared array itself; callers must not write into it.
     */
    public HttpErrorCode[] getHttpErrorCodes() {
        return this.httpErrorCodes;
    }

    public ErrorRedirectRule[] getErrorRedirectPages() {
        return this.errorRedirectPages;
    }

    /**
     * Skips work when the configuration's string form matches the last one applied. The snapshot
     * is stored only after all three steps finish, so if a step throws, the same configuration is
     * applied again on the next call.
     */
    public void applyConfiguration(ErrorConfiguration conf) {
        if (conf == null) {
            return;
        }
        String jsonString = conf.toString();
        if (jsonString.equals(this.lastConfigSnapshot)) {
            return;
        }
        this.applyErrorSettings(conf);
        this.applyHttpErrorCodes(conf);
        this.applyRedirectPages(conf);
        this.lastConfigSnapshot = jsonString;
    }

    /**
     * Builds one ErrorRedirectRule from the name and match of a redirect page that is not
     * disabled.
     */
    private void applyRedirectPages(ErrorConfiguration conf) {
        int flag = AbstractErrorEntry.flag;
        ErrorRedirectPage[] tmpRedirectPages = conf.getErrorRedirectPages();
        // A null or empty list returns early and leaves the current redirect rules in place,
        // unlike applyHttpErrorCodes, which clears its rules in this case.
        if (tmpRedirectPages == null || tmpRedirectPages.length == 0) {
            return;
        }
        ArrayList<ErrorRedirectRule> redirectRuleList = new ArrayList<ErrorRedirectRule>();
        ErrorRedirectPage[] errorRedirectPageArray = tmpRedirectPages;
        int length = errorRedirectPageArray.length;
        int index = 0;
        while (index < length) {
            ErrorRedirectPage redirect = errorRedirectPageArray[index];
            // Disabled redirect pages are left out entirely, not kept with a disabled flag.
            if (!redirect.isDisable()) {
                ErrorRedirectRule redirectRule = new ErrorRedirectRule(redirect.getName(), redirect.getMatch());
                redirectRuleList.add(redirectRule);
            }
            ++index;
            if (flag != 0) break;
        }
        if (redirectRuleList.size() > 0) {
            LOG.info(ErrorCaptureService.stringTable[10] + redirectRuleList);
        }
        // If all pages were disabled, the stored array becomes empty.
        this.errorRedirectPages = CollectionUtil.toArray(redirectRuleList, new ErrorRedirectRule[redirectRuleList.size()]);
    }

    /**
     * Converts the configured return codes into HttpErrorCode rules and works out the lowest lower
     * bound and highest upper bound over the enabled codes, which bound the status range the
     * detector checks.
     */
    private void applyHttpErrorCodes(ErrorConfiguration conf) {
        int flag = AbstractErrorEntry.flag;
        HttpErrorReturnCode[] httpErrorReturnCodes = conf.getHttpErrorReturnCodes();
        // An empty configuration clears the rules and resets ErrorFactory, but leaves the
        // detector's range as it was.
        if (httpErrorReturnCodes == null || httpErrorReturnCodes.length == 0) {
            this.httpErrorCodes = new HttpErrorCode[0];
            ErrorFactory.reset();
            return;
        }
        BatchCounter lowest = null;
        BatchCounter highest = null;
        // When this monitor setting is on, the range is seeded from the default code's bounds, so
        // configured codes can only widen it.
        if (TransactionMonitorService.getTransactionMonitor().getMaxErrorsPerInterval()) {
            lowest = new BatchCounter(HttpErrorCode.getDefault().getLowerBound());
            highest = new BatchCounter(HttpErrorCode.getDefault().getUpperBound());
        }
        ArrayList<HttpErrorCode> httpErrCodeList = new ArrayList<HttpErrorCode>();
        HttpErrorReturnCode[] httpErrorReturnCodeArray = httpErrorReturnCodes;
        int length = httpErrorReturnCodeArray.length;
        int index = 0;
        while (index < length) {
            HttpErrorReturnCode httpErrorReturnCode = httpErrorReturnCodeArray[index];
            if (!httpErrorReturnCode.isDisable()) {
                // Each bound is replaced by a new BatchCounter, not updated in place. Example with
                // no seed: enabled 500–599 then 400–499 gives lowest 500 then 400 and highest 599;
                // a disabled 300–399 leaves both unchanged. With no seed and all codes disabled,
                // both stay null when passed to setErrorCodeRange.
                if (lowest == null || httpErrorReturnCode.getLowerBound() < lowest.getValue()) {
                    lowest = new BatchCounter(httpErrorReturnCode.getLowerBound());
                }
                if (highest == null || httpErrorReturnCode.getUpperBound() > highest.getValue()) {
                    highest = new BatchCounter(httpErrorReturnCode.getUpperBound());
                }
            }
            // Disabled codes are still stored, with their disable flag, even though they take no
            // part in the range.
            HttpErrorCode httpErrorCode = new HttpErrorCode(httpErrorReturnCode.getName(), httpErrorReturnCode.getLowerBound(), httpErrorReturnCode.getUpperBound(), httpErrorReturnCode.isDisable());
            httpErrCodeList.add(httpErrorCode);
            ++index;
            if (flag != 0) break;
        }
        if (httpErrCodeList.size() > 0) {
            LOG.info(ErrorCaptureService.stringTable[6] + httpErrCodeList);
        }
        // The array must be published before updateHttpErrorRulesActive runs, because that method
        // reads this field.
        this.httpErrorCodes = CollectionUtil.toArray(httpErrCodeList, new HttpErrorCode[httpErrCodeList.size()]);
        ErrorFactory.reset();
        // Order matters: the rules are published, ErrorFactory is reset, the range is set and the
        // active flag is recomputed last.
        this.httpErrorInterceptor.setErrorCodeRange(lowest, highest);
        this.updateHttpErrorRulesActive();
    }

    /**
     * Pushes each filter and limit to the component that owns it and logs the value. Ignored
     * exception names and message patterns go to the reporter, the root-cause frame limit to
     * ControllerEventNotifier, and the stack-trace line limit to the shared StackTraceFormatter.
     */
    private void applyErrorSettings(ErrorConfiguration conf) {
        String[] exceptionNames = conf.getIgnoreExceptions();
        String denyException = CollectionUtil.arrayToString(exceptionNames);
        LOG.info(ErrorCaptureService.stringTable[5] + denyException);
        StringMatch[] exceptionMessages = conf.getIgnoreExceptionMsgPatterns();
        String denyMessage = CollectionUtil.arrayToString(exceptionMessages);
        LOG.info(ErrorCaptureService.stringTable[4] + denyMessage);
        // Names and message patterns are handed over together in one call.
        this.errorReporter.setIgnoredExceptions(exceptionNames, exceptionMessages);
        int maxDepth = conf.getMaxFramesInRootCause();
        ControllerEventNotifier.setMaxFramesInRootCause(maxDepth);
        LOG.info(ErrorCaptureService.stringTable[3] + maxDepth);
        // maxDepth is reused here for the stack-trace line limit, which is a different setting
        // from the root-cause frame count above.
        maxDepth = conf.getStackTraceLineLimit();
        this.errorSettings.setMaxDepth(maxDepth);
        LOG.info(ErrorCaptureService.stringTable[1] + maxDepth);
        // Logger definitions are replaced on the registry built in the constructor.
        this.customLoggerRegistry.setLoggerDefinitions(conf.getCustomerLoggerDefinitions());
        String[] excludeLoggerNames = conf.getIgnoreLoggerNames();
        String denyLogger = CollectionUtil.arrayToString(excludeLoggerNames);
        LOG.info(ErrorCaptureService.stringTable[0] + denyLogger);
        // Logger names must be set before LoggingSettings switches interception on or off in the
        // next step.
        ErrorCaptureService.setIgnoredLoggerNames(excludeLoggerNames);
        LoggingSettings.applyLoggingSettings(conf);
        // Ignored logger message patterns are only updated while capture of error and fatal logger
        // messages is on; otherwise the reporter keeps whatever patterns it had.
        if (conf.isCaptureLoggerErrorAndFatalMessages()) {
            StringMatch[] excludeLoggerMsgs = conf.getIgnoreLoggerMsgPatterns();
            String rejectMessage = CollectionUtil.arrayToString(excludeLoggerMsgs);
            LOG.info(ErrorCaptureService.stringTable[2] + rejectMessage);
            this.errorReporter.setIgnoredLoggerMessages(conf.getIgnoreLoggerMsgPatterns());
        }
        // Set last, so isMarkErrorOnLog reflects this configuration only after the other settings
        // are in place.
        this.markErrorOnLog = conf.isMarkTransactionAsErrorOnErrorMessageLog();
    }

    public ErrorReporter getErrorReporter() {
        return this.errorReporter;
    }

    /**
     * Handles one property at a time. Every change is logged first; a name that matches none of
     * the branches reaches the warning at the end.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        int flag = AbstractErrorEntry.flag;
        LOG.info(ErrorCaptureService.stringTable[14] + propertyName + ErrorCaptureService.stringTable[11] + propertyValue + "");
        if (propertyName.equals(errorPropertyName)) {
            // The parse falls back to the current depth, so a bad value keeps the existing limit.
            this.errorSettings.setMaxDepth(StringUtils.getInt(propertyValue, this.errorSettings.getMaxDepth()));
            if (flag == 0) return;
        }
        if (propertyName.equals(httpErrorPropertyName)) {
            // Null or empty values are ignored, so clearing the property does not change the
            // default-enabled state.
            if (propertyValue == null) return;
            if (propertyValue.length() <= 0) return;
            // The current default-enabled state is passed as the fallback for the boolean parse.
            HttpErrorCode.setDefaultEnabled(StringUtils.getBoolean(propertyValue, HttpErrorCode.isDefaultEnabled()));
            if (flag == 0) return;
        }
        if (propertyName.equals(ErrorCaptureService.stringTable[8])) {
            // The current limit is passed as the fallback, so a bad value keeps the existing
            // limit.
            this.errorRecordLimit = StringUtils.getInt(propertyValue, this.errorRecordLimit);
            if (flag == 0) return;
        }
        if (propertyName.equals(ErrorCaptureService.stringTable[9])) {
            if (StringUtils.isEmpty(propertyValue)) return;
            // Empty values were rejected just above; 500 is the fallback given to the parse.
            int errRecHistorySize = StringUtils.getInt(propertyValue, 500);
            // Zero or negative sizes, for example "0", are logged as a warning and not applied.
            if (errRecHistorySize <= 0) {
                LOG.warn(ErrorCaptureService.stringTable[13]);
                return;
            }
            ErrorEventProcessor.setHistorySize(errRecHistorySize);
            if (flag == 0) return;
        }
        // Reached by a property name that none of the branches above handled.
        LOG.warn(ErrorCaptureService.stringTable[12] + propertyName + ErrorCaptureService.stringTable[15]);
    }

    public boolean isMarkErrorOnLog() {
        return this.markErrorOnLog;
    }

    public int getRecordLimit() {
        return this.errorRecordLimit;
    }

    public boolean isHttpErrorRulesActive() {
        return this.httpErrorRulesActive;
    }

    /**
     * Sets the flag to true as soon as one enabled rule is found. If no rule is enabled, or the
     * array is empty, the flag falls back to HttpErrorCode.isDefaultActive().
     */
    private void updateHttpErrorRulesActive() {
        int flag = AbstractErrorEntry.flag;
        boolean rulesActive = false;
        if (this.httpErrorCodes != null) {
            HttpErrorCode[] httpErrorCodeArray = this.httpErrorCodes;
            int length = httpErrorCodeArray.length;
            int index = 0;
            while (index < length) {
                HttpErrorCode codeRule = httpErrorCodeArray[index];
                // An enabled rule is enough, so the scan stops here.
                if (codeRule.isEnabled()) {
                    rulesActive = true;
                    if (flag == 0) break;
                }
                ++index;
                if (flag != 0) break;
            }
        }
        if (!rulesActive) {
            rulesActive = HttpErrorCode.isDefaultActive();
        }
        this.httpErrorRulesActive = rulesActive;
    }

    /**
     * Passes the index straight to the reporter's getMetricValue.
     */
    public long getRecentErrorTime(int index) {
        return this.errorReporter.getMetricValue(index);
    }

    /**
     * Passes the index straight to the reporter's getErrorHistogram.
     */
    public HttpContext getHttpErrorInfo(int index) {
        return this.errorReporter.getErrorHistogram(index);
    }

    // Single-character strings get an extra XOR before decoding
    private static char[] toXorChars(String text) {
        // toCharArray returns a new array, so changing it here does not alter the literal. For a
        // one-character input, that character is XORed with 0x38 here and then with key 7 in
        // xorDecode.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    // Reverses the five-key XOR mask applied to the string constants
    private static String xorDecode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char)(chars[index] ^ xorMask(index));
        }
        return new String(chars).intern();
    }

    /**
     * The key depends only on index % 5. For example, index 7 gives 7 % 5 = 2, which selects 104,
     * and index 9 falls to the default 56.
     */
    private static int xorMask(int index) {
        switch (index % 5) {
            case 0: {
                return 7;
            }
            case 1: {
                return 19;
            }
            case 2: {
                return 104;
            }
            case 3: {
                return 5;
            }
        }
        return 56;
    }

    static {
        // All sixteen entries are built before LOG, which means they are ready before any
        // constructor runs.
        stringTable = new String[16];
        errorPropertyName = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        httpErrorPropertyName = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[0] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[1] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[2] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[3] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[4] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[5] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[6] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[7] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[8] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[9] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[10] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[11] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[12] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[13] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[14] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        ErrorCaptureService.stringTable[15] = ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars(""));
        // LOG is created last, so none of the steps above can log.
        LOG = Logger.getLogger(ErrorCaptureService.xorDecode(ErrorCaptureService.toXorChars("")));
    }
}
