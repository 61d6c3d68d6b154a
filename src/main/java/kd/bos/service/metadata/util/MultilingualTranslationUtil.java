/*
 * Reads and writes form metadata for multilingual work. readMeta either uses the normal
 * MetadataDao path or, when dirty locale data is to be ignored, a reader whose binder handles
 * non-main-language XML without creating root objects, filling only objects that already exist or
 * collection items. The writer from getLocaleMetadataWriter carries a MultiParam and, during
 * conversion, stamps its version onto localized design metas for the target languages.
 */
package kd.bos.service.metadata.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataDcXmlBinder;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.DesignFormMetaL;

import org.dom4j.Element;

/**
 * 多语下读取/写入表单的工具类
 *
 */
public class MultilingualTranslationUtil {

	public static AbstractMetadata readMeta(String number, MetaCategory category, boolean ignoreDirtyL) {
		AbstractMetadata meta = null;
		// true selects LocaleMetadataReader, whose binder drops locale content that has no object
		// to attach to; false reads through MetadataDao as usual.
		if (ignoreDirtyL) {
			meta = new LocaleMetadataReader().readMeta(number, category);
		} else {
			meta = MetadataDao.readMeta(number, category);
		}
		return meta;
	}

	public static LocaleMetadataWriter getLocaleMetadataWriter(MultiParam multiParam, String modelTypeId) {
		// The param must be set before convertToDesignMeta runs, or no version is overridden.
		LocaleMetadataWriter localeMetadataWriter = new LocaleMetadataWriter(modelTypeId);
		localeMetadataWriter.setParam(multiParam);
		return localeMetadataWriter;
	}

	static class LocaleDelegateDcBinder extends MetadataDcXmlBinder {
		private String mainLcid = null;

		public LocaleDelegateDcBinder(@SuppressWarnings("rawtypes") DomainModelType modelType) {
			super(modelType);
		}

		/**
		 * The first LCID this binder sees is kept as the main language, and later reads compare
		 * getLCId() against it to detect a locale pass, so the main language has to be read first.
		 */
		private String getMainLcid() {
			if (mainLcid == null) {
				mainLcid = getLCId();
			}
			return mainLcid;
		}

		private transient Set<String> cachedCollectPropPaths = new HashSet<String>(10);

		@Override
		public Object createInstance(IDataEntityType dt) {
			if (!shouldCreateInstance(dt)) {
				return null;
			} else {
				return super.createInstance(dt);
			}
		}

		@Override
		public boolean readSimpleProperty(ISimpleProperty entityProp, Element el, Object ro) {
			// In a locale pass, a property whose target object was never created (ro is null) is
			// reported as handled and dropped rather than read into a missing object.
			if (isLocaleDeserialization() && ro == null) {
				return true;
			}
			return super.readSimpleProperty(entityProp, el, ro);
		}

		private boolean isLocaleDeserialization() {
			return !StringUtils.equalsIgnoreCase(getMainLcid(), getLCId());
		}

		private boolean shouldCreateInstance(IDataEntityType dt) {
			if (!isLocaleDeserialization()) {
				return true;
			}
			// A type with no parent is the root; returning false in a locale pass keeps locale XML
			// from producing a new root object.
			if (dt == null || dt.getParent() == null) {// 不为主语言，不可能创建根对象
				return false;
			}
			// cachedCollectPropPaths包含本属性，说明集合属性可以替换实体类型
			if (cachedCollectPropPaths.contains(getDTFullPath(dt))) {
				return true;
			}

			@SuppressWarnings("unchecked")
			List<ICollectionProperty> collectProps = dt.getParent().getProperties()
					.getCollectionProperties(true);
			// Creation is allowed only when the parent declares a collection property whose item
			// type name equals dt's name, so locale XML can add rows to entries but not other
			// sub-objects.
			for (ICollectionProperty collectProp : collectProps) {
				if (StringUtils.equals(collectProp.getItemType().getName(), dt.getName())) {
					cachedCollectPropPaths.add(getDTFullPath(dt));
					return true;
				}
			}
			return false;
		}

		/**
		 * Joins names from the root down with dots, e.g. a type "row" under "entry" under "form"
		 * gives "form.entry.row".
		 */
		private String getDTFullPath(IDataEntityType dt) {
			if (dt == null) {
				return null;
			}
			String path = dt.getName();
			IDataEntityType parent = dt.getParent();
			while (parent != null) {
				path = parent.getName() + "." + path;
				parent = parent.getParent();
			}
			return path;
		}
	}

	/**
	 * 
	 * 多语处理，不去校验系统区域影响
	 *
	 */
	static class LocaleMetadataReader extends MetadataReader {
		@SuppressWarnings({ "rawtypes" })
		protected DcBinder getBinder() {
			DomainModelType domainModel = DomainModelType.getDomainModelType(
                    getModelType(), false);
            return new LocaleDelegateDcBinder(domainModel);
        }

	}
	
	static class LocaleMetadataWriter extends MetadataWriter {
		private MultiParam param;

		public LocaleMetadataWriter() {
		}

		public LocaleMetadataWriter(String modelType) {
			super(modelType);
		}

		@Override
		public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata... metadata) {
			List<AbstractDesignMeta> dms = super.convertToDesignMeta(metadata);
			for (AbstractDesignMeta dm : dms) {
				// The version is replaced only for DesignFormMetaL items whose locale is in the
				// param's tlangs and when the param version is non-zero; zero keeps the version
				// set by the base conversion.
				if (dm instanceof DesignFormMetaL && getParam() != null
						&& getParam().getTlangs().contains(((DesignFormMetaL) dm).getLocaleId())
						&& getParam().getVersion() != 0) {
					((DesignFormMetaL) dm).setVersion(getParam().getVersion());
				}
			}
			return dms;
		}

		public MultiParam getParam() {
			return param;
		}

		public void setParam(MultiParam param) {
			this.param = param;
		}
	}
}
