/*
 * Stand-in for the host's design meta of a form row, stored in t_meta_formdesign.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.DesignMeta;
import kd.bos.stub.Table;

@Table("t_meta_formdesign")
public class DesignFormMeta extends DesignMeta {
}
