/*
 * Stand-in for the host's rule of which rows a query keeps distinct; the stand-in ORM keeps all.
 */
package kd.bos.orm.query;

public interface Distinctable {
}
