/*
 * Stand-in for the host's card view control of a list.
 */
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListCardViewAp extends ContainerAp {
}
