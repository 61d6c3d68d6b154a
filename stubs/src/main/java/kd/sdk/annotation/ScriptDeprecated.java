/*
 * Stand-in for the host's marker of a type that is deprecated for scripts.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface ScriptDeprecated {
}
