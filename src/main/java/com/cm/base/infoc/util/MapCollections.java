/*
 * Gives a backing container, reached only through the abstract col* hooks, the Set and Collection
 * views a Map exposes for keys, entries and values. Entries are addressed by index from 0 to
 * colGetSize()-1, and colGetEntry's offset picks the key (0) or the value (1) at that index. The
 * views read and remove through these hooks. Every add method throws UnsupportedOperationException
 * except EntrySetView.addAll, which puts through colPut. No code here assigns the keySet, entrySet
 * and values fields. Iterators keep positions into the backing data, so a change made outside the
 * iterator while it runs shifts what it visits.
 */
package com.cm.base.infoc.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper for mapping container data structures to standard Java container
 * interfaces.
 */
abstract class MapCollections<K, V> {

    KeySetView keySet;
    EntrySetView entrySet;
    ValuesView values;

    /**
     * Callers treat a negative result from colIndexOfKey or colIndexOf as absent, since every
     * lookup here tests index >= 0.
     */
    protected abstract int colGetSize();
    protected abstract Object colGetEntry(int index, int offset);
    protected abstract int colIndexOfKey(Object key); 
    protected abstract int colIndexOf(Object value); 
    protected abstract void colPut(K key, V value);
    protected abstract V colSetValue(int index, V value);
    protected abstract void colRemoveAt(int index);
    protected abstract void colClear();

    /**
     * KeySetView's containsAll, removeAll and retainAll work through this Map instead of the index
     * hooks.
     */
    protected abstract Map<K, V> colGetMap();

    /**
     * Copies one column, keys for offset 0 or values for offset 1, into a new array of exactly
     * colGetSize() elements.
     */
    public final Object[] colToArray(int offset) {
        final int N = colGetSize();
        final Object[] result = new Object[N];
        for (int i = 0; i < N; i++) {
        	result[i] = colGetEntry(i, offset);
        }
        return result;
    }

    /**
     * Keeps the Collection.toArray(T[]) contract: an array that is too small is replaced by a new
     * one of the same component type and length N, and a larger one is filled in place with the
     * slot just after the last element set to null. E.g. N = 2 with a length-4 array fills slots 0
     * and 1, nulls slot 2 and leaves slot 3 as it was.
     */
    public final <T> T[] colToArrayTyped(T[] array, int offset) {
        final int N = colGetSize();
        final T[] result = array.length < N ?
                (T[]) Array.newInstance(array.getClass().getComponentType(), N)
                : array;
        for (int i = 0; i < N; i ++) {
            result[i] = (T) colGetEntry(i, offset);
        }
        if (result.length > N) {
            result[N] = null;
        }
        return result;
    }

    /**
     * Two sets are equal when their sizes match and the first contains every element of the
     * second. A NullPointerException or ClassCastException from containsAll, which some sets throw
     * for null or foreign elements, counts as not equal.
     */
    public static <T> boolean equalsSetImpl(Set<T> set, Object object) {
        if (set == object) {
            return true;
        }
        if (object instanceof Set) {
            Set<?> s = (Set<?>) object;
            try {
                return set.size() == s.size() && set.containsAll(s);
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Its iterator hands out one EntryIterator that is itself the Map.Entry, so an entry read
     * after the iterator moves on shows the new position.
     */
    final class EntrySetView implements Set {
    	@Override 
        public boolean add(Object object) {
            throw new UnsupportedOperationException();
        }
    	@Override
        public boolean addAll(Collection collection) {
            // Returns true only when the size changed, so puts that only replace the values of
            // existing keys report false.
            final int size = colGetSize();
            for (Map.Entry<K, V> entry :
                 (Collection<Map.Entry<K, V>>) collection) {
                colPut(entry.getKey(), entry.getValue());
            }
            return size != colGetSize();
        }

        @Override public void clear() {
            colClear();
        }
        
        @Override public boolean contains(Object object) {
            // An entry matches when its key is present and the value stored at that key's index
            // equals its value.
            if (object instanceof Map.Entry) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) object;
                final int index = colIndexOfKey(e.getKey());
                if (index >= 0) {
                    return ObjectUtils.equal(colGetEntry(index, 1), e.getValue());
                }
            }
            return false;
        }
        
        @Override 
        public boolean containsAll(Collection collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }
        
        @Override public boolean isEmpty() {
            return colGetSize() == 0;
        }
        
        @Override 
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }
        
        @Override 
        public boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }
        
