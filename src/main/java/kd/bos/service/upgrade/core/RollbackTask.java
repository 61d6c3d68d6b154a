package kd.bos.service.upgrade.core;

/**
 * 升级回退任务定义
 * 
 *
 */
public interface RollbackTask {

	/**
	 * 执行回退操作
	 * 
	 * @param context
	 *            升级上下文
	 */
	public void executeRollBack(UpgradeContext context);
}
