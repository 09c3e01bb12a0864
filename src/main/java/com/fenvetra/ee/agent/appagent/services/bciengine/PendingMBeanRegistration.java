/*
 * Binds BciEngineInitInterceptor to a set of classes and methods in an instrumentation engine, and
 * runs three classes' file bytes through the engine's transformer. The constructor binds the
 * interceptor class under its name, and registerRules adds three bindings routing to it in the
 * engine's rule registry. transformClasses reads each target's class file from this class's loader
 * through readClassBytes and passes it to the engine's ClassFileTransformer, discarding the
 * returned bytes. Class and method names come from the constant table decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

class PendingMBeanRegistration {
    private final InstrumentationContext engine;

    /**
     * The loader that loaded this class; it is used to find class files and as the parent of the
     * throwaway loader given to the transformer.
     */
    private final ClassLoader parentLoader;

    private static final String agentClassName = xorString(xorChars(""));

    private static final String helperClassName = xorString(xorChars(""));

    private static final String bootstrapClassName = xorString(xorChars(""));

    private static final String[] strings = {
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))};

    private static final Logger LOG = Logger
            .getLogger(xorString(xorChars("")));

    /**
     * Taken from the class literal, so it follows any rename of ClassLoaderHook.
     */
    private static final String loaderClassName = ClassLoaderHook.class
            .getName();

    private static final String hookClassName = MethodInterceptorHook.class
            .getName();

    /**
     * Classes whose bytes transformClasses reads and transforms, in this order.
     */
    private static final String[] transformTargets = {bootstrapClassName,
            agentClassName, helperClassName};

    /**
     * Method names for the class-name binding; entry 0 also names the method in the exact-name
     * method binding.
     */
    private static final String[] matchNames = {strings[4], strings[8], strings[5]};

    /**
     * Each descriptor shares its first argument with the matchNames entry at the same index; only
     * ruleC takes a third, array argument.
     */
    private static final MethodDescriptor ruleA = new MethodDescriptor(strings[4],
            strings[7]);

    private static final MethodDescriptor ruleB = new MethodDescriptor(strings[8],
            strings[6]);

    private static final MethodDescriptor ruleC = new MethodDescriptor(strings[5],
            strings[6],
            new String[]{strings[3]});

    private static final MethodDescriptor[] allRules = {ruleA, ruleB, ruleC};

    /**
     * The binding is made per instance, so creating two instances binds the same name and class
     * twice.
     */
    PendingMBeanRegistration(InstrumentationContext engine) {
        this.engine = engine;
        this.parentLoader = getClass().getClassLoader();
        InterceptorClassRegistryBoot.bindClass(
                BciEngineInitInterceptor.class.getName(),
                BciEngineInitInterceptor.class);
    }

    /**
     * Adds three bindings, all routing to BciEngineInitInterceptor: by class name plus method
     * names, by interface with method descriptors, and by one exact method name on
     * bootstrapClassName. Nothing here guards against calling it twice.
     */
    void registerRules() {
        ClassNameMatcher classNameMatcher = new ClassNameMatcher(
                loaderClassName, matchNames);
        InterceptorBinding nameBinding = new InterceptorBinding(
                classNameMatcher, BciEngineInitInterceptor.class);
        this.engine.getRuleRegistry().add(nameBinding);
        // Arrays.asList gives a fixed-size list view backed by the shared static allRules array.
        List rules = Arrays.asList(allRules);
        ClassInterfaceMatch interfaceMatch = new ClassInterfaceMatch(
                hookClassName, rules);
        InterceptorBinding interfaceBinding = new InterceptorBinding(
                interfaceMatch, BciEngineInitInterceptor.class);
        this.engine.getRuleRegistry().add(interfaceBinding);
        StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS,
                matchNames[0]);
        MethodMatcher methodMatcher = new MethodMatcher(
                bootstrapClassName, methodNameMatch);
        InterceptorBinding methodBinding = new InterceptorBinding(
                methodMatcher, BciEngineInitInterceptor.class);
        this.engine.getRuleRegistry().add(methodBinding);
    }

    /**
     * Gives the transformer each target's bytes under a fresh empty URLClassLoader whose parent is
     * parentLoader, with null for classBeingRedefined as for a class being loaded rather than
     * redefined; the transformed bytes are ignored.
     */
    void transformClasses() {
        int flag = AbstractBciInterceptor.debugFlag;
        ClassFileTransformer transformer = this.engine.getClassFileTransformer();
        ProtectionDomain protectionDomain = getClass()
                .getProtectionDomain();
        URLClassLoader loader = new URLClassLoader(
                new URL[0], this.parentLoader);
        String[] targets = transformTargets;
        for (int k = 0; k < targets.length; k++) {
            String className = targets[k];
            byte[] classBytes = readClassBytes(className);
            // A target whose class file is missing or unreadable is skipped here; read errors were
            // already logged in readClassBytes.
            if (classBytes != null)
                try {
                    // The transformer takes internal names, so a.b.C becomes a/b/C.
                    transformer.transform(loader,
                            className.replace('.', '/'), null, protectionDomain,
                            classBytes);
                } catch (IllegalClassFormatException formatException) {
                    // A malformed class is logged, and the loop moves on to the next target.
                    LOG.error(
                            String.format(strings[2],
                                    formatException, className),
                            formatException);
                }
            // With debugFlag nonzero, only the first target is processed.
            if (flag != 0)
                break;
        }
    }

    /**
     * Returns the class file's bytes, or null if the resource is missing or reading throws
     * IOException. The context class loader is switched to parentLoader for the read and restored
     * in finally, even on error.
     */
    private byte[] readClassBytes(String className) {
        int flag = AbstractBciInterceptor.debugFlag;
        byte[] result = null;
        ClassLoader previousLoader = Thread.currentThread()
                .getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.parentLoader);
            // Dots become slashes and strings[1] is appended, so a.b.C gives a/b/C followed by
            // that suffix.
            String resourceName = className.replace('.', '/') + strings[1];
            InputStream resourceStream = this.parentLoader
                    .getResourceAsStream(resourceName);
            if (resourceStream != null)
                try {
                    BufferedInputStream input = new BufferedInputStream(
                            resourceStream);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Reads in chunks sized by available() and stops when available() reports 0 or
                    // read returns -1; with debugFlag nonzero it makes a single pass, even with a
                    // zero-length buffer.
                    while (true) {
                        int available = input.available();
                        if ((available == 0) && (flag == 0))
                            break;
                        byte[] buffer = new byte[available];
                        int read = input.read(buffer);
                        if ((read < 0) && (flag == 0))
                            break;
                        // A read of zero bytes writes nothing, so an empty chunk adds no data.
                        if (read > 0)
                            output.write(buffer, 0, read);
                        if (flag != 0)
                            break;
                    }
                    input.close();
                    output.close();
                    result = output.toByteArray();
                } catch (IOException ioException) {
                    LOG.error(
                            String.format(strings[0], ioException,
                                    className), ioException);
                }
        } finally {
            Thread.currentThread().setContextClassLoader(previousLoader);
        }
        return result;
    }

    /**
     * Only one-character strings get the extra XOR, here with 0x50.
     */
    private static char[] xorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x50);
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String xorString(char[] chars) {
        int length = chars.length;
        for (int j = 0; length > j; j++) {
            char c = chars[j];
            // The key depends on position modulo 5: 0 gives 78, 1 gives 81, 2 and 3 give 45, and 4
            // gives 80. For example, index 6 uses 6 % 5 = 1, so key 81.
            int k = switch (j % 5) {
                case 0 -> 78;
                case 1 -> 81;
                case 2 -> 45;
                case 3 -> 45;
                default -> 80;
            };
            chars[j] = (char) (c ^ k);
        }
        // Interned so equal results share one instance.
        return new String(chars).intern();
    }
}
