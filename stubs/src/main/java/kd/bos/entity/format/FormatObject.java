/*
 * Stand-in for the host's user format settings (number, date, currency formats); the stand-in
 * formats nothing.
 */
package kd.bos.entity.format;

public class FormatObject {
}
