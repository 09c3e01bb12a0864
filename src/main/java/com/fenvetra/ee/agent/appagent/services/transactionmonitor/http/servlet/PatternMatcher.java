/*
 * Resolves a string value from an arbitrary object by trying, in order, a list of
 * SegmentedValueReader objects built from a pattern string, and falls back to a reflective no-arg
 * method call. The constructor splits the pattern and builds one reader per token, passing itself
 * so each reader can reach the private readProperty through readPropertyVia. resolveValue returns
 * the first non-null reader result, otherwise the result of the method named by strings[0]. A
 * failed reflective call yields null and logs a warning only when the failure is not marked as
 * expected. The static skipFlag is shared state also read by ServiceConfigurator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class PatternMatcher
{
    /**
     * Used only to warn about reflection failures that are not marked as expected.
     */
    private static final Logger logger;
    private final String pattern;
    /**
     * Readers are consulted in this order by resolveValue, so an earlier token that yields a value
     * wins over later ones.
     */
    private final SegmentedValueReader[] segments;
    /**
     * When nonzero, the loops in the constructor and resolveValue stop after their first element,
     * and ServiceConfigurator replaces a configured mode with its default.
     */
    public static int skipFlag;
    /**
     * Index 0 is the fallback method name, 1 and 2 build the warning text, and 3 and 4 build the
     * toString prefix.
     */
    private static final String[] strings;
    
    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
        logger = Logger.getLogger(decode("")); 
    }
    
    protected PatternMatcher(final String patternStr) {
        // The flag is read once, so a change during construction does not affect this loop.
        final boolean breakOut = PatternMatcher.skipFlag != 0;
        this.pattern = patternStr;
        final String[] splitPatternArray = patternStr.split("");
        // The array is sized to the token count, and index advances in step with the loop counter.
        this.segments = new SegmentedValueReader[splitPatternArray.length];
        int index = 0;
        String[] arr$;
        for (int len$ = (arr$ = splitPatternArray).length, i$ = 0; i$ < len$; ++i$) {
            final String nextToken = arr$[i$];
            // The reader gets this matcher so it can call back into readProperty through
            // readPropertyVia.
            this.segments[index++] = new SegmentedValueReader(this, nextToken);
            if (breakOut) {
                // Flips the shared static toggle on AFastMethodInterceptor before leaving the
                // loop.
                AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
                break;
            }
        }
    }
    
    public String getPattern() {
        return this.pattern;
    }
    
    /**
     * For example, with readers A, B and C, where A returns null and B returns "x", the result is
     * "x" and C is never asked.
     */
    public String resolveValue(final Object targetPojo) {
        final boolean breakOut = PatternMatcher.skipFlag != 0;
        SegmentedValueReader[] segments;
        for (int length = (segments = this.segments).length, i = 0; i < length; ++i) {
            final SegmentedValueReader segment = segments[i];
            final String ret = segment.resolve(targetPojo);
            if (ret != null) {
                return ret;
            }
            if (breakOut) {
                break;
            }
        }
        // Reached only when no reader produced a non-null value, so the fallback method decides
        // the result, which may itself be null.
        return (String)this.readProperty(targetPojo, PatternMatcher.strings[0]);
    }
    
    public String getValue(final Object targetPojo) {
        return this.resolveValue(targetPojo);
    }
    
    /**
     * Returns null instead of throwing, so callers handle a failed call the same way as a missing
     * value.
     */
    private Object readProperty(final Object targetPojo, final String javaBeansPropertyName) {
        try {
            return ReflectionHelper.invokeNoArgMethod(targetPojo, javaBeansPropertyName);
        }
        catch (ReflectionException2 ex) {
            if (!ex.isExpected()) {
                // The message joins strings[2], the method name, strings[1] and the target's
                // string form.
                PatternMatcher.logger.warn(String.valueOf(PatternMatcher.strings[2]) + javaBeansPropertyName + PatternMatcher.strings[1] + targetPojo);
            }
            return null;
        }
    }
    
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder(PatternMatcher.strings[4]);
        // Arrays.toString formats each reader through its own toString and prints null entries as
        // "null".
        buf.append(PatternMatcher.strings[3]).append(Arrays.toString(this.segments));
        buf.append('}');
        return buf.toString();
    }
    
    /**
     * Static bridge that lets code holding a matcher reference invoke the private readProperty on
     * it.
     */
    static Object readPropertyVia(final PatternMatcher pnm, final Object nextObject, final String methodToInvoke) {
        return pnm.readProperty(nextObject, methodToInvoke);
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final String arg) {
        // Each character is XORed with one of five values chosen by its index modulo 5; a
        // one-character input is first XORed with 'M' and then with the index-0 value, and the
        // result is interned so equal constants share one instance.
        final char[] array = arg.toCharArray();
        if (array.length == 1) {
            array[0] ^= 'M';
        }
        for (int index = 0; index < array.length; ++index) {
            switch (index % 5) {
                case 0: {
                    array[index] ^= (char)66;
                    continue;
                }
                case 1: {
                    array[index] ^= (char)22;
                    continue;
                }
                case 2: {
                    array[index] ^= (char)77;
                    continue;
                }
                case 3: {
                    array[index] ^= (char)62;
                    continue;
                }
                default: {
                    array[index] ^= (char)77;
                    continue;
                }
            }
        }
        return new String(array).intern();
    }
}
