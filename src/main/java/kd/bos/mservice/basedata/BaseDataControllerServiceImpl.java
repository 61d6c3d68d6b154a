/*
 * Builds a fuzzy-search event for a base-data entity by letting each controller plugin configured
 * on that entity add its fields to one shared event. The one-argument overload passes a null
 * parameter, so no sort order is copied. A blank entity number, or an entity type that is not base
 * data, returns the event with only its optional sort order set.
 */
package kd.bos.mservice.basedata;

import java.util.List;

import kd.bos.base.BaseDataControllerService;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.form.field.events.FuzzySearchParameter;

public class BaseDataControllerServiceImpl implements BaseDataControllerService {
    public AddFuzzySearchEvent addFuzzySearchField(String entityNumber) {
        return addFuzzySearchField(entityNumber, null);
    }

    public AddFuzzySearchEvent addFuzzySearchField(String entityNumber, FuzzySearchParameter parameter) {
        AddFuzzySearchEvent addFuzzySearchEvent = new AddFuzzySearchEvent();
        if (parameter != null) {
            addFuzzySearchEvent.setSortOrder(parameter.getSortOrder());
        }
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (dataEntityType instanceof BasedataEntityType) {
                // Controllers are built from the entity's controller property and run in list
                // order, each adding to the same event object.
                List<IBasedataController> controllers = BasedataHelper.createPlugin(((BasedataEntityType) dataEntityType).getBasedataControllersProp());
                for (IBasedataController controller : controllers) {
                    controller.addFuzzySearchField(addFuzzySearchEvent);
                }
            }
        }
        return addFuzzySearchEvent;
    }
}
