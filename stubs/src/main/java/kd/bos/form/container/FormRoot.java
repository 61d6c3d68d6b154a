/*
 * Stand-in for the host's root control of a form's runtime metadata.
 */
package kd.bos.form.container;

import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class FormRoot {
  private final List<Plugin> jsPlugins;

  public FormRoot(List<Plugin> jsPlugins) {
    this.jsPlugins = jsPlugins;
  }

  public List<Plugin> getJsPlugins() {
    return jsPlugins;
  }
}
