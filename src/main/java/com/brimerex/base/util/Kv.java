/*
 * LinkedHashMap that keeps insertion order and adds chained puts, an int read and bean
 * conversions, so payloads can be built inline as Kv.of(a, b).set(c, d).
 */
package com.brimerex.base.util;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

import org.redkale.convert.json.JsonConvert;

/**
 * Key-value map with chained set
 */
public class Kv<K, V> extends LinkedHashMap<K, V> {

    public static Kv of(Object key, Object value) {
        return new Kv().set(key, value);
    }

    public Kv<K, V> set(K key, V value) {
        put(key, value);
        return this;
    }

    public int getInt(K key) {
        // The value goes through String.valueOf, so a stored 7 or "7" gives 7, while a missing key
        // reads as "null" and throws NumberFormatException.
        return Integer.parseInt(String.valueOf(get(key)));
    }

    // the named properties that the bean has
    public static Kv toKv(Object bean, String... names) {
        Kv kv = new Kv();
        for (String name : names) {
            try {
                // Only fields declared on the bean's own class are found; inherited fields and
                // unknown names raise NoSuchFieldException and are skipped.
                Field field = bean.getClass().getDeclaredField(name);
                field.setAccessible(true);
                kv.set(name, field.get(bean));
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return kv;
    }

    public static <T> T toAs(Object value, Class<T> type) {
        JsonConvert convert = JsonConvert.root();
        // Round-trips through JSON text, so a Kv can become a typed bean where the field names
        // match.
        return convert.convertFrom(type, convert.convertTo(value));
    }
}
