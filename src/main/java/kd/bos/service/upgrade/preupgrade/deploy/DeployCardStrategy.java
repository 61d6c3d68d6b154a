/*
 * Deploys card data by swapping in a DeployCardBinder for deserialization and handing a non-empty
 * card list to the inherited deployMetadata. It reports multi-language handling as on and always
 * returns null.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.deploy.DeployCard;
import kd.bos.metadata.deploy.DeployCardBinder;

public class DeployCardStrategy extends DeployScriptStrategy {


    @Override
    protected DcBinder getDcBinder() {
        // A new binder is returned on each call; getSerializer picks it up instead of the shared
        // one.
        return new DeployCardBinder();
    }

    @Override
    public boolean isHandleMultiLang(){
        return true;
    }
    @Override
    public Void deploy(String content) {
        DeployCard deployNew = (DeployCard) getSerializer().deserializeFromString(content, null);
        List<DynamicObject> designDatas = deployNew.getCards();
        // An empty card list returns before any write.
        if (designDatas.isEmpty()){
            return null;
        }
        deployMetadata(designDatas);

        return null;
    }
}
