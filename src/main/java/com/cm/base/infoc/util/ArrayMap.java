/*
 * A Map that keeps its entries in two parallel arrays: hashes, sorted ascending, and keyValues,
 * which holds each key followed by its value. A lookup binary-searches the hash and then scans the
 * neighbouring entries that share it. Insertions and removals shift array tails with
 * System.arraycopy. Capacity grows to 4, then 8, then by half again, and it shrinks once capacity
 * exceeds 8 and size drops below a third of it. Arrays of capacity 4 or 8 are recycled through two
 * class-wide free lists guarded by the class lock, while the per-instance state has no locking.
 * The key, value and entry views all come from one lazily built MapCollections adapter over the
 * same arrays.
 */
package com.cm.base.infoc.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class ArrayMap<K, V> implements Map<K, V> {
    /**
     * EMPTY carries EMPTY_HASHES as its marker, so allocArrays throws on it: a put of a new key
     * fails with UnsupportedOperationException, while reads just see an empty map.
     */
    public static final ArrayMap EMPTY = new ArrayMap<>((byte) 0);
    /**
     * This array is distinct from ArrayUtils.EMPTY_INTS, which ordinary empty maps use; only its
     * identity is ever tested.
     */
    static final int[] EMPTY_HASHES = new int[0];
    /**
     * Head of a free list of keyValues arrays whose hashes length is 4: slot 0 links to the next
     * cached array and slot 1 holds the matching hashes array; cacheCount4 counts them, capped at
     * 10.
     */
    static Object[] cache4;
    static int cacheCount4;
    /**
     * Same free list for capacity 8, where keyValues has length 16.
     */
    static Object[] cache8;
    static int cacheCount8;
    /**
     * Created on first view request by getMapCollections and shared by every view afterwards.
     */
    MapCollections<K, V> mapCollections;
    /**
     * The first size entries are valid and sorted ascending; the array length is the capacity.
     */
    int[] hashes;
    /**
     * The key of entry i sits at 2i and its value at 2i+1.
     */
    Object[] keyValues;
    int size;

    // 哈希冲突时向前后查找哈希相同的键，找不到时返回插入位置的取反值
    final int indexOf(Object obj, int hash) {
        int count = this.size;
        if (count == 0) {
            // -1 is ~0, meaning insert at position 0.
            return -1;
        }
        // The search may land anywhere inside a run of equal hashes. Example: hashes [3,5,5,9] and
        // an unknown key with hash 5: the search hits 1, the forward scan checks 2 and stops at 9
        // with end 3, the backward scan finds nothing, and the method returns ~3 (-4).
        int index = ArrayUtils.binarySearch(this.hashes, count, hash);
        if (index >= 0 && !obj.equals(this.keyValues[index << 1])) {
            int end = index + 1;
            while (end < count && this.hashes[end] == hash) {
                if (obj.equals(this.keyValues[end << 1])) {
                    return end;
                }
                end++;
            }
            int i = index - 1;
            while (i >= 0 && this.hashes[i] == hash) {
                if (obj.equals(this.keyValues[i << 1])) {
                    return i;
                }
                i--;
            }
            // Pointing past the run means a new key lands at its end, which keeps equal hashes
            // contiguous.
            return ~end;
        }
        // This is either a match whose key equals obj, or the negative insertion point from
        // binarySearch.
        return index;
    }

    /**
     * Mirrors indexOf for the null key, which put stores with hash 0; slots are compared with ==
     * null because equals cannot be called on null.
     */
    final int indexOfNull() {
        int count = this.size;
        if (count == 0) {
            return -1;
        }
        int index = ArrayUtils.binarySearch(this.hashes, count, 0);
        if (index >= 0 && this.keyValues[index << 1] != null) {
            int end = index + 1;
            while (end < count && this.hashes[end] == 0) {
                if (this.keyValues[end << 1] == null) {
                    return end;
                }
                end++;
            }
            int i = index - 1;
            while (i >= 0 && this.hashes[i] == 0) {
                if (this.keyValues[i << 1] == null) {
                    return i;
                }
                i--;
            }
            return ~end;
        }
        return index;
    }

    // 容量为4或8时优先复用缓存的数组
    private void allocArrays(int capacity) {
        // This identity check is the only thing that makes EMPTY immutable; ordinary empty maps
        // pass it.
        if (this.hashes != EMPTY_HASHES) {
            if (capacity == 8) {
                synchronized (ArrayMap.class) {
                    if (cache8 != null) {
                        Object[] array = cache8;
                        this.keyValues = array;
                        // Pops the head: slot 0 held the next link and slot 1 the hashes array,
                        // and both are cleared so the reused array starts without those
                        // references.
                        cache8 = (Object[]) array[0];
                        this.hashes = (int[]) array[1];
                        Object[] current = this.keyValues;
                        current[1] = null;
                        current[0] = null;
                        cacheCount8--;
                        return;
                    }
                }
            } else if (capacity == 4) {
                synchronized (ArrayMap.class) {
                    if (cache4 != null) {
                        Object[] array = cache4;
                        this.keyValues = array;
                        cache4 = (Object[]) array[0];
                        this.hashes = (int[]) array[1];
                        Object[] current = this.keyValues;
                        current[1] = null;
                        current[0] = null;
                        cacheCount4--;
                        return;
                    }
                }
            }
            // Any other capacity, or an empty free list, gets fresh arrays with two keyValues
            // slots per entry.
            this.hashes = new int[capacity];
            this.keyValues = new Object[(capacity << 1)];
            return;
        }
        throw new UnsupportedOperationException("ArrayMap is immutable");
    }

    // 把长度为4或8的数组放入缓存链表，每种最多缓存10个
    private static void freeArrays(int[] hashArray, Object[] array, int count) {
        // Caching is keyed on the hashes length; arrays of any other length are simply left for
        // the garbage collector.
        if (hashArray.length == 8) {
            synchronized (ArrayMap.class) {
                if (cacheCount8 < 10) {
                    array[0] = cache8;
                    array[1] = hashArray;
                    // Clears the entries' slots from 2*count-1 down to 2 (count 3 clears 5 down to
                    // 2); slots 0 and 1 now hold the link and the hashes array.
                    for (int i = (count << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    cache8 = array;
                    cacheCount8++;
                }
            }
        } else if (hashArray.length == 4) {
            synchronized (ArrayMap.class) {
                if (cacheCount4 < 10) {
                    array[0] = cache4;
                    array[1] = hashArray;
                    for (int i = (count << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    cache4 = array;
                    cacheCount4++;
                }
            }
        }
    }

    /**
     * Ordinary empty maps share EMPTY_INTS, which allocArrays accepts, so the first put allocates
     * capacity 4.
     */
    public ArrayMap() {
        this.hashes = ArrayUtils.EMPTY_INTS;
        this.keyValues = ArrayUtils.EMPTY_OBJECTS;
        this.size = 0;
    }

    @Override
    public final void clear() {
        // Only a non-empty map returns its arrays to the caches and falls back to the shared empty
        // arrays.
        int i = this.size;
        if (i > 0) {
            freeArrays(this.hashes, this.keyValues, i);
            this.hashes = ArrayUtils.EMPTY_INTS;
            this.keyValues = ArrayUtils.EMPTY_OBJECTS;
            this.size = 0;
        }
    }

    /**
     * The byte parameter only selects this private constructor, which is used for EMPTY.
     */
    private ArrayMap(byte b) {
        this.hashes = EMPTY_HASHES;
        this.keyValues = ArrayUtils.EMPTY_OBJECTS;
        this.size = 0;
    }

    @Override
    public final boolean containsKey(Object obj) {
        // A null key goes to indexOfNull, since calling hashCode on null would throw.
        if (obj == null) {
            if (indexOfNull() < 0) {
                return false;
            }
            return true;
        } else if (indexOf(obj, obj.hashCode()) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Linear scan over the value slots, which are the odd indexes; a hit at slot 5 maps to entry
     * 2. Null is matched by identity, anything else by obj.equals, and -1 means not found.
     */
    final int indexOfValue(Object obj) {
        int end = this.size * 2;
        Object[] array = this.keyValues;
        int i = 1;
        if (obj == null) {
            while (i < end) {
                if (array[i] == null) {
                    return i >> 1;
                }
                i += 2;
            }
            return -1;
        }
        while (i < end) {
            if (obj.equals(array[i])) {
                return i >> 1;
            }
            i += 2;
        }
        return -1;
    }

    @Override
    public final boolean containsValue(Object obj) {
        return indexOfValue(obj) >= 0;
    }

    @Override
    public final V get(Object obj) {
        // Returns null both for an absent key and for a key mapped to null; containsKey tells the
        // two apart.
        int index;
        if (obj == null) {
            index = indexOfNull();
        } else {
            index = indexOf(obj, obj.hashCode());
        }
        if (index >= 0) {
            return (V) this.keyValues[(index << 1) + 1];
        }
        return null;
    }

    private K keyAt(int i) {
        return (K) this.keyValues[i << 1];
    }

    private V valueAt(int i) {
        return (V) this.keyValues[(i << 1) + 1];
    }

    @Override
    public final boolean isEmpty() {
        return this.size <= 0;
    }

    @Override
    public final V put(K k, V v) {
        int index;
        int hash;
        int capacity;
        // The null key is stored with hash 0, which is where indexOfNull searches.
        if (k == null) {
            index = indexOfNull();
            hash = 0;
        } else {
            hash = k.hashCode();
            index = indexOf(k, hash);
        }
        // An existing key keeps its position, so only the value slot changes.
        if (index >= 0) {
            int valueIndex = (index << 1) + 1;
            V oldValue = (V) this.keyValues[valueIndex];
            this.keyValues[valueIndex] = v;
            return oldValue;
        }
        // Undoes the ~ to recover the insertion point from the negative search result.
        int insertAt = ~index;
        if (this.size >= this.hashes.length) {
            // Growth steps: a size of 8 or more grows by half (8 becomes 12), sizes 4 to 7 grow to
            // 8, and smaller sizes grow to 4, so small maps can draw from the caches.
            if (this.size >= 8) {
                capacity = this.size + (this.size >> 1);
            } else if (this.size >= 4) {
                capacity = 8;
            } else {
                capacity = 4;
            }
            int[] oldHashes = this.hashes;
            Object[] oldKeyValues = this.keyValues;
            allocArrays(capacity);
            if (this.hashes.length > 0) {
                // The full old arrays are copied (size equals capacity here) before freeArrays
                // takes them, because freeArrays then overwrites their slots 0 and 1.
                System.arraycopy(oldHashes, 0, this.hashes, 0, oldHashes.length);
                System.arraycopy(oldKeyValues, 0, this.keyValues, 0, oldKeyValues.length);
            }
            freeArrays(oldHashes, oldKeyValues, this.size);
        }
        // Shifts the tail right by one entry, which is two keyValues slots, to open the gap;
        // insertAt + 1 << 1 means (insertAt+1)<<1 since + binds tighter than <<.
        if (insertAt < this.size) {
            int[] currentHashes = this.hashes;
            System.arraycopy(currentHashes, insertAt, currentHashes, insertAt + 1, this.size - insertAt);
            System.arraycopy(this.keyValues, insertAt << 1, this.keyValues, insertAt + 1 << 1, this.size - insertAt << 1);
        }
        this.hashes[insertAt] = hash;
        this.keyValues[insertAt << 1] = k;
        this.keyValues[(insertAt << 1) + 1] = v;
        this.size++;
        return null;
    }

    @Override
    public final V remove(Object obj) {
        int index;
        if (obj == null) {
            index = indexOfNull();
        } else {
            index = indexOf(obj, obj.hashCode());
        }
        if (index >= 0) {
            return removeAt(index);
        }
        return null;
    }

    /**
     * i must lie in 0..size-1; the returned value is read before any shifting.
     */
    public final V removeAt(int i) {
        int capacity;
        V removed = (V) this.keyValues[(i << 1) + 1];
        // Removing the last entry returns the arrays to the caches and reverts to the shared empty
        // arrays.
        if (this.size <= 1) {
            freeArrays(this.hashes, this.keyValues, this.size);
            this.hashes = ArrayUtils.EMPTY_INTS;
            this.keyValues = ArrayUtils.EMPTY_OBJECTS;
            this.size = 0;
        } else if (this.hashes.length <= 8 || this.size >= this.hashes.length / 3) {
            this.size--;
            if (i < this.size) {
                System.arraycopy(this.hashes, i + 1, this.hashes, i, this.size - i);
                System.arraycopy(this.keyValues, i + 1 << 1, this.keyValues, i << 1, this.size - i << 1);
            }
            // Nulls out the vacated last pair so the map no longer references the removed key and
            // value.
            this.keyValues[this.size << 1] = null;
            this.keyValues[(this.size << 1) + 1] = null;
        } else {
            // 元素过少时缩小数组
            if (this.size > 8) {
                // The target is computed from the size before the decrement: capacity 30 with size
                // 9 shrinks to 13, and a size of 8 or less gives 8, which may come from the cache.
                capacity = this.size + (this.size >> 1);
            } else {
                capacity = 8;
            }
            int[] oldHashes = this.hashes;
            Object[] oldKeyValues = this.keyValues;
            allocArrays(capacity);
            this.size--;
            // Copies the entries before i and after i from the old arrays into the new, smaller
            // ones, skipping entry i.
            if (i > 0) {
                System.arraycopy(oldHashes, 0, this.hashes, 0, i);
                System.arraycopy(oldKeyValues, 0, this.keyValues, 0, i << 1);
            }
            if (i < this.size) {
                System.arraycopy(oldHashes, i + 1, this.hashes, i, this.size - i);
                System.arraycopy(oldKeyValues, i + 1 << 1, this.keyValues, i << 1, this.size - i << 1);
            }
        }
        return removed;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal sizes plus every one of this map's entries being found in the other Map make the
        // two equal, whatever the other map's class.
        if (this == obj) {
            return true;
        }
        if (obj instanceof Map) {
            Map map = (Map) obj;
            if (size() != map.size()) {
                return false;
            }
            int i = 0;
            while (i < this.size) {
                try {
                    K key = keyAt(i);
                    V value = valueAt(i);
                    Object other = map.get(key);
                    if (value != null) {
                        if (!value.equals(other)) {
                            return false;
                        }
                    } else if (other != null || !map.containsKey(key)) {
                        return false;
                    }
                    i++;
                } catch (NullPointerException | ClassCastException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Sums key hash XOR value hash over all entries (a null value counts as 0), reusing the
        // stored hashes, so a null key contributes 0.
        int[] hashArray = this.hashes;
        Object[] array = this.keyValues;
        int count = this.size;
        int valueIndex = 1;
        int index = 0;
        int result = 0;
        while (index < count) {
            Object value = array[valueIndex];
            int hash = hashArray[index];
            result += (value == null ? 0 : value.hashCode()) ^ hash;
            index++;
            valueIndex += 2;
        }
        return result;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        // 28 characters per entry only presizes the builder.
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            K key = keyAt(i);
            // A map stored inside itself prints as "(this Map)" instead of recursing endlessly.
            if (key != this) {
                sb.append(key);
            } else {
                sb.append("(this Map)");
            }
            sb.append('=');
            V value = valueAt(i);
            if (value != this) {
                sb.append(value);
            } else {
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Every callback reads or writes the live arrays, so the views reflect later changes to the
     * map.
     */
    private MapCollections<K, V> getMapCollections() {
        if (this.mapCollections == null) {
            this.mapCollections = new MapCollections<K, V>() {
                @Override
                protected final int colGetSize() {
                    return ArrayMap.this.size;
                }

                @Override
                protected final Object colGetEntry(int index, int offset) {
                    // An offset of 0 reads the key and 1 reads the value of entry index.
                    return ArrayMap.this.keyValues[(index << 1) + offset];
                }

                @Override
                protected final int colIndexOfKey(Object obj) {
                    if (obj == null) {
                        return ArrayMap.this.indexOfNull();
                    }
                    return ArrayMap.this.indexOf(obj, obj.hashCode());
                }

                @Override
                protected final int colIndexOf(Object obj) {
                    return ArrayMap.this.indexOfValue(obj);
                }

                @Override
                protected final Map<K, V> colGetMap() {
                    return ArrayMap.this;
                }

                @Override
                protected final void colPut(K k, V v) {
                    ArrayMap.this.put(k, v);
                }

                @Override
                protected final V colSetValue(int i, V v) {
                    // Writes the value slot directly; hashes stay untouched because the key does
                    // not change.
                    ArrayMap<K, V> map = ArrayMap.this;
                    int valueIndex = (i << 1) + 1;
                    V oldValue = (V) map.keyValues[valueIndex];
                    map.keyValues[valueIndex] = v;
                    return oldValue;
                }

                @Override
                protected final void colRemoveAt(int i) {
                    ArrayMap.this.removeAt(i);
                }

                @Override
                protected final void colClear() {
                    ArrayMap.this.clear();
                }
            };
        }
        return this.mapCollections;
    }

    @Override
    public final void putAll(Map<? extends K, ? extends V> map) {
        // Pre-grows to hold every incoming entry as if none were duplicates, then puts each one; a
        // duplicate only overwrites, so capacity can end above size.
        int newSize = this.size + map.size();
        if (this.hashes.length < newSize) {
            int[] oldHashes = this.hashes;
            Object[] oldKeyValues = this.keyValues;
            allocArrays(newSize);
            if (this.size > 0) {
                // Only the live entries are copied, since size may be below the old capacity here.
                System.arraycopy(oldHashes, 0, this.hashes, 0, this.size);
                System.arraycopy(oldKeyValues, 0, this.keyValues, 0, this.size << 1);
            }
            freeArrays(oldHashes, oldKeyValues, this.size);
        }
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Set<Map.Entry<K, V>> entrySet() {
        MapCollections<K, V> collections = getMapCollections();
        // Each view is created once and kept in the adapter, so repeated calls return the same
        // instance.
        if (collections.entrySet == null) {
            collections.entrySet = collections.new EntrySetView();
        }
        return collections.entrySet;
    }

    @Override
    public final Set<K> keySet() {
        MapCollections<K, V> collections = getMapCollections();
        if (collections.keySet == null) {
            collections.keySet = collections.new KeySetView();
        }
        return collections.keySet;
    }

    @Override
    public final Collection<V> values() {
        MapCollections<K, V> collections = getMapCollections();
        if (collections.values == null) {
            collections.values = collections.new ValuesView();
        }
        return collections.values;
    }
}
