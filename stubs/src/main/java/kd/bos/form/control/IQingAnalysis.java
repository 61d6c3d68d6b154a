/*
 * Stand-in for the host's light-analysis control.
 */
package kd.bos.form.control;

import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

public interface IQingAnalysis {
  QingData getQingData(String pageId, int startRow, int limit);

  QingMeta getQingColumns(String pageId);

  String getQingDatasourcePlugin();

  Object newTemplate(String pageId);

  void setFilterParameter(String filter);

  String getFilterParameter();
}
