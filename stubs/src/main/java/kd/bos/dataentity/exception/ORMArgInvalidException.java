/*
 * Stand-in for the host's ORM error of an argument that does not fit the entity.
 */
package kd.bos.dataentity.exception;

public class ORMArgInvalidException extends RuntimeException {
}
