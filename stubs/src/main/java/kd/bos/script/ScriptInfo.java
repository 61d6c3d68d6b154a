/*
 * Stand-in for the host's script source handed to the script engine.
 */
package kd.bos.script;

public interface ScriptInfo {
  String getName();

  String getContent();
}
