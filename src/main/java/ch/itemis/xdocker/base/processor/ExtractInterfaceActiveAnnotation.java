/*
 * Class annotation that triggers ExtractInterfaceProcessor to generate an I-prefixed interface
 * from the class's public methods.
 */
package ch.itemis.xdocker.base.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import org.eclipse.xtend.lib.macro.Active;

@Target(ElementType.TYPE)
@Active(ExtractInterfaceProcessor.class)
public @interface ExtractInterfaceActiveAnnotation {
}
