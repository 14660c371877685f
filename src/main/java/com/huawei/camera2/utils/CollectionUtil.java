/*
 * Null-tolerant static helpers for arrays and lists: emptiness checks, membership tests, copies
 * into new ArrayLists and list difference. Null inputs give false, true for emptiness, or an empty
 * list, except copyArray and copyIntArray, which expect a non-null argument.
 */
package com.huawei.camera2.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtil {
    public static <T> List<T> arrayToList(T[] array) {
        List<T> list = new ArrayList();
        // The cast selects the array overload, so a null or zero-length array yields an empty,
        // modifiable list.
        if (isEmptyCollection((Object[]) array)) {
            return list;
        }
        for (T t : array) {
            list.add(t);
        }
        return list;
    }

    public static <T extends Collection<?>> boolean contains(T collection, Object elem) {
        if (collection != null) {
            return collection.contains(elem);
        }
        return false;
    }

    public static boolean contains(int[] array, int elem) {
        if (array == null) {
            return false;
        }
        for (int i : array) {
            if (i == elem) {
                return true;
            }
        }
        return false;
    }

    public static <T> List<T> copyArray(List<T> src) {
        List<T> copyArray = new ArrayList();
        for (T element : src) {
            copyArray.add(element);
        }
        return copyArray;
    }

    public static int[] copyIntArray(int[] input) {
        int[] output = new int[input.length];
        for (int i = 0; i < input.length; i++) {
            output[i] = input[i];
        }
        return output;
    }

    public static <T extends Collection<?>> boolean isEmptyCollection(T collection) {
        if (collection == null || collection.size() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isEmptyCollection(int[] array) {
        if (array == null || array.length == 0) {
            return true;
        }
        return false;
    }

    public static <T> boolean isEmptyCollection(T[] array) {
        if (array == null || array.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Keeps each dst element that src lacks, in dst order and with dst's duplicates. For example,
     * dst [1,2,2,3] with src [2] gives [1,3]. Matching uses src.contains, so it follows equals().
     */
    public static <T> List<T> subtraction(List<T> dst, List<T> src) {
        List<T> result = new ArrayList();
        if (dst == null) {
            return result;
        }
        if (src == null) {
            // A null src removes nothing, so the result is a fresh copy of dst.
            return new ArrayList(dst);
        }
        for (T element : dst) {
            if (!src.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }
}
