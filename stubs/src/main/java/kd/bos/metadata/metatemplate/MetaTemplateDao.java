/*
 * Stand-in for the host's designer template DAO. The assistant data of a fragment field are the
 * rows of bos_assistantdata_detail in the group of that number; the property configuration is the
 * data file metatemplate/propconfig.json. The host's metadata engine that turns a stored fragment
 * into designer metadata is not part of this project: the stand-in hands the stored pieces back
 * as one JSON object.
 */
package kd.bos.metadata.metatemplate;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.StubData;

public class MetaTemplateDao {
  private static final MetaTemplateDao INSTANCE = new MetaTemplateDao();
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  public static MetaTemplateDao getInstance() {
    return INSTANCE;
  }

  public DateTimeFormatter getFormat() {
    return FORMAT;
  }

  public DynamicObjectCollection getMetaFragAssistant(String assistantFieldKey) {
    return QueryServiceHelper.query("bos_assistantdata_detail", "id,name",
        new QFilter[] { new QFilter("group.number", "=", assistantFieldKey) }, "id");
  }

  public String handlerV1FragmentData(String formXml) {
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("formMeta", formXml);
    return SerializationUtils.toJsonString(metadata);
  }

  public String handlerV2FragmentData(String formXml, String entityXml, String modelType) {
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("formMeta", formXml);
    metadata.put("entityMeta", entityXml);
    metadata.put("modelType", modelType);
    return SerializationUtils.toJsonString(metadata);
  }

  public String getMetaTemplatePropConfig() {
    return StubData.read("metatemplate/propconfig.json");
  }
}
