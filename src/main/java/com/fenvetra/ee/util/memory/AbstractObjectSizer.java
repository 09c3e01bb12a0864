/*
 * Shared setup and entry point for object sizers. Setters store limits, exclusion flags, a visitor
 * and a filter. sizeOf records the target, its name and maxSize in instance fields and then hands
 * off to the subclass's computeSize. A null target, or any Throwable thrown by computeSize, yields
 * a size of 0. Because the target lives in shared fields, calls on one instance must not overlap.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;

import java.lang.instrument.Instrumentation;

/**
 * A class that provides common services and infrastructure for the sizing of objects
 * 
 *
 */
public abstract class AbstractObjectSizer implements MemoryUsageProbe {

	public static final int INITIAL_CAPACITY = 500000;
	public static final int MAX_CAPACITY = 500000;	
    public static final int DEFAULT_DEPTH = 5000;

    protected AgentLogger logger;
    protected Instrumentation instrumentation;

    protected boolean debugEnabled;

    /**
     * The array and collection limits start at MAX_CAPACITY and the string limit at DEFAULT_DEPTH.
     * The setters replace them and do no range check.
     */
    protected int arrayLimit = MAX_CAPACITY;
    protected int collectionLimit = MAX_CAPACITY;
    protected int stringLimit = DEFAULT_DEPTH;
    protected boolean excludeStatic;
    protected boolean excludeFinal;

    protected SizeVisitor visitor;
    protected ObjectFilter filter;

    protected Object target;
    protected String targetName;
    protected long maxSize;


    public AbstractObjectSizer(Instrumentation instrumentation, AgentLogger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    /**
     * A maxSize of -1 is passed on unchanged. obj must be non-null here, because getClass runs
     * before the null check in the three-argument overload.
     */
    public long sizeOf(Object obj) {
        return sizeOf(obj, ClassInfoUtil.getClassName(obj.getClass()), -1);
    }

    public void setExcludeStatic(boolean excludeStatic) {
        this.excludeStatic = excludeStatic;
    }

    public void setExcludeFinal(boolean excludeFinal) {
        this.excludeFinal = excludeFinal;
    }

    /**
     * This base class offers no accumulator, so every call throws.
     */
    public SizeAccumulator getSizeAccumulator() {
        throw new UnsupportedOperationException();
    }

    public void setVisitor(SizeVisitor visitor) {
        this.visitor = visitor;
    }

    public void setFilter(ObjectFilter filter) {
        this.filter = filter;
    }

    public void setArrayLimit(int arrayLimit) {
        this.arrayLimit = arrayLimit;
    }

    public void setCollectionLimit(int collectionLimit) {
        this.collectionLimit = collectionLimit;
    }

    public void setStringLimit(int stringLimit) {
        this.stringLimit = stringLimit;
    }

    public long sizeOf(Object target, String targetName, long maxSize) {
        this.target = target;
        this.targetName = targetName;
        this.maxSize = maxSize;

        // The debug flag is sampled once per call, so a logger level change takes effect only on
        // the next sizeOf.
        debugEnabled = logger.isDebugEnabled();

        // The fields are already overwritten at this point, so a null target still replaces the
        // previous target, name and maxSize.
        if (target == null) {
            return 0;
        }

        // Errors are caught as well as exceptions, and each is logged with the target's class
        // before the method falls through to 0.
        try {
            return computeSize();
        } catch (Throwable e) {
            logger.error(messages[1] + target.getClass() + messages[0], e);
        }

        return 0;
    }

    /**
     * Computes the size of the target
     *
     * @return the size in bytes
     */
    protected abstract long computeSize();

    /**
     * Both arrays refer to the same object. The static block XORs each character with a key chosen
     * by its index mod 5 and interns the result back into place; the character at index 6, for
     * instance, uses key 93.
     */
    private final static String[] messages;
    private static final String [] encodedMessages =
            {"","", };
    static {
        int length = encodedMessages.length;
        for( int i = 0; length > i; i++ ) {
            final char[] chars = encodedMessages[i].toCharArray();
            final int charCount = chars.length;
            for( int j = 0; charCount > j; j++ ) {
                final int key;
                switch( j % 5 ) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 69;
                }
                chars[j] ^= key;
            }
            encodedMessages[i] = new String( chars ).intern();
        }
        messages = encodedMessages;
    }
}
