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
    private final PojoInterceptorRegistrar interceptorManager;
    public static final String matchFieldName;
    public static final String segmentsKey;
    private static final String[] strings;

    static
    {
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

    public CxfPathNamingConfigurator(InstrumentationContext paramInstrumentationContext, SnapshotContext paramSnapshotContext)
    {
        int n = SegmentConfig.flowCounter;

        this.interceptorManager = new PojoInterceptorRegistrar(logger, paramInstrumentationContext);
        InterceptorClassRegistryBoot.bindClass(CXFServiceInterceptor.class.getName(), CXFServiceInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(CxfNamingInterceptor.class.getName(), CxfNamingInterceptor.class);
        if (n != 0) AFastMethodInterceptor.flowFlag = !AFastMethodInterceptor.flowFlag;
    }

    public void registerInterceptors()
    {
        try
        {
            this.interceptorManager.begin();

            MethodMatcher localMethodMatcher = new MethodMatcher(cxfPathPattern, new StringMatch(StringMatchType.EQUALS, cxfPathValue));
            InterceptorBinding localInterceptorBinding = new InterceptorBinding(localMethodMatcher, CXFServiceInterceptor.class);
            this.interceptorManager.add(localInterceptorBinding);

            localMethodMatcher = new MethodMatcher(interceptorClassName, buildNamingRule());
            localInterceptorBinding = new InterceptorBinding(localMethodMatcher, CxfNamingInterceptor.class);
            this.interceptorManager.add(localInterceptorBinding);

            localMethodMatcher = new MethodMatcher(segmentsKey, buildNamingRule());
            localInterceptorBinding = new InterceptorBinding(localMethodMatcher, CxfNamingInterceptor.class);
            this.interceptorManager.add(localInterceptorBinding);

            this.interceptorManager.commit();
        }
        catch (BciEngineException2 localBciEngineException2) {
            localBciEngineException2.log(logger, getClass().getSimpleName() + strings[4]);
        }
    }

    private MethodDescriptor buildNamingRule()
    {
        MethodDescriptor localMethodDescriptor = new MethodDescriptor(matchFieldName, cxfNameValue);

        localMethodDescriptor.addParameter(cxfNameSuffix);
        localMethodDescriptor.addParameter(cxfNameValue);
        localMethodDescriptor.addParameter(cxfNameHeader);
        localMethodDescriptor.addParameter(cxfNameTag);

        return localMethodDescriptor;
    }

    @Listener(alias="first-n-segments-in-cxf-path-name", defaultValue="3", description="Number of path segments to use in BT naming for CXF")
    public void setSegmentCount(String paramString)
    {
        try
        {
            int i = Integer.parseInt(paramString);
            SegmentConfig.setSegmentCount(i);
            if (logger.isDebugEnabled())
                logger.debug(strings[3] + paramString);
        }
        catch (NumberFormatException localNumberFormatException)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + paramString + strings[0] + firstSegmentsProperty + strings[1]);
                SegmentConfig.setSegmentCount(3);
            }
        }
    }

    public void servicePropertyChanged(String paramString1, String paramString2, String paramString3)
    {
        int n = SegmentConfig.flowCounter;

        logger.debug(strings[6] + paramString2 + strings[5] + paramString3);
        if (paramString2.equals(firstSegmentsProperty))
            setSegmentCount(paramString3);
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
