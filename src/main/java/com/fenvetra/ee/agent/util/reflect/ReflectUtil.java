package com.fenvetra.ee.agent.util.reflect;

import java.util.Map;

public class ReflectUtil {
    public static int controlFlag;

    public static final Class[] NO_PARAMETER_TYPES = new Class[0];
    public static final Class[] NO_PARAM_TYPES = NO_PARAMETER_TYPES;
    public static final Class[] NO_PARAMS = NO_PARAMETER_TYPES;
    public static final Class[] noParameterTypes = NO_PARAMETER_TYPES;
    public static final Object[] NO_ARGUMENTS = new Object[0];
    public static final Object[] NO_ARGS = NO_ARGUMENTS;
    public static final Object[] noArguments = NO_ARGUMENTS;
    public static final Class[] DEFAULT_PARAMETER_TYPES = NO_PARAMETER_TYPES;
    public static final Class[] DEFAULT_PARAM_TYPES = NO_PARAMETER_TYPES;
    public static final Object[] DEFAULT_ARGUMENTS = NO_ARGUMENTS;
    public static final Object[] DEFAULT_ARGS = NO_ARGUMENTS;

    public static final Class[] STRING_TYPES = new Class[]{String.class};
    public static final Class[] STRING_PARAM = STRING_TYPES;
    public static final Class[] STRING_PARAM_TYPES = STRING_TYPES;
    public static final Class[] STRING_PARAMETER_TYPES = STRING_TYPES;
    public static final Class[] SINGLE_STRING_TYPES = STRING_TYPES;
    public static final Class[] ONE_ARG_TYPES = STRING_TYPES;
    public static final Class[] ARG_TYPES = STRING_TYPES;
    public static final Class[] singleArgTypes = STRING_TYPES;
    public static final Class[] stringArgTypes = STRING_TYPES;
    public static final Class[] stringTypes = STRING_TYPES;

    public static final Class[] TWO_STRING_TYPES = new Class[]{String.class, String.class};
    public static final Class[] TWO_STRING_PARAMS = TWO_STRING_TYPES;
    public static final Class[] TWO_STRING_PARAM_TYPES = TWO_STRING_TYPES;
    public static final Class[] STRING_STRING_PARAM_TYPES = TWO_STRING_TYPES;
    public static final Class[] DOUBLE_STRING_TYPES = TWO_STRING_TYPES;
    public static final Class[] TWO_ARG_TYPES = TWO_STRING_TYPES;

    public static final Class[] STRING_OBJECT_PARAMS = new Class[]{String.class, Object.class};
    public static final Class[] OBJECT_PARAMETER_TYPES = new Class[]{Object.class};
    public static final Class[] objectParamTypes = OBJECT_PARAMETER_TYPES;
    public static final Class[] INT_PARAM_TYPES = new Class[]{Integer.TYPE};
    public static final Class[] intParameterTypes = INT_PARAM_TYPES;
    public static final Class[] BOOLEAN_TYPES = new Class[]{Boolean.TYPE};
    public static final Class[] BOOLEAN_PARAM_TYPES = BOOLEAN_TYPES;
    public static final Class[] CLASS_PARAM = new Class[]{Class.class};
    public static final Class[] mapParameterTypes = new Class[]{Map.class};
}
