/*
 * Part of the stand-in for the Firebase Realtime Database client: converts between app values
 * and tree nodes, as the real client's bean mapping does.
 *
 * Writing (toTree): null -> nothing; String and Boolean as they are; whole numbers -> Long;
 * Float/Double -> Double; Character and enums -> String; Map -> children by key; a List,
 * Collection or array -> children "0", "1", ...; any other object is a bean: each public getter
 * (getX / isX, property name with its first letter lower-cased) and each public field becomes a
 * child. Null values are dropped and empty maps vanish.
 *
 * Reading (fromTree): into String, Boolean, the number types (boxed or primitive), enums, Map,
 * List, Object (plain maps and lists), or a bean class, which needs a no-argument constructor and
 * is filled through public setters setX, public fields, or a field of a property that has a
 * public getter; names match exactly, or else ignoring case. Children with no matching property
 * are ignored. A value of the wrong kind gives a DatabaseException, as in the real client.
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {
    }

    // ---- writing ----

    static Object toTree(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid value: NaN and Infinity are not allowed");
            }
            return d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> children = Tree.newMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                String key = (String) entry.getKey();
                Tree.checkKey(key, key);
                putChild(children, key, toTree(entry.getValue()));
            }
            return frozen(children);
        }
        if (value instanceof Collection) {
            return listToTree(new ArrayList<Object>((Collection<?>) value));
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(value, i));
            }
            return listToTree(list);
        }
        return beanToTree(value);
    }

    private static Object listToTree(List<Object> list) {
        TreeMap<String, Object> children = Tree.newMap();
        for (int i = 0; i < list.size(); i++) {
            putChild(children, Integer.toString(i), toTree(list.get(i)));
        }
        return frozen(children);
    }

    private static Object beanToTree(Object bean) {
        Class<?> type = bean.getClass();
        TreeMap<String, Object> children = Tree.newMap();
        for (Method method : type.getMethods()) {
            String name = getterProperty(method);
            if (name == null) {
                continue;
            }
            try {
                method.setAccessible(true);
                putChild(children, name, toTree(method.invoke(bean)));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to read property " + name + " of " + type.getName(), e);
            }
        }
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                    || children.containsKey(field.getName())) {
                continue;
            }
            try {
                putChild(children, field.getName(), toTree(field.get(bean)));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to read field " + field.getName() + " of " + type.getName(), e);
            }
        }
        return frozen(children);
    }

    private static void putChild(Map<String, Object> children, String key, Object node) {
        if (node != null) {
            children.put(key, node);
        }
    }

    private static Object frozen(TreeMap<String, Object> children) {
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    /** The property name of a public getter, or null if method is not one. */
    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.isBridge()
                || method.isSynthetic()) {
            return null;
        }
        String name = method.getName();
        Class<?> returns = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && returns != void.class) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (returns == boolean.class || returns == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    // ---- reading ----

    static Object fromTree(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return plain(node);
        }
        if (raw == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw cannotConvert(node, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw cannotConvert(node, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            return toNumber(node, raw);
        }
        if (raw.isEnum()) {
            if (node instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(node)) {
                        return constant;
                    }
                }
                throw new DatabaseException("Could not find enum value of " + raw.getName() + " for value \"" + node + "\"");
            }
            throw cannotConvert(node, raw);
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(node instanceof Map)) {
                throw cannotConvert(node, raw);
            }
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), fromTree(entry.getValue(), valueType));
            }
            return map;
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            Type elementType = typeArgument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object element : asList(node)) {
                list.add(fromTree(element, elementType));
            }
            return list;
        }
        if (!(node instanceof Map)) {
            throw cannotConvert(node, raw);
        }
        return treeToBean((Map<?, ?>) node, raw);
    }

    private static Object treeToBean(Map<?, ?> node, Class<?> type) {
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument "
                    + "constructor. If you are using ProGuard, make sure these constructors are not stripped.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + type.getName(), e);
        }

        Map<String, Method> setters = new HashMap<>();
        Map<String, Method> settersIgnoringCase = new HashMap<>();
        java.util.Set<String> getterNames = new java.util.HashSet<>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers()) && name.startsWith("set") && name.length() > 3
                    && method.getParameterTypes().length == 1 && !method.isBridge()) {
                String property = decapitalize(name.substring(3));
                setters.put(property, method);
                settersIgnoringCase.put(property.toLowerCase(Locale.ROOT), method);
            }
            String getter = getterProperty(method);
            if (getter != null) {
                getterNames.add(getter.toLowerCase(Locale.ROOT));
            }
        }
        Map<String, Field> fields = new HashMap<>();
        Map<String, Field> fieldsIgnoringCase = new HashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                String lower = field.getName().toLowerCase(Locale.ROOT);
                // a public field, or the field behind a property with a public getter
                if (Modifier.isPublic(modifiers) || getterNames.contains(lower)) {
                    if (!fields.containsKey(field.getName())) {
                        fields.put(field.getName(), field);
                    }
                    if (!fieldsIgnoringCase.containsKey(lower)) {
                        fieldsIgnoringCase.put(lower, field);
                    }
                }
            }
        }

        for (Map.Entry<?, ?> entry : node.entrySet()) {
            String key = (String) entry.getKey();
            String lower = key.toLowerCase(Locale.ROOT);
            Method setter = setters.get(key);
            if (setter == null) {
                setter = settersIgnoringCase.get(lower);
            }
            try {
                if (setter != null) {
                    Object value = fromTree(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    setter.setAccessible(true);
                    setter.invoke(bean, value);
                    continue;
                }
                Field field = fields.get(key);
                if (field == null) {
                    field = fieldsIgnoringCase.get(lower);
                }
                if (field != null) {
                    Object value = fromTree(entry.getValue(), field.getGenericType());
                    field.setAccessible(true);
                    field.set(bean, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not set property " + key + " of " + type.getName(), e);
            }
        }
        return bean;
    }

    private static Object toNumber(Object node, Class<?> type) {
        if (!(node instanceof Number)) {
            throw cannotConvert(node, type);
        }
        Number number = (Number) node;
        if (type == Integer.class || type == int.class) {
            long value = number.longValue();
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE || (node instanceof Double
                    && number.doubleValue() != value)) {
                throw new DatabaseException("Numeric value out of 32-bit integer range or not whole: " + node);
            }
            return (int) value;
        }
        if (type == Long.class || type == long.class) {
            if (node instanceof Double && number.doubleValue() != number.longValue()) {
                throw new DatabaseException("Numeric value is not a whole number: " + node);
            }
            return number.longValue();
        }
        if (type == Double.class || type == double.class || type == Number.class) {
            return number.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        if (type == Short.class || type == short.class) {
            return number.shortValue();
        }
        if (type == Byte.class || type == byte.class) {
            return number.byteValue();
        }
        throw cannotConvert(node, type);
    }

    /** A node as plain Java values: leaves, HashMaps, and ArrayLists for array-like maps. */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (looksLikeList(map)) {
            List<Object> list = new ArrayList<>();
            for (Object element : asList(map)) {
                list.add(plain(element));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return result;
    }

    /** Integer keys from 0 with at most as many gaps as entries, as the real client decides. */
    private static boolean looksLikeList(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            String k = (String) key;
            if (k.isEmpty() || k.length() > 9 || (k.length() > 1 && k.charAt(0) == '0')) {
                return false;
            }
            for (int i = 0; i < k.length(); i++) {
                if (!Character.isDigit(k.charAt(i))) {
                    return false;
                }
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        return !map.isEmpty() && max < 2 * map.size();
    }

    private static List<Object> asList(Object node) {
        if (!(node instanceof Map)) {
            throw cannotConvert(node, List.class);
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (!looksLikeList(map)) {
            return new ArrayList<Object>(map.values());
        }
        int max = -1;
        for (Object key : map.keySet()) {
            max = Math.max(max, Integer.parseInt((String) key));
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(map.get(Integer.toString(i)));
        }
        return list;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Arrays are not supported, use Lists instead");
        }
        return Object.class; // type variables
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) {
                return arguments[index];
            }
        }
        return Object.class;
    }

    private static DatabaseException cannotConvert(Object node, Class<?> type) {
        String from = node instanceof Map ? "a map" : node.getClass().getName();
        return new DatabaseException("Failed to convert value of type " + from + " to " + type.getName());
    }
}
