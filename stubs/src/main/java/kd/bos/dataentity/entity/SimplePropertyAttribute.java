/*
 * Stand-in for the host's ORM annotation of a property getter: its column (alias), name, SQL type
 * and whether it is the primary key.
 */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
  String name() default "";

  String alias() default "";

  boolean isPrimaryKey() default false;

  int dbType() default 0;
}
