/*
 * Generates, at compile time, map-based construction and export for classes whose fields carry
 * @ConfigProperty. doTransform groups the annotated fields by declaring type and hands each group
 * to enhanceClass, which adds three members: a private static generic convert helper, a
 * constructor taking a HashMap<String, Object>, and a getParameters method returning such a map.
 * The constructor reads each field's value from the map and delegates with this(...) to another
 * constructor. getParameters writes each field's getter result back under the same key, so both
 * rely on getPropertyName producing identical keys. Any Exception during generation becomes a
 * compile error on every annotated field.
 */
package ch.itemis.xdocker.base.processor;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.xtend.lib.macro.AbstractFieldProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.MutableConstructorDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableFieldDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeParameterDeclaration;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend2.lib.StringConcatenationClient;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.StringExtensions;

@SuppressWarnings("restriction")
public class ConfigPropertyProcessor extends AbstractFieldProcessor {

	/**
	 * All annotated fields of a compilation unit arrive together; each declaring type receives
	 * the generated members for its own fields.
	 */
	public void doTransform(List<? extends MutableFieldDeclaration> annotatedfields, @Extension TransformationContext cxt) {
		try {
			// Converting to a set enhances each declaring type once, however many of its fields
			// are annotated; the filter keeps the fields in list order, which fixes the argument
			// order of the generated this(...) call.
			for (MutableTypeDeclaration declaringType : IterableExtensions.toSet(IterableExtensions.map(annotatedfields, MutableFieldDeclaration::getDeclaringType))) {
				// add all required methods to the class to make the config object available
				enhanceClass(declaringType, IterableExtensions.toList(IterableExtensions.filter(annotatedfields, f -> declaringType.equals(f.getDeclaringType()))), cxt);
			}
		} catch (Throwable t) {
			// Exceptions become compile errors attached to every annotated field in the unit, not
			// just the one that failed; other Throwables such as Errors are rethrown unchanged via
			// sneakyThrow.
			if (t instanceof Exception) {
				final Exception ex = ((Exception)t);
				Consumer<MutableFieldDeclaration> addError = (MutableFieldDeclaration field) -> {
					String message = ex.getMessage();
					String errorMessage = "Error processing annotation => " + message;
					cxt.addError(field, errorMessage);
				};
				annotatedfields.forEach(addError);
			} else {
				throw Exceptions.sneakyThrow(t);
			}
		}
	}
	
