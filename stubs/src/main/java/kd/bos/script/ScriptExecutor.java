/*
 * Stand-in for the host's script engine. The stand-in host has no script engine: scripts are taken
 * in and not run, so the context holds only what is put into it.
 */
package kd.bos.script;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ScriptExecutor {
  private final Context context = new Context();

  public static ScriptExecutor getOrCreate() {
    return new ScriptExecutor();
  }

  public void init(Consumer<Context> setup) {
    setup.accept(context);
  }

  public void begin() {
  }

  public void exec(ScriptInfo[] scripts) {
  }

  public Context getContext() {
    return context;
  }

  public static class Context {
    private final Map<String, Object> values = new HashMap<>();

    public void require(String[] modules) {
    }

    public Object get(String name) {
      return values.get(name);
    }
  }
}
