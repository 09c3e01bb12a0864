/*
 * Logs intercepted method calls for one configured debug entry: it decides whether a call fits a
 * POJO method definition, and it writes a block of log lines when asked. matches hands the call's
 * target, name, signature, arguments, error and return value to MethodDataExtractor. log goes
 * through the synchronized logInvocation, which writes a header with the logger's name, an
 * optional stack trace, one line per configured gatherer and a footer. Name and verbosity are
 * private and are set through static helpers that take the instance. The definition and gatherer
 * list have package access and can be filled directly. The text fragments are decoded once when
 * the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MethodInvocationLogger implements InterceptorHandler
{
    /**
     * Match criteria passed unchanged to MethodDataExtractor.matchesDefinition on every matches
     * call; it starts as an empty POJOMethodDefinition created per instance.
     */
    POJOMethodDefinition definition;
    /**
     * Each entry yields one name/value log line per logged call, in list order; with an empty list
     * a logged call produces only the header, the optional stack trace and the footer.
     */
    List<MethodInvocationDataGathererConfig> gatherers;
    private String name;
    /**
     * When true, every logged call also records the stack trace of the thread making the call.
     */
    private boolean verbose;
    /**
     * Enclosing DebugInterceptor, whose static LOG receives every line this logger writes.
     */
    final DebugInterceptor owner;
    /**
     * Nine fragments filled by the static initializer; indices 0 to 4 build toString output, and 5
     * to 8 frame and separate the lines written per logged call.
     */
    private static final String[] labels;
    
    /**
     * Outside code can reach this only through the ConstructorAccess overload; each instance gets
     * its own definition and list, so two loggers never share criteria or gatherers.
     */
    private MethodInvocationLogger(final DebugInterceptor owner) {
        this.owner = owner;
        this.definition = new POJOMethodDefinition();
        this.gatherers = new ArrayList<MethodInvocationDataGathererConfig>(1);
    }
    
    /**
     * Only decides, never logs: the answer rests entirely on the definition compared with the
     * call's target, method name, signature, arguments, thrown error and return value.
     */
    public boolean matches(final Object target, final String methodName, final String methodSignature, final Object[] parameters, final Throwable error, final Object output) {
        return MethodDataExtractor.matchesDefinition(this.definition, target, methodName, methodSignature, parameters, error, output);
    }
    
    /**
     * Synchronized on this instance, so two threads logging through the same logger cannot
     * interleave their header, stack, value and footer lines.
     */
    public synchronized void logInvocation(final Object target, final String methodName, final String methodSignature, final Object[] parameters, final Throwable error, final Object output) {
        final int flag = ComponentIdentity.counter;
        // The header wraps the logger's name between labels 5 and 8; the name is null until
        // setName has run.
        DebugInterceptor.LOG.info(MethodInvocationLogger.labels[5] + this.name + MethodInvocationLogger.labels[8]);
        if (this.verbose) {
            // The stack is captured from the current thread, which is the thread running the
            // intercepted method, not the one that set up the logger.
            DebugInterceptor.LOG.info("\t" + StackTraceCapture.capture(Thread.currentThread()));
        }
        final Iterator<MethodInvocationDataGathererConfig> iterator = this.gatherers.iterator();
        while (iterator.hasNext()) {
            final MethodInvocationDataGathererConfig config = iterator.next();
            // Each value comes from the call data and that gatherer's config; the thrown error is
            // not part of the extraction.
            final String value = MethodDataExtractor.extractString(target, methodName, methodSignature, parameters, output, config);
            // Each line is the gatherer's configured name, the separator label 7, then the
            // extracted text.
            DebugInterceptor.LOG.info(config.getName() + MethodInvocationLogger.labels[7] + value);
            if (flag != 0) {
                break;
            }
        }
        // The closing label 6 is written even when no gatherers are configured, so every header
        // has a matching footer.
        DebugInterceptor.LOG.info(MethodInvocationLogger.labels[6]);
    }
    
    /**
     * Handler entry point; all work and locking happen in logInvocation.
     */
    public void log(final Object target, final String methodName, final String methodSignature, final Object[] parameters, final Throwable error, final Object output) {
        logInvocation(target, methodName, methodSignature, parameters, error, output);
    }

    public String getName() {
        return this.name;
    }
    
    /**
     * Produces a fixed-order summary: definition, gatherer list, quoted name, then the verbose
     * flag, closed with a brace.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(MethodInvocationLogger.labels[2]);
        sb.append(MethodInvocationLogger.labels[3]).append(this.definition);
        sb.append(MethodInvocationLogger.labels[4]).append(this.gatherers);
        sb.append(MethodInvocationLogger.labels[0]).append(this.name).append('\'');
        sb.append(MethodInvocationLogger.labels[1]).append(this.verbose);
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * The extra parameter only selects this constructor; its value is ignored and setup matches
     * the private constructor.
     */
    MethodInvocationLogger(final DebugInterceptor owner, final ConstructorAccess access) {
        this(owner);
    }
    
    /**
     * Static so that the owner can set the private name; it returns the value it stored, which
     * allows the call to be used inside an expression.
     */
    static String setName(final MethodInvocationLogger logger, final String name) {
        logger.name = name;
        return name;
    }
    
    /**
     * Same pattern as setName for the private verbose flag, echoing back the stored value.
     */
    static boolean setVerbose(final MethodInvocationLogger logger, final boolean verbose) {
        logger.verbose = verbose;
        return verbose;
    }

    /**
     * Alias of setVerbose with identical effect and return value.
     */
    static boolean setFlag(final MethodInvocationLogger logger, final boolean verbose) {
        return setVerbose(logger, verbose);
    }
    
    // Decodes the label constants, each XOR-ed with a repeating five-value key.
    static {
        // Nine slots, one per label index used by toString and logInvocation.
        final String[] array = new String[9];
        final char[] labelChars0 = "".toCharArray();
        // Each character is changed in place inside a fresh array, because toCharArray returns a
        // copy of the literal's characters.
        for (int index = 0, length = labelChars0.length; length > index; ++index) {
            final char[] buffer = labelChars0;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            // The position modulo five picks the key: for example, index 7 gives 7 % 5 = 2 and
            // therefore key 76, and index 10 wraps back to key 16.
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        // Interning makes equal decoded labels share one String instance.
        array[0] = new String(labelChars0).intern();
        // The next eight blocks repeat the same decoding with the same key cycle, each writing its
        // result to the next array slot.
        final char[] labelChars1 = "".toCharArray();
        for (int index = 0, length = labelChars1.length; length > index; ++index) {
            final char[] buffer = labelChars1;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[1] = new String(labelChars1).intern();
        final char[] labelChars2 = "".toCharArray();
        for (int index = 0, length = labelChars2.length; length > index; ++index) {
            final char[] buffer = labelChars2;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[2] = new String(labelChars2).intern();
        final char[] labelChars3 = "".toCharArray();
        for (int index = 0, length = labelChars3.length; length > index; ++index) {
            final char[] buffer = labelChars3;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[3] = new String(labelChars3).intern();
        final char[] labelChars4 = "".toCharArray();
        for (int index = 0, length = labelChars4.length; length > index; ++index) {
            final char[] buffer = labelChars4;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[4] = new String(labelChars4).intern();
        final char[] labelChars5 = "".toCharArray();
        for (int index = 0, length = labelChars5.length; length > index; ++index) {
            final char[] buffer = labelChars5;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[5] = new String(labelChars5).intern();
        final char[] labelChars6 = "".toCharArray();
        for (int index = 0, length = labelChars6.length; length > index; ++index) {
            final char[] buffer = labelChars6;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[6] = new String(labelChars6).intern();
        final char[] labelChars7 = "".toCharArray();
        for (int index = 0, length = labelChars7.length; length > index; ++index) {
            final char[] buffer = labelChars7;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[7] = new String(labelChars7).intern();
        final char[] labelChars8 = "".toCharArray();
        for (int index = 0, length = labelChars8.length; length > index; ++index) {
            final char[] buffer = labelChars8;
            final int position = index;
            final char original = buffer[position];
            int key = 0;
            switch (index % 5) {
                case 0: {
                    key = 16;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 76;
                    break;
                }
                case 3: {
                    key = 4;
                    break;
                }
                default: {
                    key = 79;
                    break;
                }
            }
            buffer[position] = (char)(original ^ key);
        }
        array[8] = new String(labelChars8).intern();
        // The field is assigned only after all nine slots are filled, so the static final array
        // never appears partly filled.
        labels = array;
    }
}
