/*
 * Throwable subclass, not an Exception, so catch (Exception) never catches it.
 */
package kd.bos.service.upgrade.core;

public class PreUpgradeException extends java.lang.Throwable {
	
	public PreUpgradeException() {
		
	}
}
