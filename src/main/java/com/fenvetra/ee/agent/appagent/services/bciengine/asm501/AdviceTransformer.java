package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm501.org.objectweb.asm.Opcodes;
import com.fenvetra.asm501.org.objectweb.asm.Type;
import com.fenvetra.asm501.org.objectweb.asm.tree.AnnotationNode;
import com.fenvetra.asm501.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm501.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassTransformResult;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoadingBridge;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorRegistration;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorFactory2;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.util.javaspecific.CacheMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AdviceTransformer takes the class interceptor bindings, copies the
 * methods of the advice types into the target class and adds the original
 * types as interfaces of the target class.
 */
public class AdviceTransformer extends BaseTransformer {

    private static final ConcurrentHashMap<CacheKey, List<ClassInterceptorRegistration>> cache = new CacheMap<>();

    private static volatile ClassLoadingBridge policyProvider;

    /** The original class byte-code. */
    private final byte[] classBytes;

    /** The class transform request. */
    private final ClassContext request;

    /** Additional options for the transform request. */
    private final ClassContext2 options;

    /** The set of interceptor bindings subject to matching. */
    private final InterceptorBinding[] advices;

    /** The class writer flags. */
    private final int writerFlags;

    /** The set of matched class interceptors. */
    private List<ClassInterceptorRegistration> matchedAdvices;

    /** The target class node. */
    private ClassNode classNode;

    /** The logger. */
    private final AgentLogger logger;

    /** The instrumentation engine. */
    private final InstrumentationContext engine;

    private static final String[] messages;

    static {
        String[] strings = new String[11];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");

        messages = strings;
    }

    /**
     * Decodes an XOR-encoded string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a new {@code AdviceTransformer} given the original class
     * bytes, the class transform request, and the set of interceptor bindings.
     *
     * @param classBytes  the original class bytes.
     * @param request     the class transform request.
     * @param advices     the set of interceptor bindings subject to matching.
     * @param options     options applicable to this class transform request.
     * @param agentContext the agent context supplying the logger.
     * @param writerFlags the class writer flags.
     * @param instrumentationContext      instrumentation engine instance
     */
    public AdviceTransformer(byte[] classBytes,
            ClassContext request,
            ClassContext2 options,
            InterceptorBinding[] advices,
            AgentContext agentContext,
            int writerFlags,
            InstrumentationContext instrumentationContext) {
        super(request.getClassName());
        this.classBytes = classBytes;
        this.request = request;
        this.options = options;
        this.advices = advices;
        this.writerFlags = writerFlags;
        this.logger = agentContext.getLogger();
        this.engine = instrumentationContext;
    }

    /**
     * Applies the advices subject to matching, implementation dispatch
     * and packaging into the original type.
     *
     * @return the transformed class bytes or {@code null} if none of the
     * advices mached the request.
     */
    public byte[] transform() throws RuntimeException {
        if (options != null && options.getClassPath() != null) {
            // Reuse the interceptors matched earlier for this class
            return loadCached();
        }
        return applyAdvices();
    }

    /**
     * Matches the class interceptors, transforms the class and caches the
     * matched interceptors.
     *
     * @return the transformed class bytes or {@code null} if none of the
     * advices were applied.
     */
    private byte[] applyAdvices() throws RuntimeException {
        byte[] result = null;

        // Extract class modifier interceptors
        matchedAdvices = new ArrayList<ClassInterceptorRegistration>(
                advices.length);
        for (final InterceptorBinding advice : advices) {
            if (advice instanceof ClassInterceptorRegistration) {
                matchedAdvices.add((ClassInterceptorRegistration) advice);
            }
        }

        if (matchedAdvices.size() > 0) {

            // Remove non-qualifying interceptors
            matchedAdvices = filterAdvices(matchedAdvices);

            if (matchedAdvices.size() > 0) {

                // Perform bytecode transformation
                result = writeClass();

                // cache
                final CacheKey key = new CacheKey(this, request
                        .getClassName(), request.getLoader());
                cache.put(key, matchedAdvices);
            }
        }

        return result;
    }

