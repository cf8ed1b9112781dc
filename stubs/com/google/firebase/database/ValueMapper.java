// Stand-in for Firebase Realtime Database's value mapping: turns what the app writes (values,
// maps, lists, enums and beans) into the stored plain tree, and reads stored values back as plain
// Java objects or into the asked class (a plain value, or a bean filled through its setters).
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class ValueMapper {

    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private ValueMapper() {
    }

    /*----------------------------------- writing -----------------------------------------------*/

    /**
     * Returns the stored form of a value: String, Boolean, Long, Double (a whole number is kept as
     * Long, as the server does) or a TreeMap in key order; lists become maps keyed "0", "1", ...;
     * nulls and empty maps are dropped; ServerValue.TIMESTAMP becomes now.
     */
    static Object toPlain(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid number: " + d);
            }
            return d == (double) (long) d ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> out = new TreeMap<>(LocalDatabase.KEY_ORDER);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && map.containsKey(".sv")) {
                if ("timestamp".equals(map.get(".sv"))) return now;
                throw new DatabaseException("Unknown server value: " + map.get(".sv"));
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                putPlain(out, (String) entry.getKey(), entry.getValue(), now);
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putPlain(out, String.valueOf(index++), item, now);
            }
        } else {
            Bean bean = bean(value.getClass());
            if (bean.getters.isEmpty()) {
                throw new DatabaseException("No properties to write found on class " + value.getClass().getName());
            }
            for (Map.Entry<String, Method> getter : bean.getters.entrySet()) {
                putPlain(out, getter.getKey(), invoke(getter.getValue(), value), now);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putPlain(Map<String, Object> out, String key, Object value, long now) {
        Object plain = toPlain(value, now);
        if (plain != null) out.put(key, plain);
    }

    /*----------------------------------- reading -----------------------------------------------*/

    /**
     * Returns a stored node as the app sees it: maps as HashMap, except that a map whose keys are
     * all indexes and which fills more than half of 0..max comes back as a List (gaps are null).
     */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = LocalDatabase.intKey((String) key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size() - 1) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(null);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                list.set(Integer.parseInt((String) entry.getKey()), toJava(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            out.put((String) entry.getKey(), toJava(entry.getValue()));
        }
        return out;
    }

    /** Converts a value from toJava into the asked class: a number, boolean or String as it is, or a bean. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> cls) {
        if (value == null || cls == Object.class) return (T) value;
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls) || cls == Boolean.class) return (T) convertPrimitive(value, cls);
        if (cls == String.class) {
            if (value instanceof String) return (T) value;
            throw failed(value, "String");
        }
        if (!(value instanceof Map)) throw failed(value, cls.getName());
        return (T) toBean((Map<String, Object>) value, cls);
    }

    private static Object convertPrimitive(Object value, Class<?> cls) {
        if (cls == Boolean.class || cls == boolean.class) {
            if (value instanceof Boolean) return value;
            throw failed(value, "boolean");
        }
        if (!(value instanceof Number)) throw failed(value, cls.getSimpleName());
        Number number = (Number) value;
        if (cls == Double.class || cls == double.class) return number.doubleValue();
        if (cls == Long.class || cls == long.class) return number.longValue();
        if (cls == Integer.class || cls == int.class) return number.intValue();
        throw failed(value, cls.getName());
    }

    private static Object toBean(Map<String, Object> map, Class<?> cls) {
        Bean bean = bean(cls);
        Object instance;
        try {
            instance = cls.getConstructor().newInstance();
        } catch (Exception e) {
            throw new DatabaseException("Could not create " + cls.getName() + ": " + e, e);
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Method setter = bean.setters.get(entry.getKey());
            if (setter != null) {
                invoke(setter, instance, convert(entry.getValue(), setter.getParameterTypes()[0]));
            } else {
                Log.w("Firebase", "No setter for " + entry.getKey() + " found on class " + cls.getName());
            }
        }
        return instance;
    }

    private static DatabaseException failed(Object value, String type) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type);
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Calling " + method + " failed: " + e.getCause(), e.getCause());
        }
    }

    /*----------------------------------- bean rules --------------------------------------------*/

    /**
     * The properties of a class: public getters (getX, isX; isIsOpen is property "isOpen") and
     * public setters (setX), each left out when marked @Exclude. A name drops its prefix and
     * lower-cases its leading capitals (getURL is "url", getCompanyURL "companyURL").
     */
    private static final class Bean {
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Method> setters = new HashMap<>();
    }

    private static Bean bean(Class<?> cls) {
        Bean bean = BEANS.get(cls);
        if (bean != null) return bean;
        bean = new Bean();
        for (Method method : cls.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
                    || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Exclude.class)) continue;
            String name = method.getName();
            int params = method.getParameterTypes().length;
            if (params == 0 && method.getReturnType() != void.class) {
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && !Character.isLowerCase(name.charAt(prefix))) {
                    bean.getters.put(propertyName(name, prefix), method);
                }
            } else if (params == 1 && name.startsWith("set") && name.length() > 3 && !Character.isLowerCase(name.charAt(3))) {
                bean.setters.put(propertyName(name, 3), method);
            }
        }
        BEANS.put(cls, bean);
        return bean;
    }

    private static String propertyName(String methodName, int prefix) {
        char[] chars = methodName.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
