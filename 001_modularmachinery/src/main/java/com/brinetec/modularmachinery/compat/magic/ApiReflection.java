/*
 * Wraps reflective lookups of classes, public static fields, public methods and enum constants so
 * that every failure surfaces as an unchecked exception. Resolved methods are cached by owner
 * class, name and parameter types, so repeated calls skip getMethod.
 */
package com.brinetec.modularmachinery.compat.magic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiReflection {

    private ApiReflection() {
    }

    /**
     * Parameter types are held as a List so that keys compare by content; a raw array would
     * compare by identity and never hit the cache.
     */
    private record Key(Class<?> owner, String name, List<Class<?>> args) {
    }

    private static final Map<Key, Method> METHODS = new ConcurrentHashMap<>();

    public static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("Missing optional magic API " + name, error);
        }
    }

    public static Object field(Class<?> type, String name) {
        try {
            return type.getField(name).get(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static Object call(Class<?> type, Object instance, String name, Class<?>[] parameters, Object... args) {
        try {
            // A failed lookup throws out of computeIfAbsent, so nothing is cached and the next
            // call tries again.
            Method method = METHODS.computeIfAbsent(new Key(type, name, List.of(parameters)), key -> {
                try {
                    return key.owner.getMethod(key.name, parameters);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Unsupported optional magic API "
                            + key.owner.getName() + "." + key.name, error);
                }
            });
            return method.invoke(instance, args);
        } catch (InvocationTargetException error) {
            // Runtime exceptions from the target pass through unchanged, while checked exceptions
            // and errors are wrapped.
            if (error.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new IllegalStateException(error.getCause());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Resolves against the runtime class of instance rather than a declared API type, so a null
     * instance throws NullPointerException.
     */
    public static Object call(Object instance, String name, Class<?>[] parameters, Object... args) {
        return call(instance.getClass(), instance, name, parameters, args);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object constant(Class<?> type, String name) {
        // The name is upper-cased with Locale.ROOT, so "aura" finds AURA whatever the default
        // locale is. An unknown name makes Enum.valueOf throw IllegalArgumentException.
        return Enum.valueOf((Class) type, name.toUpperCase(Locale.ROOT));
    }
}
