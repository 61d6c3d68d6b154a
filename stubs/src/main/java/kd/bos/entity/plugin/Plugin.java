/*
 * Stand-in for the host's plug-in registration of a form: the plug-in (script) id and whether it
 * is enabled.
 */
package kd.bos.entity.plugin;

public class Plugin {
  private final String fpk;
  private final boolean enabled;

  public Plugin(String fpk, boolean enabled) {
    this.fpk = fpk;
    this.enabled = enabled;
  }

  public String getFpk() {
    return fpk;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
