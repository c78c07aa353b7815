/*
 * Static helpers for int arrays that keep a logical size smaller than their capacity. When the
 * array is full they return a larger copy. Callers must keep the returned array, because it may
 * not be the one they passed in.
 */
package org.oscim.layers.markercluster.AndroidLeech;

public final class GrowingArrayUtils {

    private GrowingArrayUtils() {
    /* cannot be instantiated */
    }

    public static int[] append(int[] array, int currentSize, int element) {
        // Grows only when there is no free slot. For example, size 8 in an 8-slot array moves to a
        // new 16-slot array.
        if (currentSize + 1 > array.length) {
            int[] newArray = new int[growSize(currentSize)];
            System.arraycopy(array, 0, newArray, 0, currentSize);
            array = newArray;
        }
        array[currentSize] = element;
        return array;
    }

    public static int[] insert(int[] array, int currentSize, int index, int element) {
        // The fast path shifts the tail right by one in place. It expects index <= currentSize.
        if (currentSize + 1 <= array.length) {
            System.arraycopy(array, index, array, index + 1, currentSize - index);
            array[index] = element;
            return array;
        }
        int[] newArray = new int[growSize(currentSize)];
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = element;
        System.arraycopy(array, index, newArray, index + 1, array.length - index);
        return newArray;
    }

    public static int growSize(int currentSize) {
        // Capacity jumps to 8 for small sizes and doubles after that: 3 gives 8, and 5 gives 10.
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
