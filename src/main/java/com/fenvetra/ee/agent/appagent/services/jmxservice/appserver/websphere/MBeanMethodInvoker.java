/*
 * Reads JMX metric values from a tree of server-side beans through reflection and reports them to
 * a MetricRegistry. The constructor loads the needed classes through the MBean server's class
 * loader repository and prepares argument and signature arrays that are reused on every call.
 * invoke stores the object name, rule and attribute in one shared context and passes it to a
 * static dispatch method. invokeMBeanMethod builds a key object once per rule and calls an MBean
 * operation that returns a bean array. It hands the first bean to collectMBeanValues, which
 * recurses into child beans, reads the attribute through invokeAccessor, converts it to a long and
 * reports it. Reflected methods are looked up on first use and kept in fields, so later calls rely
 * on every bean sharing the first bean's methods.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxValueExtractor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

/**
 * Instances hold mutable argument buffers and cached methods that are rewritten on every call, so
 * one instance carries the state of whichever call ran last.
 */
public class MBeanMethodInvoker {

    private static final String lookupMethodName = decodeString(prepareChars(""));
    private static final String nameGetterName = decodeString(prepareChars(""));
    private static final String mapAccessorName = decodeString(prepareChars(""));
    private static final String childrenGetterName = decodeString(prepareChars(""));
    private static final String valueTypeName = decodeString(prepareChars(""));
    private static final String operationName = decodeString(prepareChars(""));
    private static final String arrayTypeName = decodeString(prepareChars(""));
    private static final String mbeanClassName = decodeString(prepareChars(""));
    private static final String mapTypeName = decodeString(prepareChars(""));
    private static final String setTypeName = decodeString(prepareChars(""));
    private static final String placeholderPrefix = decodeString(prepareChars(""));
    private static final String valueAccessorName = decodeString(prepareChars(""));
    private static final String dispatcherClassName = decodeString(prepareChars(""));
    private static final String listAccessorName = decodeString(prepareChars(""));
    private static final String listTypeName = decodeString(prepareChars(""));
    /**
     * Log message fragments, indexed by the logging calls below; each slot is filled once in the
     * static block.
     */
    private static final String[] messages = new String[20];

    static {
        messages[0] = decodeString(prepareChars(""));
        messages[1] = decodeString(prepareChars(""));
        messages[2] = decodeString(prepareChars(""));
        messages[3] = decodeString(prepareChars(""));
        messages[4] = decodeString(prepareChars(""));
        messages[5] = decodeString(prepareChars(""));
        messages[6] = decodeString(prepareChars(""));
        messages[7] = decodeString(prepareChars(""));
        messages[8] = decodeString(prepareChars(""));
        messages[9] = decodeString(prepareChars(""));
        messages[10] = decodeString(prepareChars(""));
        messages[11] = decodeString(prepareChars(""));
        messages[12] = decodeString(prepareChars(""));
        messages[13] = decodeString(prepareChars(""));
        messages[14] = decodeString(prepareChars(""));
        messages[15] = decodeString(prepareChars(""));
        messages[16] = decodeString(prepareChars(""));
        messages[17] = decodeString(prepareChars(""));
        messages[18] = decodeString(prepareChars(""));
        messages[19] = decodeString(prepareChars(""));
    }

    private final static Logger logger = Logger.getLogger(decodeString(prepareChars("")));

    private MBeanServer mBeanServer;
    private Class mbeanClass;
    /**
     * Parameter type list for the key class constructor, which takes a single String array.
     */
    private Class stringArrayClass = (String[].class);
    private Method dispatchMethod = null;

    private Method lookupMethod = null;
    private Boolean enabledFlag = new Boolean(true);
    private Object arrayInstance = null;
    /**
     * Built while arrayInstance is still null; invokeMBeanMethod overwrites slot 0 before every
     * server call, so only enabledFlag keeps its initial value here.
     */
    private Object[] argsArray = {arrayInstance, enabledFlag};
    /**
     * Signature passed to MBeanServer.invoke; the constructor sets it to the runtime name of the
     * one-element key array class followed by arrayTypeName, matching the two entries of
     * argsArray.
     */
    private String[] classNames = null;
    /**
     * Wraps the key value array, so Constructor.newInstance receives it as one String[] argument
     * instead of spreading its elements as separate arguments.
     */
    private Object[] argsBuffer = new Object[1];
    private Class[] stringParamTypes = {String.class};

    private Class valueType = null;
    private Class mapType = null;
    private Class listType = null;
    private Class setType = null;
    private Method valueAccessor = null;
    private Method mapAccessor = null;
    private Method listAccessor = null;

    private Method nameGetter = null;
    private Method childrenGetter = null;

    private Object[] noArgs = new Object[0];
    private Class[] noArgTypes = new Class[0];

