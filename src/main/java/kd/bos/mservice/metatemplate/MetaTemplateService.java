/*
 * Designer template service: page templates, template schemes and code-fragment templates, each
 * as a JSON string.
 */
package kd.bos.mservice.metatemplate;

public interface MetaTemplateService {

	String getTemplates(String templateType);

	String getFragmentTemplates();

	String getFragmentTemplates2(String tempFragmentType);

	String getDesignerFragmentMetadata(String fragmentId);

	String getTemplateScheme(String controlType);

	String getMetaTemplatePropConfig();
}
