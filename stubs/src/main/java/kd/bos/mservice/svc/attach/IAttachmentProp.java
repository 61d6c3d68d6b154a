/*
 * Stand-in for the host's mark of an attachment field property.
 */
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
