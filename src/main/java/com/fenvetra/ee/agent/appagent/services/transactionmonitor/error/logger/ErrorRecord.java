/*
 * Captures a Throwable as a ThrowableSnapshot together with a header, a context string and an
 * ErrorKey, and derives several text forms from the snapshot's cause chain. Each form is built by
 * a recursive walk over getCause and cached in its own volatile field on first request; the public
 * getters always pass root, which the caches rely on. formatReport asks the snapshot gate whether
 * the full stack trace may be included. The default ErrorKey is a CauseCollector listing the class
 * names of the live Throwable's cause chain, so errors with the same chain of types get equal
 * keys.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotGate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.ThrowableSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorKey;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectEquality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ErrorRecord {
    private static final Logger logger;
    private static final String separator;
    private static final String emptyText = "";
    private static final String debugNotice;
    private static final int MAX_LENGTH = 8000;
    private final ThrowableSnapshot root;
    private final String header;
    private final ErrorKey stackInfo;
    private final String context;
    /**
     * Lazily filled caches, one per text form; volatile so a value written by one thread is seen
     * by others, and two threads racing on a first call may each build the text, with the last
     * write kept.
     */
    private volatile String cachedTrace;
    private volatile String cachedTraceWithHeader;
    private volatile String cachedCauses;
    private volatile String cachedHeaderText;
    private volatile String cachedMessages;
    private volatile String cachedDetails;
    private volatile String cachedStackLines;
    private volatile ErrorLogRecord reporter;
    private static final String[] strings;

    /**
     * Derives the ErrorKey from the live Throwable, root first, before the other constructor
     * builds the snapshot.
     */
    public ErrorRecord(Throwable error, String header, String context) {
        this(error, header, ErrorRecord.collectCauses(error), context);
    }

    public ErrorRecord(Throwable error, String header, ErrorKey stackInfo, String context) {
        this.root = new ThrowableSnapshot(error);
        this.header = header;
        this.stackInfo = stackInfo;
        this.context = context;
    }

    /**
     * The cache ignores its argument: once filled it is returned for any e, which holds only
     * because getTrace always passes root. The text is the root described by describeMessage
     * followed by each cause after separator.
     */
    private String getTraceText(ThrowableSnapshot e) {
        if (this.cachedTrace != null) {
            return this.cachedTrace;
        }
        StringBuilder str = new StringBuilder(ThrowableText.describeMessage(e));
        this.cachedTrace = this.appendTrace(e.getCause(), str).toString();
        return this.cachedTrace;
    }

    private StringBuilder appendTrace(ThrowableSnapshot e, StringBuilder str) {
        if (e != null) {
            str.append(separator).append(ThrowableText.describeMessage(e));
            this.appendTrace(e.getCause(), str);
        }
        return str;
    }

    /**
     * Type description of the root, then each cause's type behind strings[3], then, when header is
     * not null, separator, strings[0] and the header.
     */
    private String getTraceWithHeader(ThrowableSnapshot e, String header) {
        if (this.cachedTraceWithHeader != null) {
            return this.cachedTraceWithHeader;
        }
        StringBuilder str = new StringBuilder(ThrowableText.describeType(e));
        str = this.appendCauseText(e.getCause(), str);
        if (header != null) {
            str.append(separator).append(strings[0]).append(header);
        }
        this.cachedTraceWithHeader = str.toString();
        return this.cachedTraceWithHeader;
    }

    private String getCauseText(ThrowableSnapshot e) {
        if (this.cachedCauses != null) {
            return this.cachedCauses;
        }
        StringBuilder str = new StringBuilder(ThrowableText.describeType(e));
        this.cachedCauses = this.appendCauseText(e.getCause(), str).toString();
        return this.cachedCauses;
    }

    private StringBuilder appendCauseText(ThrowableSnapshot e, StringBuilder str) {
        if (e != null) {
            str.append(strings[3]).append(ThrowableText.describeType(e));
            this.appendCauseText(e.getCause(), str);
        }
        return str;
    }

    /**
     * Joins the type description of every throwable in the chain, root first, and cuts the result
     * with StringUtils.trimTo when it is longer than 760 chars, before caching.
     */
    private String getMessageText(ThrowableSnapshot e) {
        if (this.cachedMessages != null) {
            return this.cachedMessages;
        }
        StringBuilder str = new StringBuilder();
        this.appendMessages(e, str);
        if (str.length() > 760) {
            StringUtils.trimTo(str, 760);
        }
        this.cachedMessages = str.toString();
        return this.cachedMessages;
    }

    /**
     * Static and run on the live Throwable, not the snapshot; a null error gives an empty
     * collector, and each cause adds its class name after its parent's.
     */
    private static ErrorKey collectCauses(Throwable e) {
        CauseCollector info = new CauseCollector();
        ErrorRecord.appendCauses(e, info);
        return info;
    }

    private static ErrorKey appendCauses(Throwable e, CauseCollector info) {
        if (e != null) {
            info.add(e);
            ErrorRecord.appendCauses(e.getCause(), info);
        }
        return info;
    }

    private StringBuilder appendMessages(ThrowableSnapshot e, StringBuilder str) {
        if (e != null) {
            str.append(ThrowableText.describeType(e)).append("");
            this.appendMessages(e.getCause(), str);
        }
        return str;
    }

    /**
     * When allowsDetail refuses this transactionWeight, appendThrowable is told to omit the trace
     * (its last argument becomes true) and debugNotice is added on its own line. The text goes
     * through StringUtils.prefixOrAll with MAX_LENGTH before returning, and unlike the other forms
     * it is built fresh on every call.
     */
    public String formatReport(long transactionWeight) {
        boolean shouldIncludeTrace = true;
        SnapshotGate gate = this.getConfig();
        if (!gate.allowsDetail(transactionWeight)) {
            shouldIncludeTrace = false;
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1]);
            }
        }
        StringBuilder str = new StringBuilder(1024);
        StackTraceFormatter.getInstance().appendThrowable(str, this.root, this.root.getStackTrace(), !shouldIncludeTrace);
        if (!shouldIncludeTrace) {
            str.append('\n').append(debugNotice);
        }
        StringUtils.prefixOrAll(str, MAX_LENGTH);
        return str.toString();
    }

    /**
     * Protected so a subclass can supply a different gate; by default it comes from ErrorSettings.
     */
    protected SnapshotGate getConfig() {
        return ErrorSettings.getSnapshotGate();
    }

    private String getDetailText(ThrowableSnapshot e) {
        if (this.cachedDetails != null) {
            return this.cachedDetails;
        }
        StringBuilder str = new StringBuilder(1024);
        this.appendDetails(e, str);
        this.cachedDetails = str.toString();
        return this.cachedDetails;
    }

    /**
     * Starts with the root's message, which StringBuilder writes as "null" when absent, then each
     * cause as strings[4] followed by its toString.
     */
    private StringBuilder appendDetails(ThrowableSnapshot e, StringBuilder str) {
        if (e != null) {
            str.append(e.getMessage());
            this.appendStackLines(e.getCause(), str);
        }
        return str;
    }

    private StringBuilder appendStackLines(ThrowableSnapshot e, StringBuilder str) {
        if (e != null) {
            str.append(strings[4]);
            str.append(e.toString());
            this.appendStackLines(e.getCause(), str);
        }
        return str;
    }

    private String getStackLines(ThrowableSnapshot e) {
        if (this.cachedStackLines != null) {
            return this.cachedStackLines;
        }
        StringBuilder str = new StringBuilder(128);
        str = this.buildHeaderChain(e, str);
        this.cachedStackLines = str.toString();
        return this.cachedStackLines;
    }

    /**
     * Recurses before appending, so the order is reversed: for A caused by B caused by C the text
     * reads C, B, A, unlike the root-first order of the other forms.
     */
    private StringBuilder buildHeaderChain(ThrowableSnapshot th, StringBuilder str) {
        if (th != null) {
            this.buildHeaderChain(th.getCause(), str);
            str.append(ThrowableText.describeMessage(th)).append("");
        }
        return str;
    }

    public String getStackTrace() {
        return this.getStackLines(this.root);
    }

    /**
     * Header plus separator when StringUtils.isNotEmpty accepts the header, then describeMessage
     * of the root, then strings[2] and the root's message when it is not null.
     */
    private String buildHeaderText(ThrowableSnapshot e) {
        if (this.cachedHeaderText != null) {
            return this.cachedHeaderText;
        }
        StringBuilder str = new StringBuilder();
        if (StringUtils.isNotEmpty(this.header)) {
            str.append(this.header).append(separator);
        }
        str.append(ThrowableText.describeMessage(e));
        String msg = e.getMessage();
        if (msg != null) {
            str.append(strings[2]).append(msg);
        }
        this.cachedHeaderText = str.toString();
        return this.cachedHeaderText;
    }

    public String getContext() {
        return this.context;
    }

    public String getTrace() {
        return this.getTraceText(this.root);
    }

    public String getHeader() {
        return this.header;
    }

    public String getHeaderTrace() {
        return this.getTraceWithHeader(this.root, this.header);
    }

    public String getCauses() {
        return this.getCauseText(this.root);
    }

    public String getMessages() {
        return this.getMessageText(this.root);
    }

    public ErrorKey getStackInfo() {
        return this.stackInfo;
    }

    public String getDetails() {
        return this.getDetailText(this.root);
    }

    public ThrowableSnapshot getRoot() {
        return this.root;
    }

    public String getHeaderText() {
        return this.buildHeaderText(this.root);
    }

    public void setReporter(ErrorLogRecord reporter) {
        this.reporter = reporter;
    }

    /**
     * Only a one-character input has its single char XORed with 44 here; longer inputs are handed
     * to unscramble as plain char arrays.
     */
    private static char[] scrambleChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            int n = 0;
            chars[n] = (char)(chars[n] ^ 44);
        }
        return chars;
    }

    // Decodes a string constant by XOR with a rotating five-value key.
    private static String unscramble(char[] charArray) {
        // Changes the passed array in place and interns the result; for example position 6 uses 6
        // % 5 = 1, key 86.
        char[] cArray = charArray;
        int n2 = cArray.length;
        for (int n3 = 0; n2 > n3; ++n3) {
            char c = cArray[n3];
            int n;
            switch (n3 % 5) {
                case 0:
                    n = 67;
                    break;
                case 1:
                    n = 86;
                    break;
                case 2:
                    n = 110;
                    break;
                case 3:
                    n = 19;
                    break;
                default:
                    n = 44;
                    break;
            }
            cArray[n3] = (char)(c ^ n);
        }
        return new String(cArray).intern();
    }

    static {
        // Builds every constant once at class load through scrambleChars and then unscramble;
        // logger is assigned last, and the five strings entries are used by index in the text
        // builders above.
        String[] arrstring = new String[5];
        debugNotice = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        separator = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        arrstring[0] = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        arrstring[1] = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        arrstring[2] = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        arrstring[3] = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        arrstring[4] = ErrorRecord.unscramble(ErrorRecord.scrambleChars(""));
        strings = arrstring;
        logger = Logger.getLogger(ErrorRecord.unscramble(ErrorRecord.scrambleChars("")));
    }

    /**
     * ErrorKey built from the ordered class names of a cause chain; two keys are equal when the
     * same types appear in the same order, whatever their messages.
     */
    static class CauseCollector implements ErrorKey
    {
        private final List<String> causeNames;
        /**
         * -1 marks an unset hash; add clears it so the next hashCode covers the grown list, and a
         * real hash of -1 is simply recomputed on each call.
         */
        private int cachedHash = -1;

        CauseCollector()
        {
            this.causeNames = new ArrayList<String>(5);
        }

        void add(Throwable cause)
        {
            this.causeNames.add(cause.getClass().getName());
            this.cachedHash = -1;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;
            CauseCollector record = (CauseCollector) o;
            if (!ObjectEquality.areEqual(this.causeNames, record.causeNames)) return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            if (this.cachedHash == -1)
            {
                this.cachedHash = CollectionUtil.hashCodeOf((Collection) this.causeNames);
            }
            return this.cachedHash;
        }

        @Override
        public String toString()
        {
            // Uses this nested class's own two-entry strings array, which hides
            // ErrorRecord.strings here: strings[1], strings[0], the name list, then ']'.
            StringBuilder buf = new StringBuilder();
            buf.append(strings[1]);
            buf.append(strings[0]).append(CollectionUtil.toString((Collection) this.causeNames));
            buf.append(']');
            return buf.toString();
        }

        private static final String[] strings = new String[] { decrypt(""), decrypt("") };

        // Decodes an obfuscated string constant by XOR with a repeating five-value key.
        private static String decrypt(String s)
        {
            // Same position-modulo-5 XOR scheme as the outer decoders but with its own keys,
            // taking the String directly with no single-character step.
            char[] chars = s.toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 25;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }
}
