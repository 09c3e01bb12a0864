/*
 * Describes one rule for writing a value into an intercepted object: the TransformRule that says
 * where to bind, which argument indexes to use, the class and method to invoke, and the header to
 * write, whose writer is picked from accessors by headerType. Rules are built from a controller
 * parser rule or from an XML element. createDefinition registers the rule in a shared array and
 * passes its index to EumRuleDefinition, so interceptors can fetch the rule again with getRule.
 * applyValue and applyFormatted take a value from the transaction monitor's EumValueProvider and
 * hand it to the chosen writer with headerName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class EumMethodRule {
    private static final Logger logger;
    private static final String ruleTag;
    private static final String interceptorTag;
    private static final String classNameTag;
    private static final String methodNameTag;
    private static final String paramIndexTag;
    private static final String writeMethodTag;
    private static final String writeParamsTag;
    /**
     * Index into accessors from 0 to 3, set by setHeader; it stays at its previous value, 0 on a
     * fresh rule, when the type string matches none of the known types.
     */
    private int headerType;
    private String headerName;
    private int[] paramIndexes;
    private String invokeMethodName;
    private String invokeClassName;
    private TransformRule context;
    private Class<? extends InterceptorDelegate> resultClass;
    private String writeMethodName;
    /**
     * Positions must match the codes setHeader assigns: 0 StringArgInvoker, 1 BytesValueWriter, 2
     * ByteArrayArgInvoker, 3 BytesArgInvoker.
     */
    static final ReflectiveInvoker2[] accessors;
    /**
     * The array is never changed in place; register swaps in a longer copy, so getRule always
     * reads a complete array through the volatile field without locking.
     */
    static volatile EumMethodRule[] registeredRules;
    public static final Class<? extends byte[]> byteArrayClass;
    public static final Class[] stringParamTypes;
    public static final Class[] bytesStringParamTypes;
    public static final Class[] stringBytesParamTypes;
    public static final Class[] bytesParamTypes;
    public static boolean toggled;
    private static final String[] messages;

    /**
     * Appends the header type code, the quoted header name, the joined parameter indexes, and the
     * quoted method and class names, each after its label.
     */
    public void appendDescription(StringBuilder builder) {
        builder.append(messages[9])
                .append(headerType)
                .append(messages[8])
                .append(headerName)
                .append('\'')
                .append(messages[6])
                .append(StringUtils.join(paramIndexes))
                .append(messages[7])
                .append(invokeMethodName)
                .append('\'')
                .append(messages[5])
                .append(invokeClassName)
                .append('\'')
                .append("");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendDescription(sb);
        // The binding rule follows the description directly, and a null context appends "null".
        sb.append(context);
        return sb.toString();
    }

    public int[] getParamIndexes() {
        return paramIndexes;
    }

    public String getInvokeMethodName() {
        return invokeMethodName;
    }

    public String getInvokeClassName() {
        return invokeClassName;
    }

    /**
     * The parser rule's header prefix becomes writeMethodName, while its write method name and
     * write params become the header name and type. Dots in the invoke class name become slashes,
     * so com.x.Y is stored as com/x/Y.
     */
    public static EumMethodRule fromParserRule(EUMParserRule parserRule) {
        EumMethodRule rule = new EumMethodRule();

        POJOMethodDefinition definition = parserRule.getMethodDefinition();
        // Arrays.asList throws NullPointerException if the definition has no parameter-type array.
        TransformRule bindingRule = InterceptorFactory.createRule(definition.getMatchType(),
                definition.getClassName(), definition.getMethodName(),
                Arrays.asList(definition.getMethodParameterTypes()),
                false, null, logger);
        rule.setContext(bindingRule);

        rule.setWriteMethodName(parserRule.getHeaderPrefix());

        rule.setInvokeTarget(parserRule.getInvokeClassName().replace('.','/'), parserRule.getInvokeMethodName(), parserRule.getParamIndexes());

        rule.setHeader(parserRule.getWriteMethodName(), parserRule.getWriteMethodParams());

        return rule;
    }

    public static EumMethodRule fromXml(Element xml, TransformRule context) {
        // toggled is read once at entry, so a change during parsing does not affect whether the
        // flag is flipped below.
        boolean toggle = toggled;
        EumMethodRule rule = new EumMethodRule();
        rule.setContext(context);

        Element ruleXml = XmlUtils.getChildElement((Node) xml, ruleTag);
        // A param index that parses to -1 leaves paramIndexes unset, because setInvokeTarget
        // treats -1 as no index.
        rule.setInvokeTarget(
                XmlUtils.getChildElement((Node) ruleXml, classNameTag).getTextContent(),
                XmlUtils.getChildElement((Node) ruleXml, methodNameTag).getTextContent(),
                StringUtils.getInt(XmlUtils.getChildElement((Node) ruleXml, paramIndexTag).getTextContent(), -1));

        Element interceptor = XmlUtils.getChildElement((Node) xml, interceptorTag);
        rule.setHeader(
                XmlUtils.getChildElement((Node) interceptor, writeMethodTag).getTextContent(),
                XmlUtils.getChildElement((Node) interceptor, writeParamsTag).getTextContent());

        if (logger.isDebugEnabled()) logger.debug(messages[10] + rule);
        // Flips AFastMethodInterceptor.toggleFlag once for each rule parsed while toggled was set.
        if (toggle) AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
        return rule;
    }

    public void setContext(TransformRule context) {
        this.context = context;
    }

    /**
     * If either argument is null, both fall back to the default name and type. All spaces are
     * removed before comparing, so "x y" is tested as "xy". With toggled off, the first matching
     * type sets the code and the name and returns. With toggled on, the checks continue and the
     * name is set at the end. A type matching nothing keeps the old code but still sets the name.
     */
    public void setHeader(String headerName, String headerType) {
        boolean oldToggle = toggled;
        if (headerName == null || headerType == null) {
            headerName = messages[2];
            headerType = messages[4];
        }

        headerType = headerType.trim().replace(" ", "");
        if (headerType.equals(messages[1])) {
            this.headerType = 3;
            if (!oldToggle) {
                this.headerName = headerName.trim().replace(" ", "");
                return;
            }
        }

        if (headerType.equals(messages[0])) {
            this.headerType = 2;
            if (!oldToggle) {
                this.headerName = headerName.trim().replace(" ", "");
                return;
            }
        }

        if (headerType.equals(messages[3])) {
            this.headerType = 1;
            if (!oldToggle) {
                this.headerName = headerName.trim().replace(" ", "");
                return;
            }
        }
        if (headerType.equals(messages[4])) {
            this.headerType = 0;
        }
        this.headerName = headerName.trim().replace(" ", "");
    }

    public void setHeader(String headerName, String[] headerParams) {
        // Parameters are joined with commas, so {"a", "b"} becomes "a,b" before the spaces are
        // removed. A null array goes on as null and triggers the defaults.
        setHeader(headerName, headerParams == null ? null : StringUtils.join(headerParams, ","));
    }

    public void setInvokeTarget(String className, String methodName, int paramIndex) {
        this.invokeClassName = className;
        this.invokeMethodName = methodName;
        // An index of -1 keeps whatever paramIndexes already held, null on a fresh rule; any other
        // value becomes a one-element array.
        if (paramIndex != -1) this.paramIndexes = new int[] { paramIndex };
    }

    public void setInvokeTarget(String className, String methodName, int[] paramIndexes) {
        this.invokeClassName = className;
        this.invokeMethodName = methodName;
        // The caller's array is stored and returned by getParamIndexes as the same object, so
        // later changes to it show up in the rule.
        this.paramIndexes = paramIndexes;
    }

    public EumRuleDefinition createDefinition() {
        // Each call registers the rule again; an already present rule gets its existing index
        // back. resultClass is null unless setResultClass was called first.
        return new EumRuleDefinition(context, EumRuleInterceptor.class, register(this), resultClass);
    }

    // Returns the index of the rule in the shared registry, appending it if absent.
    private synchronized int register(EumMethodRule rule) {
        boolean toggle = toggled;
        int index = -1;
        for (int i = 0; i < registeredRules.length; i++) {
            if (registeredRules[i].equals(rule)) index = i;
            if (toggle) break;
        }

        if (index != -1) return index;

        EumMethodRule[] newRules = new EumMethodRule[registeredRules.length + 1];
        System.arraycopy(registeredRules, 0, newRules, 0, registeredRules.length);
        newRules[newRules.length - 1] = rule;
        index = newRules.length - 1;
        registeredRules = newRules;
        return index;
    }

    public static EumMethodRule getRule(int index) {
        // An index past the end returns null; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index < registeredRules.length) return registeredRules[index];
        return null;
    }

    /**
     * A non-empty value is written first, and then the provider's value is always written through
     * the same writer, so the target receives two writes in that case.
     */
    public void applyValue(Object context, String value) {
        if (StringUtils.isNotEmpty(value))
            accessors[headerType].write(context, headerName, value);
        value = TransactionMonitorService.getTransactionMonitor().getEumValueProvider().getValue();
        accessors[headerType].write(context, headerName, value);
    }

    /**
     * Builds a single write: the given value when non-empty, followed by whatever the provider
     * appends. A value "a" with provider text "b" writes "ab".
     */
    public void applyFormatted(Object context, String value) {
        EumValueProvider provider = TransactionMonitorService.getTransactionMonitor().getEumValueProvider();
        StringBuilder transactionValue = new StringBuilder();
        if(StringUtils.isNotEmpty(value)) {
            transactionValue.append(value);
        }
        provider.appendTo(transactionValue);
        accessors[headerType].write(context, headerName, transactionValue.toString());
    }

    /**
     * Calls a one-String method on the target; ReflectionException2 propagates to the caller
     * rather than being logged.
     */
    public static Object invokeMethod(Object responseContext, String methodName, String value) throws ReflectionException2 {
        return ReflectionHelper.invokeMethod(responseContext, methodName, stringParamTypes, new String[]{value});
    }

    public void setResultClass(Class<? extends InterceptorDelegate> resultClass) {
        this.resultClass = resultClass;
    }

    public String getWriteMethodName() {
        return writeMethodName;
    }

    public void setWriteMethodName(String writeMethodName) {
        this.writeMethodName = writeMethodName;
    }

    /**
     * Package-private so that writers such as BytesValueWriter log through this class's logger.
     */
    static Logger getLogger() {
        return logger;
    }

    // First step of decoding an obfuscated string literal.
    private static char[] toXorChars(String string) {
        char[] xorChars = string.toCharArray();
        if(xorChars.length == 1)
        {
            xorChars[0] ^= 18;
        }
        return xorChars;
    }

    // Second step: XORs the characters with a repeating five-value key.
    private static String decodeString(char[] s) {
        for (int i = 0, len = s.length; i < len; i++)
        {
            char c = s[i];
            switch(i % 5)
            {
                case 0: c ^= 66; break;
                case 1: c ^= 71; break;
                case 2: c ^= 72; break;
                case 3: c ^= 40; break;
                default: c ^= 18;
            }
            s[i] = c;
        }
        return new String(s).intern();
    }

    static {
        writeMethodTag = decodeString(toXorChars(""));
        interceptorTag = decodeString(toXorChars(""));
        paramIndexTag = decodeString(toXorChars(""));
        classNameTag = decodeString(toXorChars(""));
        methodNameTag = decodeString(toXorChars(""));
        writeParamsTag = decodeString(toXorChars(""));
        ruleTag = decodeString(toXorChars(""));

        // Indices 0 to 4 hold the header type and default strings used by setHeader, 5 to 9 the
        // labels for appendDescription, and 10 the debug prefix in fromXml.
        messages = new String[] {
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars(""))
        };

        logger = Logger.getLogger(decodeString(toXorChars("")));

        accessors = new ReflectiveInvoker2[] {
                new StringArgInvoker(),
                new BytesValueWriter(),
                new ByteArrayArgInvoker(),
                new BytesArgInvoker()
        };

        // The registry starts empty, so the first registered rule gets index 0.
        registeredRules = new EumMethodRule[0];

        // This is the same class as byte[].class, used to build the parameter type arrays below.
        byteArrayClass = new byte[0].getClass();
        stringParamTypes = new Class[] { String.class };
        bytesStringParamTypes = new Class[] { byteArrayClass, String.class };
        stringBytesParamTypes = new Class[] { String.class, byteArrayClass };
        bytesParamTypes = new Class[] { byteArrayClass };
    }
}
