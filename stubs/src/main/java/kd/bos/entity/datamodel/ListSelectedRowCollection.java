/*
 * Stand-in for the host's selected rows of a list.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
  private static final long serialVersionUID = 1L;
}
