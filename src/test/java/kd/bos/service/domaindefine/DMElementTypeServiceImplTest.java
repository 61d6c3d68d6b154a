/*
 * Checks that each of the four element-type catalogs served under the name DMElementTypeService is
 * the JSON of what its loader returns, reached through DispatchService as a remote caller would
 * reach it.
 */
package kd.bos.service.domaindefine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

class DMElementTypeServiceImplTest {
  @Test
  void eachCatalogIsTheJsonOfWhatItsLoaderGives() {
    DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, "BOS.bos");
    String factory = "kd.bos.service.ServiceFactory";
    // Each expected value is a fresh serialization of the loader output, so the service must
    // serialize the same catalog the same way.
    assertEquals(SerializationUtils.toJsonString(OperationTypeLoader.loadAll()), dispatch.invoke(factory, "DMElementTypeService", "loadOperationTypes"));
    assertEquals(SerializationUtils.toJsonString(OpBizRuleTypeLoader.load()), dispatch.invoke(factory, "DMElementTypeService", "loadBizOpRuleTypes"));
    assertEquals(SerializationUtils.toJsonString(ValidationTypeLoader.load()), dispatch.invoke(factory, "DMElementTypeService", "loadValidationTypes"));
    assertEquals(SerializationUtils.toJsonString(FunctionTypes.get()), dispatch.invoke(factory, "DMElementTypeService", "loadBillFuncTypes"));
    // The operation catalog lists save first.
    assertEquals("save", OperationTypeLoader.loadAll().get(0).get("id"));
  }
}
