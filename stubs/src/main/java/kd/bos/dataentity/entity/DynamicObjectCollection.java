/*
 * Stand-in for the host's collection of dynamic objects (query rows, entry rows).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
