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
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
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
			for (MutableTypeDeclaration declaringType : IterableExtensions.toSet(IterableExtensions.map(annotatedfields, MutableFieldDeclaration::getDeclaringType))) {
				// add all required methods to the class to make the config object available
				final Procedures.Procedure1<MutableTypeDeclaration> enhance = (MutableTypeDeclaration it) -> {
					enhanceClass(it, IterableExtensions.toList(IterableExtensions.filter(annotatedfields, f -> it.equals(f.getDeclaringType()))), cxt);
				};
				ObjectExtensions.operator_doubleArrow(declaringType, enhance);
			}
		} catch (Throwable t) {
			// Only Exceptions become compiler errors, reported on every annotated field; Errors
			// and other throwables propagate unchanged.
			if (t instanceof Exception) {
				final Exception ex = ((Exception)t);
				Consumer<MutableFieldDeclaration> addError = (MutableFieldDeclaration anno) -> {
					String _message = ex.getMessage();
					String _operator_plus = "Error processing annotation => " + _message;
					cxt.addError(anno, _operator_plus);
				};
				annotatedfields.forEach(addError);
			} else {
				throw Exceptions.sneakyThrow(t);
			}
		}
	}
	
	/**
	 * Adds a private static convert helper, a constructor taking a parameter map, and
	 * getParameters; returns the getParameters method.
	 */
	private MutableMethodDeclaration enhanceClass(
		MutableTypeDeclaration declaringType,
		List<? extends MutableFieldDeclaration> annotatedfields,
		@Extension TransformationContext cxt
	) {
		MutableMethodDeclaration result = null;
		final Procedures.Procedure1<MutableMethodDeclaration> _function = (MutableMethodDeclaration it) -> {
			it.setStatic(true);
			it.setVisibility(Visibility.PRIVATE);
			final MutableTypeParameterDeclaration typeParam = it.addTypeParameter("T");
			it.setReturnType(cxt.newTypeReference(typeParam));
			TypeReference _newTypeReference_1 = cxt.newTypeReference(Object.class);
			it.addParameter("obj", _newTypeReference_1);
			// Class<T> lets the constructor's this(...) resolve to the fields' types, even for one field.
			TypeReference _newTypeReference_2 = cxt.newTypeReference(Class.class, cxt.newTypeReference(typeParam));
			it.addParameter("type", _newTypeReference_2);
			StringConcatenationClient _client = new StringConcatenationClient() {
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
			it.setBody(_client);
			cxt.setPrimarySourceElement(it, it);
		};
		declaringType.addMethod("convert", _function);
		
		// The generated constructor delegates via this(...) with one argument per annotated field
		// in declaration order, so the type needs a constructor with exactly those parameter types
		// in that order.
		final Procedures.Procedure1<MutableConstructorDeclaration> _function_1 = (MutableConstructorDeclaration it) -> {
			TypeReference _newTypeReference = cxt.newTypeReference(HashMap.class, 
				cxt.newTypeReference(String.class),
				cxt.newTypeReference(Object.class)
			);
			it.addParameter("params", _newTypeReference);
			
			StringConcatenationClient _client = new StringConcatenationClient() {
				@Override
				protected void appendTo(TargetStringConcatenation _builder) {
					_builder.append("this(");
					_builder.newLine();
					{
						boolean _hasElements = false;
						for(final MutableFieldDeclaration field : annotatedfields) {
							if (!_hasElements) {
								_hasElements = true;
							} else {
								// The comma goes straight after the previous argument, before its
								// line break. For fields port:Integer and host:String the body is
								// this(convert(params.get("port"), Integer.class),
								// convert(params.get("host"), String.class)); with one argument
								// per line.
								_builder.appendImmediate(",", "	");
							}
							_builder.append("	");
							_builder.append("convert(");
							// Lookup uses the same property name that getParameters uses as the key.
							_builder.append("params.get(\"");
							String _propertyName = ConfigPropertyProcessor.this.getPropertyName(field);
							_builder.append(_propertyName, "	");
							_builder.append("\"), ");
							// The field type's simple name is emitted as a class literal, so it
							// must resolve in the generated class.
							String _simpleName_1 = field.getType().getSimpleName();
							_builder.append(_simpleName_1, "	");
							_builder.append(".class)");
							_builder.newLineIfNotEmpty();
						}
					}
					_builder.append(");");
					_builder.newLine();
				}
			};
			it.setBody(_client);
			cxt.setPrimarySourceElement(it, it);
		};
		declaringType.addConstructor(_function_1);
		
		final Procedures.Procedure1<MutableMethodDeclaration> _function_2 = (MutableMethodDeclaration it) -> {
			final String annotationName = ConfigProperty.class.getSimpleName();
			it.setDocComment(("Returns all parameters annotated with @" + annotationName));
			it.setReturnType(cxt.newTypeReference(HashMap.class, 
				cxt.newTypeReference(String.class),
				cxt.newTypeReference(Object.class)
			));
			StringConcatenationClient _client = new StringConcatenationClient() {
				@Override
				protected void appendTo(TargetStringConcatenation _builder) {
					String _simpleName = it.getReturnType().getSimpleName();
					_builder.append(_simpleName);
					_builder.append(" params = new ");
					String _name = it.getReturnType().getName();
					_builder.append(_name);
					_builder.append("();");
					_builder.newLineIfNotEmpty();
					{
						for(final MutableFieldDeclaration field : annotatedfields) {
							_builder.append("params.put(\"");
							String _propertyName = ConfigPropertyProcessor.this.getPropertyName(field);
							_builder.append(_propertyName);
							// Each field needs a getter named get plus the capitalised field name,
							// e.g. port gives getPort().
							_builder.append("\", get");
							String _firstUpper = StringExtensions.toFirstUpper(field.getSimpleName());
							_builder.append(_firstUpper);
							_builder.append("());");
							_builder.newLineIfNotEmpty();
						}
					}
					_builder.append("return params;");
					_builder.newLine();
				}
			};
			it.setBody(_client);
			cxt.setPrimarySourceElement(it, it);
		};

		result = declaringType.addMethod("getParameters", _function_2);

		return result;
	}
	
	/**
	 * The key is the "value" of the field's @ConfigProperty annotation, falling back to the
	 * simple name when that is null or empty; null when the field is null or has no annotations.
	 */
	private String getPropertyName(MutableFieldDeclaration it) {
		String _xblockexpression = null;
		{
			if (it != null) {
				boolean _isNullOrEmpty = IterableExtensions.isNullOrEmpty(it.getAnnotations());
				final boolean isAnnotated = !_isNullOrEmpty;
				if (isAnnotated) {
					final AnnotationReference annotation = IterableExtensions.findFirst(it.getAnnotations(), a -> ConfigProperty.class.getName().equals(a.getAnnotationTypeDeclaration().getQualifiedName()));
					final Object value = annotation.getValue("value");
					String valueString = null;
					if (value != null) {
						valueString = value.toString();
					}
					final String propName = valueString;
					String _xifexpression = null;
					boolean _isNullOrEmpty_1 = StringExtensions.isNullOrEmpty(propName);
					if (_isNullOrEmpty_1) {
						_xifexpression = it.getSimpleName();
					} else {
						_xifexpression = propName;
					}
					return _xifexpression;
				}
			}
		}
		return _xblockexpression;
	}
}
