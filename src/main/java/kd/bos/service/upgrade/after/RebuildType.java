/*
 * What a runtime-metadata rebuild covers: Deploy rebuilds what a deployment changed, RebuildAllApp
 * rebuilds the apps it is given, or all of them.
 */
package kd.bos.service.upgrade.after;

public enum RebuildType {
	Deploy, RebuildAllApp
}
