/*
 * Holds one method-matching rule: a match type, a class name, a method name and an optional list
 * of parameter types, together with either an interceptor class or a tag. Rules built through
 * create or fromDefinition from a POJOMethodDefinition carry a tag and a default qualifier. The
 * constructors that take an interceptor class leave the tag and the qualifier null. equals and
 * hashCode use only the match type, the class name, the method name, the parameter types and the
 * qualifier, so rules that differ only in tag, interceptor, handler or enabled state collide in
 * hash-based collections. The handler, settings, origin and binding object are attached after
 * construction through setters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMethodRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.ObjectEquality;
import com.fenvetra.ee.util.collections.ObjectHasher;

import java.util.Arrays;
import java.util.List;

public class ClassMatchRule2 {
    private POJOMatchType matchType;
    private String className;
    private String methodName;
    private List<String> parameterTypes;
    /**
     * False until setEnabled is called, since no constructor sets it.
     */
    private boolean enabled;
    /**
     * Part of equality; the tag constructors set it to labels[0] and the interceptor constructors
     * leave it null, so otherwise equal rules built the two ways are unequal.
     */
    private String qualifier;
    private String tag;
    private Class interceptorClass;
    private InterceptorHandler handler;
    private ClassMethodRegistry settings;
    private String origin;
    /**
     * Single slot shared by setConfigProvider, setExitPoint and addListener; each call replaces
     * the previous value, so only the last listener added is kept.
     */
    private Object bindingConfig;
    /**
     * Read by toString to decide whether to return early when a tag is set.
     */
    public static int trace;
    /**
     * Text fragments, filled by the static block: entry 0 is the default qualifier and entries 1
     * to 7 are the toString prefixes.
     */
    private static final String[] labels;

    public ClassMatchRule2(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes, String qualifier, String tag) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.qualifier = qualifier;
        this.tag = tag;
    }

    /**
     * Arrays.asList wraps the caller's array without copying, so later writes to that array show
     * up in this rule's list and change its hash.
     */
    public ClassMatchRule2(POJOMatchType matchType, String className, String methodName, String[] parameterTypes, String tag) {
        this(matchType, className, methodName, Arrays.asList(parameterTypes), ClassMatchRule2.labels[0], tag);
    }

    public ClassMatchRule2(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes, String tag) {
        this(matchType, className, methodName, parameterTypes, ClassMatchRule2.labels[0], tag);
    }

    public ClassMatchRule2(POJOMatchType matchType, String className, String methodName, String[] parameterTypes, Class<? extends AMethodInterceptor> interceptorClass) {
        this(matchType, className, methodName, Arrays.asList(parameterTypes), interceptorClass);
    }

    public ClassMatchRule2(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes, Class<? extends AMethodInterceptor> interceptorClass) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.interceptorClass = interceptorClass;
    }

    /**
     * Leaves the parameter types, the qualifier and the tag null.
     */
    public ClassMatchRule2(POJOMatchType matchType, String className, String methodName, Class<? extends AMethodInterceptor> interceptorClass) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.interceptorClass = interceptorClass;
    }

    public POJOMatchType getMatchType() {
        return this.matchType;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public List<String> getParameterTypes() {
        return this.parameterTypes;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getQualifier() {
        return this.qualifier;
    }

    public String getTag() {
        return this.tag;
    }

    public Class getInterceptorClass() {
        return this.interceptorClass;
    }

    public InterceptorHandler getHandler() {
        return this.handler;
    }

    public void setHandler(InterceptorHandler handler) {
        this.handler = handler;
    }

    /**
     * Same as setHandler; replaces any earlier handler.
     */
    public void attach(InterceptorHandler handler) {
        setHandler(handler);
    }

    /**
     * This getter and the next three return the same fields as getClassName, getMethodName and
     * getParameterTypes.
     */
    public String getClassMatch() {
        return this.className;
    }

    public String getMethodMatch() {
        return this.methodName;
    }

    public List<String> getParamMatch() {
        return this.parameterTypes;
    }

    public List<String> getParamMatchers() {
        return this.parameterTypes;
    }

    /**
     * Gives the interceptor class name when one is set, otherwise the tag, and null if neither is
     * set.
     */
    public String getInterceptorName() {
        return this.interceptorClass != null ? this.interceptorClass.getName() : this.tag;
    }

    public Class getLocalClass() {
        return this.interceptorClass;
    }

    /**
     * Returns the tag, not a name taken from interceptorClass.
     */
    public String getLocalClassName() {
        return this.tag;
    }

    public ClassMethodRegistry getSettings() {
        return this.settings;
    }

    /**
     * Stores the value that getSettings returns.
     */
    public void setProperties(ClassMethodRegistry settings) {
        this.settings = settings;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Object getBindingConfig() {
        return this.bindingConfig;
    }

    public void setConfigProvider(Object configProvider) {
        this.bindingConfig = configProvider;
    }

    public void setExitPoint(Object exitPoint) {
        this.bindingConfig = exitPoint;
    }

    public void addListener(Object listener) {
        this.bindingConfig = listener;
    }

    public static ClassMatchRule2 create(final POJOMethodDefinition definition, final String tagName) {
        return fromDefinition(definition, tagName);
    }

    /**
     * A null parameter-type array in the definition stays null instead of becoming an empty list;
     * the tag constructor supplies labels[0] as the qualifier.
     */
    public static ClassMatchRule2 fromDefinition(final POJOMethodDefinition definition, final String tagName) {
        return new ClassMatchRule2(definition.getMatchType(), definition.getClassName(), definition.getMethodName(), (definition.getMethodParameterTypes() != null) ? Arrays.asList(definition.getMethodParameterTypes()) : null, tagName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal rules give equal hashes.
        return ObjectHasher.hash(this.matchType, this.className, this.methodName, this.parameterTypes, this.qualifier);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ClassMatchRule2)) {
            return false;
        }
        final ClassMatchRule2 other = (ClassMatchRule2)obj;
        // matchType is compared by reference and className with a direct equals call, while the
        // other three fields go through ObjectEquality.
        return other.matchType == this.matchType && other.className.equals(this.className) && ObjectEquality.equal(other.methodName, this.methodName) && ObjectEquality.equal(this.parameterTypes, other.parameterTypes) && ObjectEquality.equal(this.qualifier, other.qualifier);
    }

    @Override
    public String toString() {
        // Appends the labelled fields in a fixed order; when a tag is present and trace is zero,
        // it returns before the interceptor class name is added.
        final boolean $instrumentors = ClassMatchRule2.trace != 0;
        final StringBuffer sb = new StringBuffer();
        sb.append(ClassMatchRule2.labels[7]).append(this.matchType);
        sb.append(ClassMatchRule2.labels[5]).append(this.className);
        sb.append(ClassMatchRule2.labels[1]).append(this.methodName);
        sb.append(ClassMatchRule2.labels[2]).append(this.parameterTypes);
        sb.append(ClassMatchRule2.labels[3]).append(this.qualifier);
        if (this.tag != null) {
            sb.append(ClassMatchRule2.labels[4]).append(this.tag);
            if (!$instrumentors) {
                return sb.toString();
            }
            AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
        }
        if (this.interceptorClass != null) {
            sb.append(ClassMatchRule2.labels[6]).append(this.interceptorClass.getName());
        }
        return sb.toString();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        // XORs each character with the key character at position n mod 5, so applying it twice
        // restores the input; interning makes equal labels share one instance.
        final char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; ++n) {
            chars[n] = (char) (chars[n] ^ "y\t\u001f \u007f".charAt(n % 5));
        }
        return new String(chars).intern();
    }

    static {
        // Eight entries, matching the highest index used, 7, in toString.
        String[] decodedStrings = new String[8];
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
        decodedStrings[3] = decode("");
        decodedStrings[4] = decode("");
        decodedStrings[5] = decode("");
        decodedStrings[6] = decode("");
        decodedStrings[7] = decode("");
        labels = decodedStrings;
    }
}
