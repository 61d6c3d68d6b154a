/*
 * Stand-in for the host's kinds of runtime metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
  Form, Entity
}
