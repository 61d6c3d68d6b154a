/*
 * Stand-in for the host's bill list control.
 */
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class BillListAp extends ContainerAp {
}
