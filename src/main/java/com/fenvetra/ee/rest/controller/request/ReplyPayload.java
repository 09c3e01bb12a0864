package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Decodes the payload elements of a controller reply into the objects that the request exposes.
 * Layout: one element a payload, named after its setter's property; scalar fields as attributes or as
 * child elements with a {@code value} attribute or text; arrays and collections as one child element an item;
 * maps as one child element an entry, keyed by its {@code key} attribute; a {@code class} attribute names the
 * concrete type where the declared one is abstract.
 */
final class ReplyPayload {
    static final String CLASS = "class";
    static final String KEY = "key";
    static final String VALUE = "value";

    private ReplyPayload() {
    }

    static Element parse(String xml) {
        if (xml == null || xml.indexOf('<') < 0) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    static Element child(Element root, String name) {
        for (Element element : root == null ? new ArrayList<Element>() : children(root)) {
            if (element.getNodeName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    static void bind(Element root, Object target, AgentLogger logger) {
        if (root == null) {
            return;
        }
        for (Element element : children(root)) {
            Method setter = setter(target.getClass(), element.getNodeName());
            if (setter == null) {
                continue;
            }
            try {
                setter.invoke(target, decode(element, setter.getGenericParameterTypes()[0], null));
            } catch (Exception e) {
                if (logger != null) {
                    logger.warn("Cannot read " + element.getNodeName() + " from the controller reply: " + e);
                }
            }
        }
    }

    private static Method setter(Class<?> type, String property) {
        for (Method method : type.getMethods()) {
            if (method.getParameterTypes().length == 1 && method.getName().equalsIgnoreCase("set" + property)) {
                return method;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Object decode(Element element, Type type, Map<TypeVariable<?>, Type> bindings) throws ReflectiveOperationException {
        if (type instanceof TypeVariable) {
            Type bound = bindings == null ? null : bindings.get(type);
            type = bound != null ? bound : Object.class;
        }
        Class<?> raw = rawClass(type);
        String concrete = element.getAttribute(CLASS);
        if (!concrete.isEmpty()) {
            Class<?> named = Class.forName(concrete, false, ReplyPayload.class.getClassLoader());
            if (raw.isAssignableFrom(named)) {
                raw = named;
                type = named;
            }
        }
        if (isScalar(raw)) {
            String text = element.hasAttribute(VALUE) ? element.getAttribute(VALUE) : element.getTextContent();
            return scalar(text, raw);
        }
        if (raw.isArray()) {
            Type component = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
                    : raw.getComponentType();
            List<Element> items = children(element);
            Object array = Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, decode(items.get(i), component, bindings));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> collection = isConcrete(raw) ? (Collection<Object>) instantiate(raw)
                    : Set.class.isAssignableFrom(raw) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (Element item : children(element)) {
                collection.add(decode(item, argument(type, 0), bindings));
            }
            return collection;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> map = isConcrete(raw) ? (Map<Object, Object>) instantiate(raw) : new LinkedHashMap<Object, Object>();
            for (Element entry : children(element)) {
                map.put(scalar(entry.getAttribute(KEY), rawClass(argument(type, 0))), decode(entry, argument(type, 1), bindings));
            }
            return map;
        }
        if (!isConcrete(raw)) {
            return null;
        }
        Object value = instantiate(raw);
        Map<TypeVariable<?>, Type> own = bindings(type);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            Field field = field(raw, attribute.getNodeName());
            if (field != null && isScalar(field.getType())) {
                field.set(value, scalar(attribute.getNodeValue(), field.getType()));
            }
        }
        for (Element item : children(element)) {
            Field field = field(raw, item.getNodeName());
            if (field != null) {
                field.set(value, decode(item, field.getGenericType(), own));
            }
        }
        return value;
    }

    private static Object instantiate(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (chosen == null || constructor.getParameterTypes().length < chosen.getParameterTypes().length) {
                chosen = constructor;
            }
        }
        Class<?>[] parameters = chosen.getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = parameters[i].isPrimitive() ? scalar("0", parameters[i]) : null;
        }
        chosen.setAccessible(true);
        return chosen.newInstance(arguments);
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Map<TypeVariable<?>, Type> bindings(Type type) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<TypeVariable<?>, Type>();
        if (type instanceof ParameterizedType) {
            TypeVariable<?>[] variables = rawClass(type).getTypeParameters();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            for (int i = 0; i < variables.length && i < arguments.length; i++) {
                bindings.put(variables[i], arguments[i]);
            }
        }
        return bindings;
    }

    private static Type argument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }

    private static boolean isConcrete(Class<?> type) {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }

    private static boolean isScalar(Class<?> type) {
        return type.isPrimitive() || type == Object.class || type == String.class || type == byte[].class || type.isEnum()
                || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object scalar(String text, Class<?> type) {
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (text == null || text.trim().isEmpty()) {
            return type.isPrimitive() ? scalar("0", type) : null;
        }
        String value = text.trim();
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf("1".equals(value) || Boolean.parseBoolean(value));
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value);
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(value);
        }
        if (type == char.class || type == Character.class) {
            return Character.valueOf(value.charAt(0));
        }
        if (type == byte[].class) {
            return Base64.getDecoder().decode(value);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
