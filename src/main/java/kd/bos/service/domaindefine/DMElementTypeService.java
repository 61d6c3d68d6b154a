/*
 * The designer's catalogs of operation types, operation business-rule types, validation types and
 * bill function types, each as a JSON string.
 */
package kd.bos.service.domaindefine;

public interface DMElementTypeService {
  String loadOperationTypes();

  String loadBizOpRuleTypes();

  String loadValidationTypes();

  String loadBillFuncTypes();
}
