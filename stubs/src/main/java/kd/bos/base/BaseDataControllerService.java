/*
 * Stand-in for the host's interface of the base-data controller service.
 */
package kd.bos.base;

import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.FuzzySearchParameter;

public interface BaseDataControllerService {
  AddFuzzySearchEvent addFuzzySearchField(String entityNumber);

  AddFuzzySearchEvent addFuzzySearchField(String entityNumber, FuzzySearchParameter parameter);
}
