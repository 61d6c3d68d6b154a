/*
 * Stand-in for the host's array helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
  public static Object[] add(Object[] array, Object element) {
    Object[] added = array == null ? new Object[1] : Arrays.copyOf(array, array.length + 1);
    added[added.length - 1] = element;
    return added;
  }
}
