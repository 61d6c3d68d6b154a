/*
 * Stand-in for the host's base-data helper: creates the controller plug-ins of a base-data entity
 * from their class names, in order.
 */
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class BasedataHelper {
  public static List<IBasedataController> createPlugin(List<String> controllers) {
    List<IBasedataController> plugins = new ArrayList<>(controllers.size());
    for (String className : controllers) {
      try {
        plugins.add((IBasedataController) TypesContainer.getOrRegister(className).newInstance());
      } catch (ReflectiveOperationException | ClassCastException e) {
        throw new KDException(e, new ErrorCode("PluginCreate", "Controller %s cannot be created."), className);
      }
    }
    return plugins;
  }
}
