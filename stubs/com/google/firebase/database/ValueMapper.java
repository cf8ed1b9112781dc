// Stand-in for Firebase Realtime Database's value mapping: turns what the app writes (values,
// maps, lists, enums and beans) into the stored plain tree, and reads stored values back as plain
// Java objects or into the asked class with Firebase's bean rules.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class ValueMapper {

    private static final int MAX_DEPTH = 500;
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
        return toPlain(value, now, 0);
    }

    private static Object toPlain(Object value, long now, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DatabaseException("Exceeded maximum depth of " + MAX_DEPTH + ", which likely indicates there's an object cycle");
        }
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
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                putPlain(out, (String) entry.getKey(), entry.getValue(), now, depth);
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putPlain(out, String.valueOf(index++), item, now, depth);
            }
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else if (value instanceof Character) {
            throw new DatabaseException("Characters are not supported, please use Strings");
        } else {
            Bean bean = bean(value.getClass());
            if (bean.getters.isEmpty() && bean.fields.isEmpty()) {
                throw new DatabaseException("No properties to serialize found on class " + value.getClass().getName());
            }
            for (Map.Entry<String, Method> getter : bean.getters.entrySet()) {
                putPlain(out, getter.getKey(), invoke(getter.getValue(), value), now, depth);
            }
            for (Map.Entry<String, Field> field : bean.fields.entrySet()) {
                if (bean.getters.containsKey(field.getKey())) continue;
                try {
                    putPlain(out, field.getKey(), field.getValue().get(value), now, depth);
                } catch (IllegalAccessException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putPlain(Map<String, Object> out, String key, Object value, long now, int depth) {
        Object plain = toPlain(value, now, depth + 1);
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

    /** Converts a value from toJava into the asked type (class, List<X> or Map<String, X>). */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] args = parameterized.getActualTypeArguments();
            if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
                if (!(value instanceof List)) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + value.getClass());
                }
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(convert(item, args[0]));
                return (T) list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (args[0] != String.class) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + args[0]);
                }
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), args[1]));
                }
                return (T) map;
            }
            return (T) convertToClass(value, raw);
        }
        if (type instanceof Class) return (T) convertToClass(value, (Class<?>) type);
        if (type instanceof WildcardType) return convert(value, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return (T) value;
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        throw new DatabaseException("Unknown type encountered: " + type);
    }

    private static Object convertToClass(Object value, Class<?> cls) {
        if (cls == Object.class) return value;
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) return convertNumber(value, cls);
        if (cls == String.class) {
            if (value instanceof String) return value;
            throw failed(value, "String");
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (value instanceof Boolean) return value;
            throw failed(value, "boolean");
        }
        if (cls.isEnum()) {
            if (!(value instanceof String)) throw failed(value, cls.getName());
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw new DatabaseException("Could not find enum value of " + cls.getName() + " for value \"" + value + "\"");
        }
        if (cls.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (value instanceof Map) return value;
            throw failed(value, "Map");
        }
        if (Collection.class.isAssignableFrom(cls)) {
            if (value instanceof List) return value;
            throw failed(value, "List");
        }
        return toBean(asMap(value), cls);
    }

    private static Object convertNumber(Object value, Class<?> cls) {
        if (cls == boolean.class) return convertToClass(value, Boolean.class);
        if (!(value instanceof Number)) throw failed(value, cls.getSimpleName());
        Number number = (Number) value;
        double d = number.doubleValue();
        if (cls == Double.class || cls == double.class) return d;
        if (cls == Float.class || cls == float.class) return number.floatValue();
        if (cls == Long.class || cls == long.class) {
            if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) throw failed(value, "long");
            return number.longValue();
        }
        if (cls == Integer.class || cls == int.class) {
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw failed(value, "int");
            return number.intValue();
        }
        if (cls == Short.class || cls == short.class) return number.shortValue();
        if (cls == Byte.class || cls == byte.class) return number.byteValue();
        if (cls == Number.class) return number;
        throw failed(value, cls.getName());
    }

    private static Object toBean(Map<String, Object> map, Class<?> cls) {
        Bean bean = bean(cls);
        Object instance;
        try {
            instance = cls.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (Exception e) {
            throw new DatabaseException("Could not create " + cls.getName() + ": " + e, e);
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String property = entry.getKey();
            List<Method> setters = bean.setters.get(property);
            Field field = bean.fields.get(property);
            if (setters != null) {
                Method setter = setters.get(0);
                for (Method candidate : setters) {
                    if (box(candidate.getParameterTypes()[0]).isInstance(entry.getValue())) setter = candidate;
                }
                Object converted = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                invoke(setter, instance, converted);
            } else if (field != null && !Modifier.isFinal(field.getModifiers())) {
                try {
                    Object converted = convert(entry.getValue(), field.getGenericType());
                    if (!(converted == null && field.getType().isPrimitive())) field.set(instance, converted);
                } catch (IllegalAccessException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            } else {
                Log.w("Firebase", "No setter/field for " + property + " found on class " + cls.getName());
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) return (Map<String, Object>) value;
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) if (list.get(i) != null) map.put(String.valueOf(i), list.get(i));
            return map;
        }
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to a Map");
    }

    private static DatabaseException failed(Object value, String type) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type);
    }

    private static Class<?> box(Class<?> cls) {
        if (!cls.isPrimitive()) return cls;
        if (cls == boolean.class) return Boolean.class;
        return cls == char.class || cls == void.class ? cls : Number.class;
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
     * The properties of a class: public getters (getX, isX; isIsOpen is property "isOpen"),
     * public setters (setX) and public fields, each left out when marked @Exclude. A name drops
     * its prefix and lower-cases its leading capitals (getURL is "url", getCompanyURL "companyURL").
     */
    private static final class Bean {
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, List<Method>> setters = new HashMap<>();
        final Map<String, Field> fields = new LinkedHashMap<>();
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
                String property = propertyName(name, 3);
                if (!bean.setters.containsKey(property)) bean.setters.put(property, new ArrayList<Method>());
                bean.setters.get(property).add(method);
            }
        }
        for (Field field : cls.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Exclude.class)) continue;
            bean.fields.put(field.getName(), field);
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
