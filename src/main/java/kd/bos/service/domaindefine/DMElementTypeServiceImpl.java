/*
 * Serves four read-only catalogs to the metadata designer: operation types, operation business
 * rule types, validation types and bill function types. Each method loads its catalog from the
 * matching loader or registry and returns it as a JSON string produced by SerializationUtils.
 */
package kd.bos.service.domaindefine;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypes;

public class DMElementTypeServiceImpl
  implements DMElementTypeService
{
  public String loadOperationTypes()
  {
    // Operation types use the loader's loadAll, while the other catalogs come from load or get.
    OperationTypes types = OperationTypeLoader.loadAll();
    return SerializationUtils.toJsonString(types);
  }

  public String loadBizOpRuleTypes()
  {
    OpBizRuleTypes types = OpBizRuleTypeLoader.load();
    return SerializationUtils.toJsonString(types);
  }

  public String loadValidationTypes()
  {
    ValidationTypes types = ValidationTypeLoader.load();
    return SerializationUtils.toJsonString(types);
  }

  public String loadBillFuncTypes()
  {
    FunctionTypes types = FunctionTypes.get();
    return SerializationUtils.toJsonString(types);
  }
}
