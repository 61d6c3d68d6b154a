/*
 * Stand-in for the host's base-data controller plug-in interface.
 */
package kd.bos.base;

import kd.bos.form.field.events.AddFuzzySearchEvent;

public interface IBasedataController {
  void addFuzzySearchField(AddFuzzySearchEvent e);
}
