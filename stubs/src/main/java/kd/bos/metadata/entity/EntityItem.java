/*
 * Stand-in for the host's item of entity metadata (a field, entry or operation).
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem extends AbstractElement {
}
