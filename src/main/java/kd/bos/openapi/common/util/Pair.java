/*
 * Immutable key-value pair whose equals and hashCode both use the key and the value, with null
 * allowed in either, so two pairs built from equal parts match as set members or map keys.
 */
package kd.bos.openapi.common.util;

import java.util.Objects;

/**
 * 键值对，可作为 Set/Map 的键
 */
public class Pair<K, V> {

    private final K key;

    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(key, pair.key) && Objects.equals(value, pair.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
