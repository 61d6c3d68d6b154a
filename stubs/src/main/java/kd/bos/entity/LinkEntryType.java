/*
 * Stand-in for the host's entry type of the links to source bills.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
  public LinkEntryType(String name) {
    super(name);
  }
}
