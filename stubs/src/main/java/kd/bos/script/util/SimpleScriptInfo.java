/*
 * Stand-in for the host's script source: a name, its text and whether it is the main script.
 */
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {
  private final String name;
  private final String content;
  private final boolean main;

  public SimpleScriptInfo(String name, String content, boolean main) {
    this.name = name;
    this.content = content;
    this.main = main;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getContent() {
    return content;
  }
}
