// Stand-in part of Firebase Realtime Database: the in-memory JSON tree, its ordering, and the mapping of values to and from the app's classes.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Tree {
    private Tree() {}

    /** Keys as the database orders them: integer keys first, by value, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 10 || !key.matches("-?(0|[1-9][0-9]*)")) return null;
        return Long.parseLong(key);
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }

    /** Values in orderBy order: null, false, true, numbers, strings, objects. */
    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0) return r;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    /** Copies a stored node; maps come back ordered by key. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    // ---- writing: app values to tree nodes ----

    /** Turns a value handed to setValue into a stored node (null for none). */
    static Object toNode(Object value, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character) throw new DatabaseException("Characters are not supported, please use Strings");
        if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
                return d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            Map<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be Strings");
                Object child = toNode(e.getValue(), now);
                if (child != null) out.put((String) e.getKey(), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Collection) {
            Map<String, Object> out = new TreeMap<>(KEY_ORDER);
            int i = 0;
            for (Object o : (Collection<?>) value) {
                Object child = toNode(o, now);
                if (child != null) out.put(String.valueOf(i), child);
                i++;
            }
            return out.isEmpty() ? null : out;
        }
        if (value.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        // A plain object stores its public fields.
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Field f : value.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
            try {
                Object child = toNode(f.get(value), now);
                if (child != null) out.put(f.getName(), child);
            } catch (IllegalAccessException e) {
                throw new DatabaseException(e.getMessage());
            }
        }
        return out.isEmpty() ? null : out;
    }

    // ---- reading: tree nodes to app values ----

    /** getValue(): maps as HashMaps, array-like maps as Lists, leaves as String, Long, Double, Boolean. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = (Map<String, Object>) node;
        long max = -1;
        boolean array = true;
        for (String k : m.keySet()) {
            Long i = asIndex(k);
            if (i == null || i < 0) { array = false; break; }
            max = Math.max(max, i);
        }
        if (array && max < 2L * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    /** getValue(Class) and getValue(GenericTypeIndicator): converts a plain value to the given type. */
    static Object convert(Object plain, Type type) {
        if (plain == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            Type[] args = p.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                if (!(plain instanceof Map)) throw fail(plain, raw);
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) plain).entrySet()) out.put(e.getKey(), convert(e.getValue(), args[1]));
                return out;
            }
            if (List.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw)) {
                List<Object> out = new ArrayList<>();
                Collection<?> src = plain instanceof Map ? ((Map<?, ?>) plain).values() : (Collection<?>) plain;
                for (Object o : src) out.add(convert(o, args[0]));
                return out;
            }
            return convert(plain, raw);
        }
        if (!(type instanceof Class)) return plain;
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return plain;
        if (c == String.class) {
            if (plain instanceof String) return plain;
            throw fail(plain, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (plain instanceof Boolean) return plain;
            throw fail(plain, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(plain instanceof Number)) throw fail(plain, c);
            Number n = (Number) plain;
            if (c == Integer.class || c == int.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) throw fail(plain, c);
                return n.intValue();
            }
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            return n;
        }
        if (c.isEnum()) {
            if (!(plain instanceof String)) throw fail(plain, c);
            for (Object e : c.getEnumConstants()) if (((Enum<?>) e).name().equals(plain)) return e;
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + plain + "\"");
        }
        if (Map.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)) {
            if (Map.class.isAssignableFrom(c) != (plain instanceof Map)) throw fail(plain, c);
            return plain;
        }
        if (!(plain instanceof Map)) throw fail(plain, c);
        return toBean((Map<String, Object>) plain, c);
    }

    /** Fills a new instance of the class: each key onto the public field, or else the public setter, of its name. */
    private static Object toBean(Map<String, Object> values, Class<?> c) {
        Object bean;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            bean = k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : c.getMethods()) {
            String n = m.getName();
            if (n.length() > 3 && n.startsWith("set") && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers()))
                setters.put(Character.toLowerCase(n.charAt(3)) + n.substring(4), m);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            try {
                Field f = c.getField(e.getKey());
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
                    continue;
                }
            } catch (NoSuchFieldException ignored) {
                // no public field of that name: try a setter
            } catch (IllegalAccessException ex) {
                throw new DatabaseException(ex.getMessage());
            }
            Method m = setters.get(e.getKey());
            if (m == null) continue;
            try {
                m.invoke(bean, convert(e.getValue(), m.getGenericParameterTypes()[0]));
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + e.getKey() + ": " + ex.getCause());
            }
        }
        return bean;
    }

    private static DatabaseException fail(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    /** Children of a node, ordered as the query asks and filtered by its bounds and limit. */
    static LinkedHashMap<String, Object> view(Object node, Query q) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        if (!(node instanceof Map)) return out;
        List<Map.Entry<String, Object>> list = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (q.orderBy != null) {
            list.sort((a, b) -> {
                int r = compareValues(q.sortValue(a.getValue()), q.sortValue(b.getValue()));
                return r != 0 ? r : KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) {
            Object v = q.orderBy != null ? q.sortValue(e.getValue()) : e.getKey();
            if (q.hasStart && (q.orderBy != null ? compareValues(v, q.start) : KEY_ORDER.compare((String) v, (String) q.start)) < 0) continue;
            if (q.hasEnd && (q.orderBy != null ? compareValues(v, q.end) : KEY_ORDER.compare((String) v, (String) q.end)) > 0) continue;
            kept.add(e);
        }
        int from = 0, to = kept.size();
        if (q.limitFirst > 0) to = Math.min(to, q.limitFirst);
        if (q.limitLast > 0) from = Math.max(0, to - q.limitLast);
        for (Map.Entry<String, Object> e : kept.subList(from, to)) out.put(e.getKey(), e.getValue());
        return out;
    }
}
