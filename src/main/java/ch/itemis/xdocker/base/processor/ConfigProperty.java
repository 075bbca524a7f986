/*
 * Field annotation that triggers ConfigPropertyProcessor; its optional value overrides the field
 * name as property key.
 */
package ch.itemis.xdocker.base.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import org.eclipse.xtend.lib.macro.Active;

@Target(ElementType.FIELD)
@Active(ConfigPropertyProcessor.class)
public @interface ConfigProperty {
	String value() default "";
}