	private MutableMethodDeclaration enhanceClass(
		MutableTypeDeclaration declaringType,
		List<? extends MutableFieldDeclaration> annotatedfields,
		@Extension TransformationContext cxt
	) {
		// Ends up holding the getParameters declaration, which is the method returned; convert and
		// the constructor are added to the type but not returned.
		MutableMethodDeclaration result = null;
		final Procedures.Procedure1<MutableMethodDeclaration> initConvert = (MutableMethodDeclaration it) -> {
			it.setStatic(true);
			it.setVisibility(Visibility.PRIVATE);
			// The method-level type parameter T makes the cast in the generated body an unchecked
			// cast to whatever type the caller passes.
			final MutableTypeParameterDeclaration typeParam = it.addTypeParameter("T");
			it.setReturnType(cxt.newTypeReference(typeParam));
			TypeReference objectType = cxt.newTypeReference(Object.class);
			it.addParameter("obj", objectType);
			// Class<T> lets the constructor's this(...) resolve to the fields' types, even for one field.
			TypeReference classType = cxt.newTypeReference(Class.class, cxt.newTypeReference(typeParam));
			it.addParameter("type", classType);
			StringConcatenationClient body = new StringConcatenationClient() {
				@Override
				protected void appendTo(TargetStringConcatenation _builder) {
					// A missing key yields null instead of going through ConvertUtils, except for a
					// primitive type, which ConvertUtils gives its default value.
					_builder.append("if (obj == null && !type.isPrimitive()) return null;");
					_builder.newLine();
					_builder.append("return (T)org.apache.commons.beanutils.ConvertUtils.convert(obj, type);");
					_builder.newLine();
				}
			};
			it.setBody(body);
			cxt.setPrimarySourceElement(it, it);
		};
		declaringType.addMethod("convert", initConvert);
		
		// The generated this(...) call compiles only if the class has another constructor whose
		// parameters take the annotated fields' types in this same order. Example: fields
		// @ConfigProperty("host") String hostname and int port yield
		// this(convert(params.get("host"), String.class), convert(params.get("port"), int.class)).
		final Procedures.Procedure1<MutableConstructorDeclaration> initConstructor = (MutableConstructorDeclaration it) -> {
			TypeReference paramsType = cxt.newTypeReference(HashMap.class, 
				cxt.newTypeReference(String.class),
				cxt.newTypeReference(Object.class)
			);
			it.addParameter("params", paramsType);
			
			StringConcatenationClient body = new StringConcatenationClient() {
				@Override
				protected void appendTo(TargetStringConcatenation _builder) {
					_builder.append("this(");
					_builder.newLine();
					{
						// _hasElements is false only for the first field, so a comma is written
						// before every later argument; appendImmediate places it right after the
						// previous argument rather than on the new line.
						boolean _hasElements = false;
						for(final MutableFieldDeclaration field : annotatedfields) {
							if (!_hasElements) {
								_hasElements = true;
							} else {
								_builder.appendImmediate(",", "	");
							}
							_builder.append("	");
							_builder.append("convert(");
							// Lookup uses the same property name that getParameters uses as the key.
							_builder.append("params.get(\"");
							String propertyName = ConfigPropertyProcessor.this.getPropertyName(field);
							_builder.append(propertyName, "	");
							_builder.append("\"), ");
							// The type is written by simple name, so the generated class literal
							// resolves through the declaring type's imports and package.
							String typeName = field.getType().getSimpleName();
							_builder.append(typeName, "	");
							_builder.append(".class)");
							_builder.newLineIfNotEmpty();
						}
					}
					_builder.append(");");
					_builder.newLine();
				}
			};
			it.setBody(body);
			cxt.setPrimarySourceElement(it, it);
		};
		declaringType.addConstructor(initConstructor);
		
		// For each field the generated body calls get plus the capitalized field name, e.g.
		// getHostname() for hostname, so the class needs those getters for the generated code to
		// compile.
		final Procedures.Procedure1<MutableMethodDeclaration> initGetParameters = (MutableMethodDeclaration it) -> {
			final String annotationName = ConfigProperty.class.getSimpleName();
			it.setDocComment(("Returns all parameters annotated with @" + annotationName));
			it.setReturnType(cxt.newTypeReference(HashMap.class, 
				cxt.newTypeReference(String.class),
				cxt.newTypeReference(Object.class)
			));
			StringConcatenationClient body = new StringConcatenationClient() {
				@Override
				protected void appendTo(TargetStringConcatenation _builder) {
					// The map variable is declared with the return type's simple form and
					// instantiated with its qualified name.
					String mapSimpleName = it.getReturnType().getSimpleName();
					_builder.append(mapSimpleName);
					_builder.append(" params = new ");
					String mapName = it.getReturnType().getName();
					_builder.append(mapName);
					_builder.append("();");
					_builder.newLineIfNotEmpty();
					{
						// Fields are put in annotatedfields order; a later field with the same
						// property name overwrites an earlier one in the returned map.
						for(final MutableFieldDeclaration field : annotatedfields) {
							_builder.append("params.put(\"");
							String propertyName = ConfigPropertyProcessor.this.getPropertyName(field);
							_builder.append(propertyName);
							_builder.append("\", get");
							String getterSuffix = StringExtensions.toFirstUpper(field.getSimpleName());
							_builder.append(getterSuffix);
							_builder.append("());");
							_builder.newLineIfNotEmpty();
						}
					}
					_builder.append("return params;");
					_builder.newLine();
				}
			};
			it.setBody(body);
			cxt.setPrimarySourceElement(it, it);
		};

		result = declaringType.addMethod("getParameters", initGetParameters);

		return result;
	}
	
	/**
	 * The key is the "value" of the field's @ConfigProperty annotation, falling back to the
	 * simple name when that is null or empty; null when the field is null or has no annotations.
	 */
	private String getPropertyName(MutableFieldDeclaration field) {
		String result = null;
		if (field != null) {
			final boolean isAnnotated = !IterableExtensions.isNullOrEmpty(field.getAnnotations());
			if (isAnnotated) {
				final AnnotationReference annotation = IterableExtensions.findFirst(field.getAnnotations(), a -> ConfigProperty.class.getName().equals(a.getAnnotationTypeDeclaration().getQualifiedName()));
				final Object value = annotation.getValue("value");
				String valueString = null;
				if (value != null) {
					valueString = value.toString();
				}
				final String propName = valueString;
				// Example: @ConfigProperty("host") on field hostname yields host; a bare
				// @ConfigProperty on hostname yields hostname.
				boolean hasNoValue = StringExtensions.isNullOrEmpty(propName);
				if (hasNoValue) {
					result = field.getSimpleName();
				} else {
					result = propName;
				}
			}
		}
		return result;
	}
}
