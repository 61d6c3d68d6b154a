/*
 * Stand-in for the host's stored value of a multi-language field: texts by language number.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