    /**
     * Nothing in the code shown sets this to true, so invokeMBeanMethod always runs its body.
     */
    private boolean disabled = false;
    private MetricRegistry probeFactory;

    /**
     * Static entry point that forwards straight to the private invokeMBeanMethod of the given
     * instance.
     */
    static void invokeInstance(MBeanMethodInvoker goodObj, ObjectName objectName, JmxMetricRuleConfig ruleConfig, JmxAttribute attribute) throws Exception {
        goodObj.invokeMBeanMethod(objectName, ruleConfig, attribute);
    }

    public MBeanMethodInvoker(MBeanServer mBeanServer, MetricRegistry probe) {
        // The flag is read once; when it is nonzero, the shared flowToggle is flipped after setup
        // completes.
        int n = AgentConfig.flowFlag;
        try {
            this.mBeanServer = mBeanServer;
            this.probeFactory = probe;
            // Each class is resolved by name through the server's repository. A missing class, or
            // a null result when the server has no repository, makes a later reflective call fail,
            // and the catch below wraps that failure.
            dispatchMethod = loadClassFromServer(mBeanServer, dispatcherClassName).getMethod(messages[8], ReflectUtil.objectParamTypes);
            this.mbeanClass = loadClassFromServer(mBeanServer, mbeanClassName);
            // A one-element array of the key class; its runtime class name becomes the first entry
            // of the operation signature.
            this.arrayInstance = Array.newInstance(mbeanClass, 1);
            String objName = arrayInstance.getClass().getName();
            this.classNames = new String[]{objName, arrayTypeName};
            this.valueType = loadClassFromServer(mBeanServer, valueTypeName);
            this.mapType = loadClassFromServer(mBeanServer, mapTypeName);
            this.listType = loadClassFromServer(mBeanServer, listTypeName);
            this.setType = loadClassFromServer(mBeanServer, setTypeName);
            this.context = new InvocationContext(this);
        } catch (Throwable error) {
            // Any setup failure, including ClassNotFoundException or NoSuchMethodException, is
            // rethrown unchecked, so no half-initialised invoker is returned.
            throw new RuntimeException(error);
        }
        if (n != 0) {
            AFastMethodInterceptor.flowToggle = !AFastMethodInterceptor.flowToggle;
        }
    }