    /**
     * Filter the list of matched advice to remove those that don't meet various
     * criteria.
     *
     * @param advices  the class interceptors to filter.
     * @return the remaining class interceptors, never {@code null}.
     */
    private List<ClassInterceptorRegistration> filterAdvices(
            List<ClassInterceptorRegistration> advices) {
        // Gather class hierarchy information for filter and computing the
        // set view
        final ClassNode cn = readClassNode();
        final List<AnnotationSpec> annotations = collectAnnotations();
        final ClassHierarchyInfo hierarchyInfo = new ClassHierarchyInfo(
                cn.superName, (String[]) cn.interfaces
                        .toArray(new String[cn.interfaces.size()]),
                annotations.toArray(new AnnotationSpec[annotations.size()]),
                options);

        final InterceptorBinding[] candidates = advices
                .toArray(new InterceptorBinding[advices.size()]);

        // Multi-advice filtering
        final InterceptorBinding[] filtered = engine.getResolver()
                .resolve(request, options, hierarchyInfo, candidates);

        final List<ClassInterceptorRegistration> result;
        if (filtered != null) {
            result = new ArrayList<ClassInterceptorRegistration>(
                    filtered.length);
            for (final InterceptorBinding binding : filtered) {
                result.add((ClassInterceptorRegistration) binding);
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    private List<AnnotationSpec> collectAnnotations() {
        final List<AnnotationSpec> result = new ArrayList<AnnotationSpec>();

        final ClassNode cn = readClassNode();
        if (cn.visibleAnnotations != null) {

            for (final Object o : cn.visibleAnnotations) {
                final AnnotationSpec spec = toAnnotationSpec(
                        (AnnotationNode) o, true);
                if (spec != null) {
                    result.add(spec);
                }
            }
        }

        if (cn.invisibleAnnotations != null) {

            for (final Object o : cn.invisibleAnnotations) {
                final AnnotationSpec spec = toAnnotationSpec(
                        (AnnotationNode) o, false);
                if (spec != null) {
                    result.add(spec);
                }
            }
        }

        return result;
    }

    /**
     * Converts an annotation node into an annotation spec with its
     * name/value pairs.
     *
     * @param an       the annotation node.
     * @param visible  whether the annotation is runtime visible.
     * @return the annotation spec.
     */
    private AnnotationSpec toAnnotationSpec(AnnotationNode an, boolean visible) {
        final Map pairs = new HashMap();
        if (an.values != null) {
            for (Iterator iter = an.values.iterator(); iter.hasNext();) {
                String name = (String) iter.next();
                if (!iter.hasNext()) {
                    break;
                }
                Object value = iter.next();
                pairs.put(name, value);
            }
        }
        return new AnnotationSpec(an.desc, visible, pairs);
    }

    /**
     * Uses the cache to load the {@literal transformed} class bytes.
     *
     * @return the {@literal transformed} class bytes or {@code null}
     * if there is no cache hit.
     */
    private byte[] loadCached() throws RuntimeException {

        // Check the "transform" cache for an entry
        final CacheKey key = new CacheKey(this, request.getClassName(),
                request.getLoader());

        matchedAdvices = cache.get(key);
        if (matchedAdvices != null) {
            return writeClass();
        }
        return null;
    }

    /**
     * Writes the transformed class bytes.
     *
     * @return the transformed bytes.
     */
    private byte[] writeClass() throws RuntimeException {
        // Assertion: matchedAdvices is non null
        ClassWriter cw = null;

        final ClassNode cn = readClassNode();

        // Prepare class for modification
        prepareClass();

        // apply each advice
        for (ClassInterceptorRegistration adviceBinding : matchedAdvices) {
            // Apply the advice
            applyAdvice(adviceBinding);
        }

        // Add the advice fields the copied methods use
        addMergedFields(cn);

        // Perform bytecode transformation
        cw = new ClassWriter(writerFlags);
        cn.accept(cw);
        return cw.toByteArray();
    }

    /**
     * Reads the transform class into a {@link #classNode} record.
     *
     * @return the synthesized class node instance.
     */
    private ClassNode readClassNode() {
        if (classNode == null) {
            final ClassReader cReader = new ClassReader(classBytes);
            classNode = new ClassNode();
            cReader.accept(classNode, 0);
        }
        return classNode;
    }

    /**
     * Applies the specified advice.
     *
     * @param adviceBinding  the advice binding.
     */
    private void applyAdvice(ClassInterceptorRegistration adviceBinding)
            throws RuntimeException {
        final String[] sources = adviceBinding.getSourceNames();
        final String[] targets = adviceBinding.getTargetNames();

        if (sources != null && targets != null
                && sources.length == targets.length) {

            for (int i = 0; i < sources.length; i++) {

                replaceImplementation(sources[i], targets[i]);
            }
        } else {
            throw new RuntimeException(
                    messages[6]);
        }
    }

    private void prepareClass() throws RuntimeException {
        new ClassPreparer(classNode, request.getLoader()).prepare();
    }

    private void replaceImplementation(String original, String replacement)
            throws RuntimeException {
        if (isClassLoadable(request.getLoader(), original)) {

            // Load the methods of the original type that we want to
            // target.
            final ClassNode sourceNode = loadClassNode(original, this
                    .getClass().getClassLoader());
            final ClassNode targetNode = loadClassNode(replacement,
                    this.getClass().getClassLoader());

            adviceClassName = replacement.replace("", "");

            final Map originalParameterTypeCache = buildMethodMap(targetNode);
            final Map originalReturnTypeCache = buildFieldMap(targetNode);

            List sourceMethods = sourceNode.methods;
            List classMethods = classNode.methods;
            List adviceMethods = targetNode.methods;

            // Insert the typed intercepted signature methods into the
            // original type and remove the matched implementation
            // methods
            if (sourceMethods != null) {

                for (Iterator iterator = sourceMethods.iterator(); iterator
                        .hasNext();) {

                    MethodNode methodNode = (MethodNode) iterator.next();

                    // Visibility bits of the source method
                    final int access = methodNode.access
                            & (Opcodes.ACC_PUBLIC
                                    | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED);
                    final Type returnType = Type
                            .getReturnType(methodNode.desc);
                    final Type[] parameterTypes = Type
                            .getArgumentTypes(methodNode.desc);

                    if (isMethodExcluded(classMethods,
                            methodNode.name, parameterTypes, access,
                            returnType, classNode, request.getLoader())) {
                        // it is excluded from instrumentation, eg.
                        // policy

                        String logMsg = new StringBuilder(
                                messages[1])
                                .append(methodNode.name)
                                .append(messages[5])
                                .append(methodNode.desc)
                                .append(messages[0])
                                .append(classNode.name)
                                .toString();

                        logger.log(logMsg);

                        // skip to next
                        continue;
                    }

                    final MethodNode adviceMethodNode = findMethodNode(
                            adviceMethods, methodNode.name,
                            parameterTypes, access, returnType);
                    if (adviceMethodNode == null) {
                        throw new RuntimeException(new StringBuilder(
                                messages[1]).append(
                                methodNode.name).append(
                                messages[5]).append(
                                methodNode.desc).append(
                                messages[4]).append(
                                replacement).toString());
                    } else {
                        // Remove the reified advice method
                        adviceMethods.remove(adviceMethodNode);
                    }

                    // Insert the typed intercepted signature methods
                    // into the original type
                    mergeMethod(classMethods, adviceMethodNode,
                            originalParameterTypeCache,
                            originalReturnTypeCache);

                    String logMessage = String.format(messages[3],
                            adviceMethodNode.name, classNode.name,
                            replacement);
                    logger.log(logMessage);
                }
            }

            // Add the original type as an interface of the target class
            addInterface(original);

        } else {
            // skip
            logger.log(String.format(messages[2],
                    request.getClassName(), original, request
                            .getLoader()));
        }
    }

    /**
     * Adds an interface to to the target class.
     *
     * @param superType  the interface name.
     */
    private void addInterface(String superType) {
        final String replacement = superType.replace("", "");
        if (classNode.interfaces == null) {
            classNode.interfaces = new ArrayList<String>();
        }
        List interfaces = classNode.interfaces;
        if (!interfaces.contains(replacement)) {
            interfaces.add(replacement);
            logger.log(messages[8] + classNode.name
                    + messages[10] + replacement);
        } else {
            logger.log(messages[8] + classNode.name
                    + messages[9] + replacement);
        }
    }

    /**
     * Returns true if this method should be excluded from instrumentation.
     *
     * @param methods  the methods of the target class.
     * @param name  the method name.
     * @param parameterTypes  the method parameter types.
     * @param access  the method visibility bits.
     * @param returnType  the method return type.
     * @param targetNode  the target location of instrumentation.
     * @param targetLoader  the class loader for the target node.
     * @return true if the method already exists or policy excludes it.
     */
    private boolean isMethodExcluded(List<MethodNode> methods, String name,
            Type[] parameterTypes, int access,
            Type returnType, ClassNode targetNode, ClassLoader targetLoader) {

        boolean excluded = findMethodNode(methods, name, parameterTypes, access,
                returnType) != null;
        if (!excluded) {
            // Determine if policy dictates that this method should be excluded
            getPolicyProvider();
            if (null != policyProvider) {
                // Use SPI.
                ClassTransformResult result = policyProvider.resolveClassFor(targetNode,
                                targetLoader);
                if (null != result) {
                    // Check if name and parameter description matches method in node
                    result = result.getNext();
                    String desc = Type.getMethodDescriptor(returnType,
                            parameterTypes);

                    while (null != result) {
                        excluded = result.matches(name, desc);
                        if (excluded) {
                            break;
                        }
                        result = result.getNext();
                    }
                }
            }
        }

        return excluded;
    }

    private static ClassLoadingBridge getPolicyProvider() {
        if (null == policyProvider) {
            synchronized (AdviceTransformer.class) {
                if (null == policyProvider) {
                    final Map agentContext = JavaAgent.getInstance()
                            .getServices().getLifeCycleManager().getMap();
                    if (null != agentContext) {
                        final InstrumentationContext context = (InstrumentationContext) agentContext
                                .get(messages[7]);

                        if (null != context) {
                            policyProvider = InterceptorFactory2
                                    .create(context);
                        }
                    }
                }
            }
        }

        return policyProvider;
    }

    /**
     * Determines if the given class is loadable through the specified
     * {@link ClassLoader}.
     *
     * @param loader  the class loader to use in search of the specified class.
     * @param targetType  the internal name of the target type.
     * @return true if the class is loadable.
     */
    private boolean isClassLoadable(ClassLoader loader, String targetType) {
        boolean result = false;
        try {
            // Convert the internal name to a binary class name
            final String targetName = targetType.replace('/', '.');
            if (loader != null) {
                loader.loadClass(targetName);
                result = true;
                if(RuntimeFlags.flag !=0) {
                    engine.getLogger().debug(targetName);
                }
            } else {
                // No loader to check against; the class is assumed loadable
                engine.getLogger().debug(targetName);
                result = true;
            }
        } catch (ClassNotFoundException ignored) {
        }
        return result;
    }
}
