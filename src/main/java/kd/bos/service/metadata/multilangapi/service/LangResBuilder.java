/*
 * Walks form and entity metadata objects property by property through the DcBinder's type
 * descriptions and records one LocalDetailItem for every locale-valued simple property, keyed by a
 * resource id. build runs two separate walks, form metadata into formLocaleItemMap and entity
 * metadata into entityLocaleItemMap, and skips either one when its metadata is null. buildRes,
 * buildResources and buildCollectionRes call each other to descend into complex and collection
 * properties. The parentIds deque is shared by the whole walk and holds the current path of
 * property names and entry keys from which every resource id is built. The deque and maps live on
 * the instance, so only one walk runs at a time, and the maps keep growing if build is called
 * again.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.entity.TipLinkTitle;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.multilang.LocalDetailItem;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.ItemClass;
import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;

import org.jetbrains.annotations.NotNull;

public class LangResBuilder {
    private final DcBinder binder;
    private final Map<String, LocalDetailItem> formLocaleItemMap;
    private final Map<String, LocalDetailItem> entityLocaleItemMap;
    /**
     * Path stack for the walk: property names and entry keys are pushed on the way down and popped
     * on the way back, so the stack is empty again each time a top-level property finishes.
     */
    private Deque<String> parentIds = new ArrayDeque();
    private final String number;
    private String formId ="";

    private boolean inReadMobListMeta = false;


    /**
     * Both can be replaced through the setters, and build reads whichever values are set when it
     * runs.
     */
    private AbstractMetadata formMeta;
    private AbstractMetadata entityMeta;

    public LangResBuilder(DcBinder binder, String number,String formId, AbstractMetadata formMeta, AbstractMetadata entityMeta) {
        this.binder = binder;
        this.number = number;
        this.formId = formId;
        this.formMeta = formMeta;
        this.entityMeta = entityMeta;
        this.formLocaleItemMap = new HashMap<>();
        this.entityLocaleItemMap = new HashMap<>();
    }

    public void setFormMeta(AbstractMetadata formMeta) {
        this.formMeta = formMeta;
    }

    public void setEntityMeta(AbstractMetadata entityMeta) {
        this.entityMeta = entityMeta;
    }

    public Map<String, LocalDetailItem> getFormLocaleItemMap() {
        return formLocaleItemMap;
    }

    public Map<String, LocalDetailItem> getEntityLocaleItemMap() {
        return entityLocaleItemMap;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Form resources are collected before entity resources, and each walk writes to its own map,
     * so the same resource id in both never collides.
     */
    public void build() {
        buildFormItems();
        buildEntityItems();
    }

    private void buildFormItems() {
        if (formMeta == null) {
            return;
        }
        buildResources(formMeta, null, formLocaleItemMap);
    }

    private void buildEntityItems() {
        if (entityMeta == null) {
            return;
        }
        buildResources(entityMeta, null, entityLocaleItemMap);
    }

    private void buildResources(AbstractMetadata currentEntity, AbstractMetadata baseEntity, Map<String, LocalDetailItem> map) {
        // The root uses its own simple class name as the dotted parent id and has no base object
        // to compare against.
        buildResources(currentEntity, currentEntity.getClass().getSimpleName(), baseEntity, null, map);
    }



    private void buildResources(Object currentEntity, String parentId, Object baseEntity, AbstractElement element, Map<String, LocalDetailItem> map) {
        // A null value, such as an unset complex property, ends the branch without adding
        // resources.
        if (currentEntity == null) {
            return;
        }
        IDataEntityType currentEntityType = this.binder.getDataEntityType(currentEntity);
        buildRes(currentEntity, parentId, baseEntity, currentEntityType, element, map);
    }

    private boolean isLocaleProp(IDataEntityProperty prop) {
        if (prop == null) {
            return false;
        }
        if (prop.getPropertyType() != null && ILocaleValue.class.isAssignableFrom(prop.getPropertyType())) {
            return true;
        }
        return false;
    }

    /**
     * For each property this derives two paths: id, the dotted parentId chain handed to nested
     * objects, and resId, built from the parentIds stack and stored on recorded items.
     */
    public void buildRes(Object currentEntity, String parentId, Object baseEntity, IDataEntityType currentEntityType, AbstractElement element, Map<String, LocalDetailItem> map) {

        AbstractElement elem = element;
        for (IDataEntityProperty prop : currentEntityType.getProperties()) {
            String id = null;
            if (parentId == null) {
                id = prop.getName();
            } else {
                id = parentId + "." + prop.getName();
            }


            // The root-level Items property stays off the stack, so ids of its entries start at
            // the entry key. The same test runs again before the pop and gives the same answer,
            // because nested calls leave the stack as they found it.
            if(parentIds.size() !=0 ||!"Items".equals(prop.getName())){
                parentIds.push(prop.getName());
            }
            boolean resetReadMobMeta = false;

            if(currentEntity instanceof  BillFormAp && "MobListMeta".equals(prop.getName())){
                inReadMobListMeta = true;
                resetReadMobMeta = true;
            }
            // The deque iterates from the most recent push, so each name is inserted at the front
            // to get outermost-first order. For example, pushing k1 then Name gives k1.Name, which
            // getResId turns into formId.k1.Name.
            StringBuilder idPath = new StringBuilder(16);
            for(String pid:parentIds){
                if(idPath.length() >0){
                    idPath.insert(0,".");
                }
                idPath.insert(0,pid);
            }

            String resId = getResId(idPath.toString());

            Object val = prop.getValue(currentEntity);

            // Inside a ControlAp or EntityItem, that object becomes the element whose key is
            // written on items; otherwise the caller's element is kept.
            if (ControlAp.class.isAssignableFrom(currentEntity.getClass())) {
                elem = (ControlAp) currentEntity;
            }

            if(EntityItem.class.isAssignableFrom(currentEntity.getClass())){
                elem = (EntityItem) currentEntity;
            }

            // Only locale-valued simple properties produce an item, and the item is recorded the
            // same way whether or not a base object exists. A later item with the same resId
            // replaces an earlier one.
            if (prop instanceof ISimpleProperty) {
                if (baseEntity == null) {
                    if (isLocaleProp(prop)) {
                        LocalDetailItem item = new LocalDetailItem();

                        item.setResid(resId);
                        if (elem != null) {
                            item.setKey(elem.getKey());
                        }
                        map.put(resId, item);
                    }
                } else if (isLocaleProp(prop)) {

                    LocalDetailItem item = new LocalDetailItem();
                    item.setResid(resId);
                    if (elem != null) {
                        item.setKey(elem.getKey());
                    }
                    map.put(resId, item);
                }
            } else if (prop instanceof IComplexProperty) {
                // Complex values recurse with id as their parent path; when there is a base
                // object, the base's value of the same property is passed down alongside.
                if (baseEntity == null) {
                    buildResources(val, id, null, elem, map);
                } else {
                    Object baseVal = prop.getValue(baseEntity);
                    buildResources(val, id, baseVal, elem, map);
                }
            } else if (prop instanceof ICollectionProperty) {
                // Collections get the container's parentId rather than id, so entry paths come
                // from generateId; the collection's property name is already on the stack.
                buildCollectionRes((ICollectionProperty) prop, currentEntityType, currentEntity, baseEntity, parentId, elem, map);
            }

            if(parentIds.size() !=0 ||!"Items".equals(prop.getName())){
                parentIds.pop();
            }

            if(resetReadMobMeta && inReadMobListMeta){
                inReadMobListMeta =false;
            }

        }
    }

    /**
     * Recurses into each list entry with its primary key pushed on the stack. When a base list
     * exists, each entry is paired with the base entry whose key is equal, or with null when none
     * matches.
     */
    private void buildCollectionRes(ICollectionProperty property, IDataEntityType currentEntityType, Object currentEntity, Object baseEntity, String parentId, AbstractElement element, Map<String, LocalDetailItem> map) {


        Object currentValue = property.getValue(currentEntity);
        Object baseValue = null;
        if (baseEntity != null) {
            baseValue = property.getValue(baseEntity);
        }

        if (currentValue == null) {
            return;
        }


        if (baseEntity == null || baseValue == null) {
            List<?> listValue = (List<?>) currentValue;
            for (Object objVal : listValue) {
                String entryId = generateId(objVal, parentId);
                // getPk throws when an entry's type has no primary key or the key value is null,
                // so every entry must carry a key.
                String pk = getPk(objVal).toString();
                parentIds.push(pk);
                buildResources(objVal, entryId, null, element, map);
                parentIds.pop();
            }
        } else {
            List<?> currentList = (List<?>) currentValue;
            List<?> baseList = (List<?>) baseValue;
            for (Object objVal : currentList) {
                Object baseVal = getBaseObject(baseList, objVal);
                String pk = getPk(objVal).toString();
                String entryId = generateId(objVal, parentId);
                parentIds.push(pk);
                buildResources(objVal, entryId, baseVal, element, map);
                parentIds.pop();
            }

        }
    }

    /**
     * Linear scan comparing keys with equals. getPk never returns null, so the comparison always
     * has a receiver, but a base entry without a key makes it throw.
     */
    public Object getBaseObject(List<?> baseList, Object curentObject) {
        if (baseList == null) {
            return null;
        }
        Object sPk = getPk(curentObject);
        for (Object baseObject : baseList) {
            Object tPk = getPk(baseObject);
            if (tPk.equals(sPk))
                return baseObject;
        }
        return null;
    }

    /**
     * Entries of the listed types get the parent path as a prefix, for example key A under parent
     * X gives X.A; all other entries use the bare key.
     */
    private String generateId(Object obj, String parentId) {
        String pk = getPk(obj).toString();
        if (((obj instanceof ComboItem)) || ((obj instanceof StatusItem)) || ((obj instanceof NetCtrlOperation)) || ((obj instanceof DropdownItem)) || ((obj instanceof ItemClass)) || ((obj instanceof TipLinkTitle))) {
            pk = parentId + "." + pk;
        }
        return pk;
    }

    private Object getPk(Object obj) {
        ISimpleProperty pkProp = binder.getDataEntityType(obj).getPrimaryKey();
        if (pkProp == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("发现其明细类型%s没有定义主键。", "MultiLangMetadataLoad_1", SubSystemType.BOS, new Object[0]), binder.getDataEntityType(obj).getName()));
        }
        Object pk = pkProp.getValue(obj);
        if (pk == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("发现其明细类型主键为空。", "MultiLangMetadataLoad_2", SubSystemType.BOS, new Object[0])));
        }
        return pk;
    }

    // Prefixes the form id and replaces characters not usable in resource ids
    @NotNull
    private String getResId(String id) {
        // Example: formId f1 and path k1/a+b give f1.k1_2_a_1_b. No replacement introduces a
        // character handled by a later one, so their order does not change the result.
        return (formId + "." + id)
                .replace("=", "_")
                .replace("+", "_1_")
                .replace("/", "_2_");

    }


}