        @Override 
        public boolean removeAll(Collection collection) {
            throw new UnsupportedOperationException();
        }
        
        @Override 
        public boolean retainAll(Collection collection) {
            throw new UnsupportedOperationException();
        }
        
        @Override 
        public int size() {
            return colGetSize();
        }
        
        @Override 
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }
        
        @Override 
        public Object[] toArray(Object[] array) {
            throw new UnsupportedOperationException();
        }
        
        @Override 
        public boolean equals(Object o) {
            return equalsSetImpl(this, o);
        }

        @Override 
        public int hashCode() {
            // Sums key hash XOR value hash over all entries, with null as 0, which is the
            // Map.Entry hashCode summed over the set, so equal entry sets hash alike.
            int result = 0;
            for (int i = colGetSize() - 1; i >= 0; i --) {
                Object key = colGetEntry(i, 0);
                Object value = colGetEntry(i, 1);
                result += ((key == null ? 0 : key.hashCode()) ^
                           (value == null ? 0 : value.hashCode()));
            }
            return result;
        }
    }

    /**
     * Serves as both the iterator and the entry next() returns, reading the key and value at the
     * current index. hasCurrent makes every accessor throw before the first next() and after
     * remove().
     */
    final class EntryIterator implements Iterator, Map.Entry<K, V> {
        int index;
        int lastIndex;
        boolean hasCurrent;

        EntryIterator() {
            hasCurrent = false;
            // lastIndex is fixed from the size at creation, and hasNext compares against it, so
            // only this iterator's own remove lowers it.
            lastIndex = colGetSize() - 1;
            index = -1;
        }
        
        /**
         * Moves forward without checking bounds, so hasNext() has to be tested first.
         */
        public Object next() {
            index ++;
            hasCurrent = true;
            return this;
        }
        
        public boolean hasNext() {
            return index < lastIndex;
        }

        public void remove() {
            if (!hasCurrent) {
                throw new IllegalStateException();
            }
            // index is the current entry: it is removed, then index steps back so next() gives
            // the entry that moves into its slot.
            colRemoveAt(index);
            index --;
            // lastIndex drops along with the size so hasNext still stops at the new last entry.
            // E.g. with size 3, removing at index 1 leaves index 0 and lastIndex 1, and next()
            // then reads index 1, the entry that followed the removed one.
            lastIndex --;
            hasCurrent = false;
        }
        
        public K getKey() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return (K) colGetEntry(index, 0);
        }
        
        public V getValue() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return (V) colGetEntry(index, 1);
        }

        public V setValue(V object) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                        "This container does not support retaining Map.Entry objects");
            }
            return colSetValue(index, object);
        }
        
        /**
         * Compares against the entry at the current index, so the result for the same argument
         * changes as the iterator advances.
         */
        @SuppressWarnings("unchecked")
        public  boolean equals(Object o) {
            if (!hasCurrent) {
                throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
            }
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<K, V> e = (Map.Entry<K, V>) o;
            return ObjectUtils.equal(e.getKey(), colGetEntry(index, 0)) &&
                    ObjectUtils.equal(e.getValue(), colGetEntry(index, 1));
        }
        
        public int hashCode() {
            if (!hasCurrent) {
                throw new IllegalStateException(
                "This container does not support retaining Map.Entry objects");
            }
            Object key = colGetEntry(index, 0);
            Object value = colGetEntry(index, 1);
            return ((key == null ? 0 : key.hashCode()) ^
                    (value == null ? 0 : value.hashCode()));
        }
        
        @Override 
        public String toString() {
            // Goes through getKey, so it throws IllegalStateException when there is no current
            // entry.
            return getKey() + "=" + getValue();
        }         
    }

    /**
     * Key view over offset 0. Membership and single removal use colIndexOfKey, and the bulk
     * methods work through colGetMap().
     */
    final class KeySetView implements Set<K> {
        @Override
        public boolean add(K k) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }

        @Override public void clear() {
            colClear();
        }

        @Override public boolean contains(Object obj) {
            return colIndexOfKey(obj) >= 0;
        }

        @Override 
        public boolean containsAll(Collection<?> collection) {
            final Map<K, V> map = colGetMap();
            for (Object key : collection) {
                if (!map.containsKey(key)) {
                    return false;
                }
            }
            return true;
        }

        @Override public boolean isEmpty() {
            return colGetSize() == 0;
        }
        
        @Override 
        public Iterator<K> iterator() {
            return new ColumnIterator<K>(0);
        }

        @Override 
        public boolean remove(Object obj) {
            final int index = colIndexOfKey(obj);
            if (index >= 0) {
                colRemoveAt(index);
                return true;
            } else {
                return false;
            }
        }

        @Override 
        public boolean removeAll(Collection<?> collection) {
            final Map<K, V> map = colGetMap();
            final int oldSize = map.size();
            for (Object key : collection) {
                map.remove(key);
            }
            return oldSize != map.size();
        }

        @Override 
        public boolean retainAll(Collection<?> collection) {
            final Map<K, V> map = colGetMap();
            final int oldSize = map.size();
            // Removes through the iterator of colGetMap().keySet() while walking it, rather than
            // calling colRemoveAt with an index that would shift under the loop.
            final Iterator<K> it = map.keySet().iterator();
            while (it.hasNext()) {
                if (!collection.contains(it.next())) {
                    it.remove();
                }
            }
            return oldSize != map.size();
        }

        @Override 
        public int size() {
            return colGetSize();
        }

        @Override 
        public Object[] toArray() {
            return colToArray(0);
        }

        @Override 
        public <T> T[] toArray(T[] array) {
            return colToArrayTyped(array, 0);
        }

        @Override 
        public boolean equals(Object object) {
            return equalsSetImpl(this, object);
        }

        @Override 
        public int hashCode() {
            int result = 0;
            for (int i = colGetSize() - 1; i >= 0; i--) {
                Object obj = colGetEntry(i, 0);
                result += (obj == null ? 0 : obj.hashCode());
            }
            return result;
        }
    }

    /**
     * Walks one column, kind 0 for keys and 1 for values, from offset 0 up to size. size is taken
     * at construction and only this iterator's remove changes it.
     */
    final class ColumnIterator<T> implements Iterator<T> {
        final int kind;
        int offset;
        int size;
        boolean canRemove = false;

        ColumnIterator(int k) {
            kind = k;
            size = colGetSize();
        }

        @Override
        public boolean hasNext() {
            return offset < size;
        }

        @Override
        public T next() {
            final Object result = colGetEntry(offset, kind);
            offset++;
            canRemove = true;
            return (T) result;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // Steps offset back to the element just returned, removes it and shrinks size, so the
            // entry that then occupies that slot is visited next. E.g. with size 3 after two
            // next() calls, offset becomes 1 and entry 1 is removed; with size now 2, next() reads
            // the former entry 2 at offset 1.
            offset--;
            size--;
            canRemove = false;
            colRemoveAt(offset);
        }
    }

    /**
     * Value view over offset 1. contains and remove use colIndexOf, which yields one index, so
     * remove drops a single entry even when several keys hold that value.
     */
    final class ValuesView implements Collection<V> {
        @Override
        public boolean add(V object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends V> collection) {
            throw new UnsupportedOperationException();
        }

        @Override public void clear() {
            colClear();
        }

        @Override public boolean contains(Object object) {
            return colIndexOf(object) >= 0;
        }

        @Override 
        public boolean containsAll(Collection<?> collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override public boolean isEmpty() {
            return colGetSize() == 0;
        }
        
        @Override 
        public Iterator<V> iterator() {
            return new ColumnIterator<V>(1);
        }

        @Override 
        public boolean remove(Object object) {
            final int index = colIndexOf(object);
            if (index >= 0) {
                colRemoveAt(index);
                return true;
            } else {
                return false;
            }
        }

        @Override 
        public boolean removeAll(Collection<?> collection) {
            // After colRemoveAt(i) the loop backs i up and shrinks size so that the entry now at i
            // is tested too. E.g. removing {b} from values [a, b, b] removes at i = 1 twice and
            // leaves [a].
            boolean result = false;
            int size = colGetSize();
            for (int i = 0; i < size; i++) {
                if (collection.contains(colGetEntry(i, 1))) {
                    colRemoveAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        @Override 
        public boolean retainAll(Collection<?> collection) {
            boolean result = false;
            int size = colGetSize();
            // Uses the same step-back as removeAll, but removes the values the collection does not
            // contain.
            for (int i = 0; i < size; i++) {
                if (!collection.contains(colGetEntry(i, 1))) {
                    colRemoveAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        @Override 
        public int size() {
            return colGetSize();
        }

        @Override 
        public Object[] toArray() {
            return colToArray(1);
        }

        @Override 
        public <T> T[] toArray(T[] array) {
            return colToArrayTyped(array, 1);
        }
    }
}
