/*
 * Facade for MetaTemplateService. Every method creates a new page, fragment or scheme template
 * service and returns that service's string result unchanged, so no state is shared between calls.
 * Page templates come from the page service. Fragment templates, designer fragment metadata and
 * property configuration come from the fragment service. Template schemes come from the scheme
 * service.
 */
package kd.bos.mservice.metatemplate;

import kd.bos.mservice.metatemplate.fragment.MetaFragmentTemplateServiceImpl;
import kd.bos.mservice.metatemplate.page.MetaPageTemplateServiceImpl;
import kd.bos.mservice.metatemplate.scheme.MetaSchemeTemplateServiceImpl;

public class MetaTemplateServiceImpl implements MetaTemplateService {

	private static final String LEVEL = "level";

	/* 基础模板 */
	/**
	 * 获取基础和业务模板
	 * 
	 */
	public String getTemplates(String templateType) {
		return new MetaPageTemplateServiceImpl().getTemplates(templateType);
	}

	/**
	 * 获取代码片段基础模板
	 * 
	 */
	public String getFragmentTemplates() {
		return new MetaFragmentTemplateServiceImpl().getFragmentTemplates();
	}

	/**
	 * 获取带表单元数据代码片段基础模板
	 */
	@Override
	public String getFragmentTemplates2(String tempFragmentType) {
		return new MetaFragmentTemplateServiceImpl().getFragmentTemplates2(tempFragmentType);
	}

	@Override
	public String getDesignerFragmentMetadata(String fragmentId) {
		// Looks up one fragment's designer metadata by its id through a new fragment template
		// service.
		return new MetaFragmentTemplateServiceImpl().getDesignerFragmentMetadata(fragmentId);
	}

	/**
	 * 获取基础或者业务方案
	 */
	public String getTemplateScheme(String controlType) {
		return new MetaSchemeTemplateServiceImpl().getTemplateScheme(controlType);
	}

	/**
	 * 获取片段开发中的属性配置,分组名,属性描述,属性值等
	 * 
	 */
	@Override
	public String getMetaTemplatePropConfig() {
		return new MetaFragmentTemplateServiceImpl().getMetaTemplatePropConfig();
	}

}
