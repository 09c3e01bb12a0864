/*
 * Installs a handler and an interceptor on a connection object entirely by reflection, after
 * making sure a set of filter classes can be loaded from a given class loader. install first calls
 * injectFilterClasses. It then loads the handler and interceptor classes from the connection's own
 * class loader, configures each one with invokeWithStrings, and registers each through a public
 * method looked up on the connection. Any filter class that the loader lacks is defined into it
 * from the class-file bytes that readClassBytes returns. The static toggleFlag and
 * AFastMethodInterceptor.stateFlag are read and flipped across injectFilterClasses and
 * readClassBytes, so each of those methods can change the flag that the other one tests.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMFilterHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMHtmlParserHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.fileupload.util.Streams;

public class EUMInjector {

    /**
     * Static fields initialize in textual order, so this line and the two name constants below run
     * before strings is assigned.
     */
    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));

    public static final String agentClassName = decodeString(
            toXorChars(""));

    static final String handlerClassName = decodeString(
            toXorChars(""));

    static final String interceptorClassName = decodeString(
            toXorChars(""));

    /**
     * These types match the arguments built in defineClassIfMissing: the class name, the
     * class-file bytes, an offset and a length.
     */
    private static final Class[] hookParamTypes = new Class[]{String.class, byte[].class,  Integer.TYPE, Integer.TYPE};

    /**
     * Every exception is logged and swallowed, so a failure part-way through leaves earlier steps
     * in place, such as a handler that is configured but never registered.
     */
    public static void install(Object connection, ClassLoader classLoader){
        try{
            //make sure the filter classes are in the class loader.
            injectFilterClasses(classLoader);

            // This class is loaded through the connection's class loader, not through the
            // classLoader argument that received the filter classes.
            Class handler = connection.getClass().getClassLoader().loadClass(handlerClassName);
            // newInstance needs an accessible no-argument constructor; any exception it throws
            // goes to the outer catch.
            Object handlerInstance = handler.newInstance();

            ReflectionHelper.invokeWithStrings(handlerInstance, new String[]{strings[5]});

            // The handler is given this module's EUMInjectedFilter class name, and
            // injectFilterClasses has just made sure that class can be loaded from classLoader.
            ReflectionHelper.invokeWithStrings(handlerInstance, new String[]{strings[10] + EUMInjectedFilter.class.getName() + ""});
            //set up the interceptor
            Class interceptor = connection.getClass().getClassLoader().loadClass(interceptorClassName);
            Object interceptorInstance = interceptor.newInstance();

            ReflectionHelper.invokeWithStrings(interceptorInstance, new String[]{strings[5]});
            // If the strings[7] call throws ReflectionException, the strings[9] call is tried
            // instead; if that one fails too, the outer catch handles it.
            try{
                ReflectionHelper.invokeWithStrings(interceptorInstance, new String[]{strings[7]});
            }catch(ReflectionException e){
                ReflectionHelper.invokeWithStrings(interceptorInstance, new String[]{strings[9]});
            }
            //tell the connection about the handler
            Method registerHandlerMethod = connection.getClass().getMethod(strings[6],handler);
            registerHandlerMethod.invoke(connection, handlerInstance);
            //tell the connection about the interceptor
            Method registerInterceptorMethod = connection.getClass().getMethod(strings[8],interceptor);
            registerInterceptorMethod.invoke(connection, interceptorInstance);

        } catch (Exception e) {
            log.error(e, e);
        }
    }

    //this method will make sure the classloader has the filter classes in it. If it doesn't, we'll define this module's version of them into the classloader
    public static void injectFilterClasses(ClassLoader classLoader) throws Exception{
        // The entry value is captured because readClassBytes, called during the defines below, may
        // flip toggleFlag before the check after the block.
        boolean b = toggleFlag;
        // Locking on the loader makes concurrent injections into the same loader run one at a
        // time, so two threads do not both see a class as missing and define it.
        synchronized (classLoader) {
            // Each call does nothing when the loader already resolves the class, whether by itself
            // or through its parents.
            defineClassIfMissing(classLoader, EUMHtmlParserHelper.class);
            defineClassIfMissing(classLoader, EUMFilterHelper.class);
            defineClassIfMissing(classLoader, EUMHtmlParser.MyCharBuffer.class);
            defineClassIfMissing(classLoader, EUMInjectedFilter.class);
            defineClassIfMissing(classLoader, EUMInjectedFilter.OutputDelegate.class);
            defineClassIfMissing(classLoader, EUMInjectedFilter.MyHttpServletResponse.class);
            defineClassIfMissing(classLoader, EUMInjectedFilter.MyPrintWriter.class);
            defineClassIfMissing(classLoader, EUMInjectedFilter.MyServletOutputStream.class);
            defineClassIfMissing(classLoader, EUMInjectedFilter.MyServletResponseWrapper.class);
            log.info(strings[4] + classLoader.getClass().getName() + "" + classLoader.hashCode());
        }
        // stateFlag is flipped only when toggleFlag was true on entry, whatever happened to it
        // during the defines.
        if (b) {
            AFastMethodInterceptor.stateFlag = !AFastMethodInterceptor.stateFlag;
        }
    }

    private static void defineClassIfMissing(ClassLoader classLoader, Class clazz) throws Exception{
        try{
            // A successful load, including one through parent delegation, means the class is
            // already visible, so nothing is defined.
            classLoader.loadClass(clazz.getName());
        }catch(ClassNotFoundException e){
            //the clazz is missing from the classloader, so go ahead and load its class file and define it in the classloader
            byte[] b = readClassBytes(clazz);
            // The declared method is looked up by the names in strings[2] and strings[1] with
            // hookParamTypes; setAccessible is needed because getDeclaredMethod can return a
            // non-public method.
            Method defineMtd = Class.forName(strings[2]).getDeclaredMethod(strings[1], hookParamTypes);
            defineMtd.setAccessible(true);
            try {
                // Offset 0 and length b.length pass the whole class file.
                Object[] p = {clazz.getName(), b, new Integer(0), new Integer(b.length)};
                try {
                    defineMtd.invoke(classLoader, p);
                } catch (InvocationTargetException ite) {
                    // A LinkageError is tolerated only when its message contains strings[0]; any
                    // other cause, or no cause, is rethrown.
                    if (ite.getCause() != null && ite.getCause() instanceof LinkageError) {
                        String message = ite.getCause().getMessage();

                        if (!message.contains(strings[0])) {
                            throw ite;
                        }
                    } else {
                        throw ite;
                    }
                }
            }
            finally {
                // Accessibility is reset even when the invoke throws.
                defineMtd.setAccessible(false);
            }
        }
    }

    public static boolean toggleFlag;

    /**
     * Reads the class file of clazz as a resource from clazz's own class loader and returns its
     * bytes. As a side effect, it sets toggleFlag to the opposite of its entry value when
     * stateFlag is set.
     */
    public static byte[] readClassBytes(Class clazz) throws IOException {
        boolean b = toggleFlag;
        // For example, com.x.Foo becomes "com/x/Foo" followed by strings[3]; a nested class keeps
        // its '$', as in com/x/Foo$Bar.
        String className = clazz.getName().replace('.', '/') + strings[3];
        InputStream classInputStream = clazz.getClassLoader().getResourceAsStream(className);
        byte [] r;

        try {
            ByteArrayOutputStream classOutputStream = new ByteArrayOutputStream();
            // The false argument tells Streams.copy not to close the input stream, so the finally
            // block below closes it.
            Streams.copy(classInputStream, classOutputStream, false);
            r = classOutputStream.toByteArray();
        }
        finally {
            classInputStream.close();
        }
        if (AFastMethodInterceptor.stateFlag) {
            toggleFlag = !b;
        }
        return r;
    }

    /**
     * Changes only single-character input, XORing it with 0x6c; for example, 'A' (65) becomes 45.
     * An empty array or an array of two or more characters is returned unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string with a five-character repeating key
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    /**
     * Assigned last among the static fields; only method bodies read this array, and they run
     * after class initialization has finished.
     */
    private static final String[] strings = new String[]{decodeString(
            toXorChars("")),

            decodeString(
                    toXorChars("")),

            decodeString(
                    toXorChars("")),

            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
            decodeString(
                    toXorChars("")),
    };
}
