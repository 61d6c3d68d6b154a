/*
 * Stand-in for the host's multilingual value: a text per language id (e.g. zh_CN, en_US).
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleValue<T> extends Map<String, T> {
}
