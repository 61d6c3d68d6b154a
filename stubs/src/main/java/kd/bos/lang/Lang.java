/*
 * Stand-in for the host's languages; a language reads as its locale id, such as zh_CN.
 */
package kd.bos.lang;

public enum Lang {
  zh_CN, en_US, zh_TW
}
