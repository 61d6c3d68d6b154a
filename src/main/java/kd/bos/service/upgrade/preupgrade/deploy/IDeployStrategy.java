/*
 * Contract for turning a serialized content string into deployed data, returning a typed result.
 */
package kd.bos.service.upgrade.preupgrade.deploy;

public interface IDeployStrategy<T> {

    /**
     * 部署序列化内容。
     * @param content 序列化内容
     */
    T deploy(String content);

    /**
     * 部署名称
     */
    default String getDeployName(){ return null; }

}
