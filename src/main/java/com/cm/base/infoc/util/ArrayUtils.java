/*
 * Shared empty arrays plus a binary search over the sorted prefix of an int array, used for
 * ArrayMap's hash lookups.
 */
package com.cm.base.infoc.util;

final class ArrayUtils {
    static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    static final int[] EMPTY_INTS = new int[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    // 找不到时返回插入位置的取反值
    static int binarySearch(int[] array, int size, int value) {
        int mid;
        int hi = size - 1;
        int lo = 0;
        while (lo <= hi) {
            // >>> 1 gives the right midpoint even when lo + hi overflows int. Example: in [2,4,7],
            // searching 5 ends with lo 2 and returns ~2 (-3).
            mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal <= value) {
                return mid;
            } else {
                hi = mid - 1;
            }
        }
        return ~lo;
    }
}
