/*
 * Registers CXF-related interceptor bindings with the bytecode engine and reacts to changes in
 * service properties. The constructor creates a PojoInterceptorRegistrar and binds two interceptor
 * classes by name, so registerInterceptors must run after construction. registerInterceptors adds
 * three bindings in one begin/add/commit sequence: one for CXFServiceInterceptor, matched on an
 * exact method name, and two for CxfNamingInterceptor that share a naming descriptor.
 * servicePropertyChanged passes the segment-count property to setSegmentCount, which parses it and
 * stores it in SegmentConfig.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.Listener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CxfPathNamingConfigurator
        implements ServicePropertyListener
{
    public static final String interceptorClassName;
    public static final String cxfPathPattern;
    public static final String cxfPathValue;
    public static final String cxfNameSuffix;
    public static final String cxfNameValue;
    public static final String cxfNameHeader;
    public static final String cxfNameTag;
    private static final String firstSegmentsProperty;
    static final int DEFAULT_SEGMENT_COUNT = 3;
    private static final Logger logger;
    /**
     * Holds the bindings between begin and commit in registerInterceptors.
     */
    private final PojoInterceptorRegistrar interceptorManager;
    public static final String matchFieldName;
    public static final String segmentsKey;
    private static final String[] strings;

    static
    {
        // Seven log-message fragments, used by registerInterceptors, setSegmentCount and
        // servicePropertyChanged.
        String[] arrayOfString = new String[7];
        interceptorClassName = decode(toChars(""));
        cxfNameValue = decode(toChars(""));
        cxfNameHeader = decode(toChars(""));
        matchFieldName = decode(toChars(""));
        segmentsKey = decode(toChars(""));
        cxfPathValue = decode(toChars(""));
        cxfNameTag = decode(toChars(""));
        firstSegmentsProperty = decode(toChars(""));
        cxfPathPattern = decode(toChars(""));
        cxfNameSuffix = decode(toChars(""));
        arrayOfString[0] = decode(toChars(""));
        arrayOfString[1] = decode(toChars(""));
        arrayOfString[2] = decode(toChars(""));
        arrayOfString[3] = decode(toChars(""));
        arrayOfString[4] = decode(toChars(""));
        arrayOfString[5] = decode(toChars(""));
        arrayOfString[6] = decode(toChars(""));
        strings = arrayOfString;
        logger = Logger.getLogger(decode(toChars("")));
    }

    public CxfPathNamingConfigurator(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext)
    {
        int n = SegmentConfig.flowCounter;

        this.interceptorManager = new PojoInterceptorRegistrar(logger, instrumentationContext);
        // Registers each interceptor class under its own fully qualified name so the boot registry
        // can resolve that name to the class.
        InterceptorClassRegistryBoot.bindClass(CXFServiceInterceptor.class.getName(), CXFServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CxfNamingInterceptor.class.getName(), CxfNamingInterceptor.class);
        if (n != 0) AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
    }

    public void registerInterceptors()
    {
        try
        {
            // Bindings added after begin take effect together at commit; if any add throws
            // BciEngineException2, commit is skipped and the exception is logged, not rethrown.
            this.interceptorManager.begin();

            // Matches on cxfPathPattern with an EQUALS match on cxfPathValue.
            MethodMatcher methodMatcher = new MethodMatcher(cxfPathPattern, new StringMatch(StringMatchType.EQUALS, cxfPathValue));
            InterceptorBinding binding = new InterceptorBinding(methodMatcher, CXFServiceInterceptor.class);
            this.interceptorManager.add(binding);

            // Both naming bindings take a fresh descriptor from buildNamingRule and differ only in
            // their first argument.
            methodMatcher = new MethodMatcher(interceptorClassName, buildNamingRule());
            binding = new InterceptorBinding(methodMatcher, CxfNamingInterceptor.class);
            this.interceptorManager.add(binding);

            methodMatcher = new MethodMatcher(segmentsKey, buildNamingRule());
            binding = new InterceptorBinding(methodMatcher, CxfNamingInterceptor.class);
            this.interceptorManager.add(binding);

            this.interceptorManager.commit();
        }
        catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + strings[4]);
        }
    }

    /**
     * Builds a new descriptor on each call, so the two bindings never share one instance; the four
     * parameter types are added in this order.
     */
    private MethodDescriptor buildNamingRule()
    {
        MethodDescriptor namingMethod = new MethodDescriptor(matchFieldName, cxfNameValue);

        namingMethod.addParameter(cxfNameSuffix);
        namingMethod.addParameter(cxfNameValue);
        namingMethod.addParameter(cxfNameHeader);
        namingMethod.addParameter(cxfNameTag);

        return namingMethod;
    }

    @Listener(alias="first-n-segments-in-cxf-path-name", defaultValue="3", description="Number of path segments to use in BT naming for CXF")
    public void setSegmentCount(String value)
    {
        try
        {
            // A null or non-numeric value such as "abc" throws NumberFormatException; a negative
            // number like "-1" parses and is stored as it is.
            int segmentCount = Integer.parseInt(value);
            SegmentConfig.setSegmentCount(segmentCount);
            if (logger.isDebugEnabled())
                logger.debug(strings[3] + value);
        }
        catch (NumberFormatException e)
        {
            if (logger.isDebugEnabled())
            {
                // Message built from constants, the rejected value and the property key.
                logger.debug(strings[2] + value + strings[0] + firstSegmentsProperty + strings[1]);
                SegmentConfig.setSegmentCount(DEFAULT_SEGMENT_COUNT);
            }
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
    {
        int n = SegmentConfig.flowCounter;

        // Every change is logged, but only the segment-count property is acted on; other property
        // names are ignored.
        logger.debug(strings[6] + propertyName + strings[5] + propertyValue);
        if (propertyName.equals(firstSegmentsProperty))
            setSegmentCount(propertyValue);
        if (AFastMethodInterceptor.flowFlag) {
            n++; SegmentConfig.flowCounter = n;
        }
    }

    // Prepares a masked constant; single-character values get an extra XOR.
    private static char[] toChars(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] ^= 0x2f;
        }
        return arrayOfChar;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] arrayOfChar)
    {
        for (int i = 0; i < arrayOfChar.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 47;
                    break;
            }
            arrayOfChar[i] = (char) (arrayOfChar[i] ^ key);
        }
        return new String(arrayOfChar).intern();
    }
}
