/*
 * Part of the stand-in for the Firebase Realtime Database client: converts the app's values to
 * tree nodes and back, as the real client's bean mapping does for them. Leaves (String, Boolean,
 * numbers) stay as they are; a bean is written as one child per public getter getX (property x)
 * that has a value, and read back through its no-argument constructor and the public setters setX
 * whose property names match the children.
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        TreeMap<String, Object> children = Tree.newMap();
        try {
            for (Method method : value.getClass().getMethods()) {
                String property = property(method, "get", 0);
                Object child = property == null ? null : toTree(method.invoke(value));
                if (child != null) {
                    children.put(property, child);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not read " + value.getClass().getName(), e);
        }
        return children.isEmpty() ? null : Collections.unmodifiableSortedMap(children);
    }

    static <T> T fromTree(Object node, Class<T> type) {
        if (!(node instanceof Map)) {
            // A leaf is cast as stored, so reading an Integer as Long.class throws
            // ClassCastException; the Firebase mapper converts between number types.
            return type.cast(node);
        }
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                String property = property(method, "set", 1);
                Object child = property == null ? null : ((Map<?, ?>) node).get(property);
                if (child != null) {
                    method.invoke(bean, child);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not convert a value to " + type.getName(), e);
        }
    }

    /** The property a public getX or setX method stands for, or null for any other method. */
    private static String property(Method method, String prefix, int parameters) {
        // Only getX and setX count here; isX getters, public fields and the @Exclude and
        // @PropertyName annotations, which Firebase honours, are ignored.
        String name = method.getName();
        if (!name.startsWith(prefix) || name.length() == prefix.length() || method.getParameterCount() != parameters
                || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
            return null;
        }
        return Character.toLowerCase(name.charAt(3)) + name.substring(4);
    }
}