    /**
     * Decodes one of the obfuscated string constants.
     */
    private static String decodeString(char[] b) {
        // XORs each character in place with a key that cycles through five fixed values by index
        // modulo 5, then interns the result.
        int i = 0;
        while (b.length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 97;
                    break;
            }
            b[i] = (char) (b[i] ^ key);
            i++;
        }
        return new String(b).intern();
    }

    public void invoke(ObjectName objectName, JmxMetricRuleConfig ruleConfig, JmxAttribute attribute) throws Exception {
        // The context object is shared, so each call replaces the values left by the previous one
        // before dispatching.
        context.objectName = objectName;
        context.ruleConfig = ruleConfig;
        context.attribute = attribute;
        dispatchMethod.invoke(null, context);
    }

    private InvocationContext context;

    /**
     * Resolves a name for a given invocation.
     *
     * @param ruleConfig the config containing the name rules
     * @param fullName   the current path being processed.
     * @param nameList   the names collected along the current path
     * @return the instance name to be used, or null if not resolvable
     */
    private String resolveName(JmxMetricRuleConfig ruleConfig, final String fullName, final List<String> nameList) {
        // An explicit instance name on the rule wins; the identifier spec is consulted only when
        // it is null.
        String instanceName = ruleConfig.getInstanceName();
        if (null == instanceName) {
            String instanceNameSpec = ruleConfig.getInstanceIdentifier();
            if (instanceNameSpec != null) {
                StringTokenizer tokenizer = new StringTokenizer(instanceNameSpec, "");
                while (tokenizer.hasMoreTokens()) {
                    String instanceNameToken = tokenizer.nextToken();
                    // The whole spec, not the token, is compared here, so a spec equal to this
                    // message yields null on the first token.
                    if (instanceNameSpec.equals(messages[19])) {
                        instanceName = null;
                        break;
                    }
                    // The text after the prefix length is parsed as an index into nameList. For
                    // example, with nameList holding names for levels 0, 1 and 2, a token of the
                    // prefix followed by 1 selects the level-1 name.
                    int pos = StringUtils.getInt(instanceNameToken.substring(placeholderPrefix.length()));
                    if (instanceNameToken.startsWith(placeholderPrefix) && pos >= 0 && pos < nameList.size()) {
                        String nameReference = nameList.get(pos);
                        if (!StringUtils.isBlank(nameReference)) {
                            // The first non-blank reference becomes the name; later references are
                            // appended after a separator. Blank references and out-of-range
                            // indexes are skipped.
                            if (StringUtils.isBlank(instanceName)) {
                                instanceName = nameReference;
                            } else {
                                instanceName += "" + nameReference;
                            }
                        }
                    }
                }
            }
        }
        return instanceName;
    }

    private void invokeMBeanMethod(ObjectName objectName, JmxMetricRuleConfig ruleConfig, JmxAttribute attribute) throws Exception {
        if (!disabled) {
            Object userData = ruleConfig.getUserData();
            // The key object is built once per rule from its key values and cached as user data on
            // the rule, so later calls reuse it.
            if (null == userData) {
                String[] keyValues = ruleConfig.getKeyValues();
                Array.set(argsBuffer, 0, keyValues);
                userData = mbeanClass.getConstructor(stringArrayClass).newInstance(argsBuffer);
                ruleConfig.setUserData(userData);
            }
            boolean isMultiInstance = ruleConfig.getPropertyPattern();
            // The key is placed in the one-element typed array, which becomes the first operation
            // argument, to match classNames.
            Array.set(arrayInstance, 0, userData);
            Array.set(argsArray, 0, arrayInstance);
            Object beanSet = mBeanServer.invoke(objectName, operationName, argsArray, classNames);
            // A null or empty result ends the call silently; only the first returned bean is
            // examined.
            if ((null != beanSet) && (Array.getLength(beanSet) > 0)) {
                Object keyBean = Array.get(beanSet, 0);
                if (null != keyBean) {
                    String baseMetricName = ruleConfig.getMetricCategory();
                    boolean hasMultipleKeyValues = (ruleConfig.getKeyValues() != null && ruleConfig.getKeyValues().length > 1);
                    // With more than one key value, the first key value is appended to the
                    // category so the resulting metric names stay distinct.
                    if (hasMultipleKeyValues) {
                        baseMetricName = baseMetricName + "" + ruleConfig.getKeyValues()[0];
                    }
                    collectMBeanValues(keyBean, baseMetricName, new ArrayList(), ruleConfig, attribute, isMultiInstance);
                    // When the flag is zero, a successful collection returns here. Otherwise, and
                    // whenever the first bean is null, execution continues to the warning and
                    // marks the rule active.
                    if (0 == AgentConfig.flowFlag) {
                        return;
                    }
                }
                logger.warn(messages[6] + userData + messages[7]);
                ruleConfig.setActive(true);
            }
        }
    }

    /**
     * Invokes a MBean property accessor based on the type of the object provided.
     * This method recognizes a small number of implementations on the target object.
     *
     * @param target the fixed target for the method invocation.
     * @return the accessor's result, or null if the type is not recognized or the call fails
     */
    private Object invokeAccessor(Object target) {
        Class targetClass = target.getClass();
        String methodName = null;
        try {
            // The checks run in a fixed order: value type, then map or set, then list. An object
            // matching several types uses the first accessor that applies.
            if (valueType.isAssignableFrom(targetClass)) {
                if (null == valueAccessor) {
                    // The method is resolved from the first matching object's class and reused for
                    // every later object of that kind.
                    valueAccessor = targetClass.getMethod(valueAccessorName);
                }
                methodName = valueAccessorName;
                return valueAccessor.invoke(target);
            }
            if (mapType.isAssignableFrom(targetClass) || setType.isAssignableFrom(targetClass)) {
                if (null == mapAccessor) {
                    mapAccessor = targetClass.getMethod(mapAccessorName);
                }
                methodName = mapAccessorName;
                return mapAccessor.invoke(target);
            }
            if (listType.isAssignableFrom(targetClass)) {
                if (null == listAccessor) {
                    listAccessor = targetClass.getMethod(listAccessorName);
                }
                methodName = listAccessorName;
                return listAccessor.invoke(target);
            }
        } catch (NoSuchMethodException nsme) {
            // Reflection failures are logged and the method falls through to return null, which
            // the caller treats as a missing value.
            logger.warn(messages[3] +
                    methodName + messages[4] + targetClass.getName());
        } catch (IllegalAccessException iace) {
            logger.warn(messages[5] +
                    methodName + messages[4] + targetClass.getName());
        } catch (InvocationTargetException ite) {
            logger.warn(messages[5] +
                    methodName + messages[4] + targetClass.getName());
        }
        return null;
    }

    private static char[] prepareChars(String str) {
        char[] buf = str.toCharArray();
        // Only single-character strings get an extra XOR with 'a' before decodeString runs.
        if (buf.length == 1) {
            buf[0] ^= 'a';
        }
        return buf;
    }

    /**
     * Loads a class by name through the class loader repository of the given MBean server.
     *
     * @param server    the MBean server whose class loader repository is used
     * @param className name of the class to resolve
     * @return the resolved class, or null if the server has no class loader repository
     * @throws ClassNotFoundException referencing the missing class name.
     */
    private Class loadClassFromServer(MBeanServer server, String className) throws ClassNotFoundException {
        // Same lookup as the constructor expects. When the server has no class loader repository,
        // it logs a warning and returns null instead of throwing.
        boolean verbose = logger.isDebugEnabled();
        Class cls = null;
        ClassLoaderRepository classLoaderRepository = MBeanServerFactory.getClassLoaderRepository(server);
        if (null != classLoaderRepository) {
            // ClassLoaderRepository.loadClass throws ClassNotFoundException when none of its
            // loaders can find the class.
            cls = classLoaderRepository.loadClass(className);
            if (null != cls && verbose) {
                logger.debug(messages[0] +
                        className + messages[2] + classLoaderRepository + "");
            }
        } else {
            logger.warn(messages[1] +
                    server + "");
        }
        return cls;
    }

    private void collectMBeanValues(Object keyBean, String baseMetricName, List<String> nameList, JmxMetricRuleConfig ruleConfig, JmxAttribute attribute, boolean recordDetail) throws Exception {

        int n = AgentConfig.flowFlag;
        boolean debug = logger.isDebugEnabled();
        if (nameGetter == null) {
            nameGetter = keyBean.getClass().getMethod(nameGetterName, noArgTypes);
        }
        String objName = (String) nameGetter.invoke(keyBean, noArgs);
        // The bean's name is added to the path list that resolveName indexes, and it is also
        // appended to the metric name for this level.
        nameList.add(objName);
        String metricName = baseMetricName + "" + objName;
        if (null == childrenGetter) {
            childrenGetter = keyBean.getClass().getMethod(childrenGetterName, noArgTypes);
        }
        Object children = childrenGetter.invoke(keyBean, noArgs);
        // In detail mode, a bean with children is not read itself. Each child is visited with its
        // own copy of the path list, so sibling names never leak into each other's paths.
        if (recordDetail && (children != null) && (Array.getLength(children) > 0)) {
            for (int i = 0; i < Array.getLength(children); i++) {
                List childNameList = new ArrayList(nameList);
                collectMBeanValues(Array.get(children, i), metricName, childNameList, ruleConfig, attribute, recordDetail);
                // When the flag is nonzero, only the first child is visited, and the parent's own
                // attribute is read afterwards.
                if (n != 0) break;
            }
            if (0 == n) return;
        }
        if (null == lookupMethod) {
            lookupMethod = keyBean.getClass().getMethod(lookupMethodName, stringParamTypes);
        }
        // Looks up the attribute object by name on the bean, then unwraps its value through the
        // type-specific accessor.
        Object target = lookupMethod.invoke(keyBean, attribute.getAttributeName());
        Object propertyValue = invokeAccessor(target);
        if (null != propertyValue) {
            Long attrLong = JmxValueExtractor.getAttributeValue(propertyValue, attribute.getDefinition());
            // A value that cannot be converted to a long is logged and the attribute is marked
            // cumulative. A negative result is skipped and only traced at debug level.
            if (null == attrLong) {
                logger.warn(messages[14] +
                        attribute.getAttributeName() + messages[15] + propertyValue.getClass() + messages[9] + propertyValue + messages[12]);
                attribute.setCumulative(true);
            } else if (attrLong <= -1L) {
                if (debug) {
                    logger.debug(messages[16] +
                            attribute + messages[11] + attrLong + "");
                }
            } else {
                int markerPos = metricName.indexOf("");
                String instanceName = resolveName(ruleConfig, metricName, nameList);
                String categoryName = metricName;
                // A marker found after position 0 splits the metric name. The text before it is
                // the category, and the text after it is the instance name unless resolveName
                // already produced one.
                if (markerPos > 0) {
                    categoryName = metricName.substring(0, markerPos);
                    if (instanceName == null) {
                        instanceName = metricName.substring(markerPos + 1, metricName.length());
                        if (n != 0) categoryName = metricName;
                    }
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(messages[13] +
                            categoryName + messages[10] + instanceName);
                }
                // Creates or fetches the metric for the category, instance and attribute, then
                // reports the long value against it.
                ExecutionSpan span = probeFactory.createMetric(categoryName, instanceName, attribute.getMetricName(), attribute);
                if (debug) {
                    logger.debug(messages[17] +
                            span.getName() + "");
                }
                probeFactory.reportMetric(span, attribute, attrLong.longValue());
            }
            // When the flag is zero, a non-null value returns here. A null value from
            // invokeAccessor always reaches the warning below and bumps the attribute's sample
            // count.
            if (0 == n) return;
        }
        logger.warn(messages[18] + attribute.getAttributeName() + "");
        attribute.incrementSampleCount();
    }
}
