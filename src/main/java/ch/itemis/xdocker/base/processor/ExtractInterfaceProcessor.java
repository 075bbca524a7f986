/*
 * Generates a companion interface for each class annotated with @ExtractInterfaceActiveAnnotation
 * and makes the class implement it. The interface name comes from getInterfaceName and is
 * registered in doRegisterGlobals, which Xtend runs before doTransform, so doTransform can look up
 * the same name with findInterface. Both phases must derive the name identically. doTransform then
 * appends the interface to the class's implemented interfaces and copies the signatures of the
 * class's public instance methods into it.
 */
package ch.itemis.xdocker.base.processor;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.Collections;

import org.eclipse.xtend.lib.macro.AbstractClassProcessor;
import org.eclipse.xtend.lib.macro.RegisterGlobalsContext;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.ClassDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableClassDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableInterfaceDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableParameterDeclaration;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("restriction")
public class ExtractInterfaceProcessor extends AbstractClassProcessor {

	@Override
	public void doRegisterGlobals(ClassDeclaration annotatedClass, RegisterGlobalsContext context) {
		// Registering only declares an empty interface; its methods are added later in
		// doTransform.
		context.registerInterface(getInterfaceName(annotatedClass));
	}
	
	/**
	 * Replaces the simple name at the end of the qualified name; e.g.
	 * com.example.Client becomes com.example.IClient.
	 */
	public String getInterfaceName(ClassDeclaration annotatedClass) {
		String result = null;
		String simpleName = annotatedClass.getSimpleName();
		String ifaceName = "I" + simpleName;
		String qualifiedName = annotatedClass.getQualifiedName();
		result = qualifiedName.substring(0, qualifiedName.length() - simpleName.length()) + ifaceName;
		return result;
	}	
	
	@Override
	public void doTransform(MutableClassDeclaration annotatedClass, @Extension TransformationContext context) {
		
		final MutableInterfaceDeclaration interfaceType = context.findInterface(getInterfaceName(annotatedClass));
		// Ties the generated interface to the annotated class, so problems reported on it point at
		// that class.
		context.setPrimarySourceElement(interfaceType, annotatedClass);
		
		final Iterable<? extends TypeReference> implementedInterfaces = annotatedClass.getImplementedInterfaces();
  		final TypeReference interfaceReference  = context.newTypeReference(interfaceType);
		// The new interface is appended after any interfaces the class already implements, keeping
		// their order.
		final Iterable<TypeReference> newInterfaces = Iterables.concat(implementedInterfaces, Collections.unmodifiableList(CollectionLiterals.<TypeReference> newArrayList(interfaceReference)));
		annotatedClass.setImplementedInterfaces(newInterfaces);
		
		final Iterable<? extends MutableMethodDeclaration> declaredMethods = annotatedClass.getDeclaredMethods();
		// Only public non-static methods declared directly in the class are copied; inherited ones are not.
		for (final MutableMethodDeclaration method : declaredMethods) {
			Visibility visibility = method.getVisibility();
			boolean isPublic = Objects.equal(visibility, Visibility.PUBLIC);
			if (isPublic && !method.isStatic()) {
				// Each copy takes the doc comment, the return type, the parameter names and types,
				// and the declared exceptions. No body is set, which gives an abstract interface
				// method, and type parameters are not copied.
				final Procedures.Procedure1<MutableMethodDeclaration> copyMethod = (MutableMethodDeclaration it) -> {
						it.setDocComment(method.getDocComment());
						it.setReturnType(method.getReturnType());
						final Iterable<? extends MutableParameterDeclaration> parameters = method.getParameters();
						for (final MutableParameterDeclaration p : parameters) {
							it.addParameter(p.getSimpleName(), p.getType());
						}
						it.setExceptions(((TypeReference[])Conversions.unwrapArray(method.getExceptions(), TypeReference.class)));
						// Links each interface method to its source method in the class.
						context.setPrimarySourceElement(it, method);
					};
				interfaceType.addMethod(method.getSimpleName(), copyMethod);
			}
		}
	}
}
