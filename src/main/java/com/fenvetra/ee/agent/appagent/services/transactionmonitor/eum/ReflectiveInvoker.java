/*
 * Wraps one object and calls its methods by name through reflection. invokeMethod resolves the
 * method with ReflectionUtil.findMethod on the target's class and invokes it with the given
 * arguments. getTarget returns the wrapped object to other code in this package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ReflectiveInvoker {
    private Object target;
    private static final String strings;
    static {
        char[] chars = "".toCharArray();
        int len = chars.length;
        for(int i=0; i < len; i++) {
            final char Stringskey[] = {
                    '.', 'z', '5', 'h', '6'
            };
            chars[i] = ((char) (chars[i] ^ Stringskey[(i % Stringskey.length)]));
        }
        strings = new String(chars).intern();
    }

    /**
     * Wraps a target object for reflective method invocation.
     *
     * @param target the object to invoke methods on
     */
    public ReflectiveInvoker(Object target) {
        this.target = target;
    }

    public Object invokeMethod(String methodName, Class[] parameterTypes, Object... args) throws ReflectionException, InvocationTargetException, IllegalAccessException {
        // With null parameterTypes, each argument's runtime class is used, so a null argument
        // throws NullPointerException, and an ArrayList passed where a List is declared is looked
        // up as ArrayList.
        if (parameterTypes == null) {
            // derive the parameter types from the runtime classes of the arguments
            parameterTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                parameterTypes[i] = args[i].getClass();
            }
        }
        // An empty type array is handed to findMethod as null rather than as a zero-length array.
        Method method = ReflectionUtil.findMethod(target.getClass().getName(), methodName, target, parameterTypes.length != 0 ? parameterTypes : null);

        if (method!=null) {
            return method.invoke(target, args);
        }

        // A missing method becomes NoSuchMethodError, an Error rather than the declared
        // ReflectionException, so catching only the declared exceptions does not stop it.
        throw new NoSuchMethodError(methodName + strings + target.getClass().getName());
    }



    /** Package-level access to the wrapped target. */
    static Object getTarget(ReflectiveInvoker invoker){
        return invoker.target;
    }
}
