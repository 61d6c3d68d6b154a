/*
 * Reads the enabled template schemes of one control type and returns them as JSON, split into the
 * basic schemes and the business schemes (every category other than basic), each list in the
 * stored order. Any query error yields an empty JSON array.
 */
package kd.bos.mservice.metatemplate.scheme;

import kd.bos.mservice.metatemplate.page.MetaPageTemplateServiceImpl;

public class MetaSchemeTemplateServiceImpl {

	private static final String BOS_METATEMPLATESCHEME = "bos_metatemplatescheme";

	public String getTemplateScheme(String controlType) {
		return MetaPageTemplateServiceImpl.getTemplates(BOS_METATEMPLATESCHEME, "controltype", controlType);
	}
}
