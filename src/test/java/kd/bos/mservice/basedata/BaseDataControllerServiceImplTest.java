/*
 * Tests how the base-data controller service builds a fuzzy-search event for an entity. Each
 * controller that the entity's rows in basedata.sql register adds its own field, and the sort
 * order is copied from the parameter when one is given. A blank number or an entity that is not
 * base data still gets an event, with an empty field list. NumberController and NameController are
 * the two controllers the script refers to.
 */
package kd.bos.mservice.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseDataControllerService;
import kd.bos.base.IBasedataController;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.FuzzySearchParameter;
import kd.bos.service.ServiceFactory;

class BaseDataControllerServiceImplTest {
  /** Controller plug-ins of the kind an app configures on its base data. */
  public static class NumberController implements IBasedataController {
    /**
     * Adds exactly one field, so the expected list in the first test shows both which controllers
     * ran and in what order.
     */
    @Override
    public void addFuzzySearchField(AddFuzzySearchEvent e) {
      e.getFuzzySearchFields().add("number");
    }
  }

  public static class NameController implements IBasedataController {
    @Override
    public void addFuzzySearchField(AddFuzzySearchEvent e) {
      e.getFuzzySearchFields().add("name");
    }
  }

  @BeforeAll
  static void storeRows() {
    // RUNSCRIPT is an H2 command. It runs once for the whole class, so both tests read the same
    // stored rows.
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/basedata.sql'");
  }

  @Test
  void eachControllerOfTheBaseDataAddsItsFieldsAndTheSortOrderIsTheParameters() {
    BaseDataControllerService service = ServiceFactory.getService(BaseDataControllerService.class);
    FuzzySearchParameter parameter = new FuzzySearchParameter();
    parameter.setSortOrder("number desc");
    AddFuzzySearchEvent event = service.addFuzzySearchField("bd_material", parameter);
    // The list keeps the order in which the controllers added their fields, so this assertion also
    // fixes the order: NumberController runs before NameController.
    assertEquals(Arrays.asList("number", "name"), event.getFuzzySearchFields());
    assertEquals("number desc", event.getSortOrder());
    // The overload without a parameter has no sort order to copy, so the event's sort order stays
    // null.
    assertNull(service.addFuzzySearchField("bd_material").getSortOrder());
  }

  @Test
  void aBlankNumberOrAnEntityThatIsNotBaseDataGivesTheBareEvent() {
    BaseDataControllerService service = ServiceFactory.getService(BaseDataControllerService.class);
    // A blank number gives an empty list, not null.
    assertEquals(Collections.emptyList(), service.addFuzzySearchField(" ").getFuzzySearchFields());
    FuzzySearchParameter parameter = new FuzzySearchParameter();
    parameter.setSortOrder("name");
    AddFuzzySearchEvent event = service.addFuzzySearchField("bd_note", parameter);
    // bd_note gets no controller fields, yet the next line shows that the parameter's sort order
    // is still applied.
    assertEquals(Collections.emptyList(), event.getFuzzySearchFields());
    assertEquals("name", event.getSortOrder());
  }
}
