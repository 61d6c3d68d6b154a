/*
 * Two constants, page and app, with no fields or behavior.
 */
package kd.bos.service.upgrade.after;

public enum RebuildMetaType {
	page, app;
}
