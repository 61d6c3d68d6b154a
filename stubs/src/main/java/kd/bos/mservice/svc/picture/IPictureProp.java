/*
 * Stand-in for the host's mark of a picture field property.
 */
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
