/*
 * Compiles small Xtend sources that use the ConfigProperty annotation, then checks the generated
 * classes by reflection or reads the problems the processor reported. Each test passes source text
 * and a callback, which runs against the compiled result.
 */
package ch.itemis.xdocker.base.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

import org.eclipse.xtend.core.compiler.batch.XtendCompilerTester;
import org.eclipse.xtend.lib.macro.declaration.FieldDeclaration;
import org.eclipse.xtend.lib.macro.services.Problem;
import org.junit.Test;

public class ConfigPropertyProcessorTest {

	private final XtendCompilerTester compiler = XtendCompilerTester.newXtendCompilerTester(ConfigProperty.class);

	/**
	 * Builds a map from alternating keys and values, so map("a", 1) holds a=1. An odd count throws
	 * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
	 * key keeps its last value.
	 */
	private static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void constructorAndGetParametersUseThePropertyName() {
		compiler.compile(
			"package cfg\n"
			+ "import ch.itemis.xdocker.base.processor.ConfigProperty\n"
			+ "import org.eclipse.xtend.lib.annotations.Data\n"
			+ "@Data class DockerConfig {\n"
			+ "  @ConfigProperty(\"docker.port\") Integer port\n"
			+ "  @ConfigProperty String host\n"
			+ "}\n"
			+ "@Data class Registry {\n"
			+ "  @Deprecated @ConfigProperty(\"registry.url\") String url\n"
			+ "}\n",
			result -> {
				// Reflective calls throw checked exceptions that the callback cannot pass on, so
				// they are rethrown as AssertionError and fail the test.
				try {
					Class<?> type = result.getCompiledClass("cfg.DockerConfig");
					Constructor<?> fromParams = type.getConstructor(HashMap.class);
					// The port arrives as the string "2375" and getPort returns Integer 2375, so
					// the constructor converts values to the field type. The host field has no
					// name in its annotation and is read under the key "host".
					Object config = fromParams.newInstance(map("docker.port", "2375", "host", "localhost"));
					assertEquals(Integer.valueOf(2375), type.getMethod("getPort").invoke(config));
					Object parameters = type.getMethod("getParameters").invoke(config);
					assertEquals(map("docker.port", 2375, "host", "localhost"), parameters);
					// Passing getParameters back into the constructor must give an equal object,
					// which closes the round trip.
					assertEquals(config, fromParams.newInstance(parameters));

					Object withoutHost = fromParams.newInstance(map("docker.port", "2375"));
					// A key missing from the map leaves its field null instead of failing.
					assertNull(type.getMethod("getHost").invoke(withoutHost));

					// A second class in the same file, with one field behind another annotation.
					Class<?> registry = result.getCompiledClass("cfg.Registry");
					Object registryConfig = registry.getConstructor(HashMap.class).newInstance(map("registry.url", "r"));
					assertEquals(map("registry.url", "r"), registry.getMethod("getParameters").invoke(registryConfig));
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			});
	}

	@Test
	public void failureIsReportedOnTheFieldAsCompilerError() {
		compiler.compile(
			"package cfg\n"
			+ "import ch.itemis.xdocker.base.processor.ConfigProperty\n"
			+ "interface Settings {\n"
			+ "  @ConfigProperty String host = \"localhost\"\n"
			+ "}\n",
			result -> {
				FieldDeclaration host = result.getCompilationUnit().getSourceTypeDeclarations().iterator().next()
					.findDeclaredField("host");
				List<? extends Problem> problems = result.getProblems(host);
				// Exactly one problem in the whole unit, attached to the field, shows the failure
				// is reported only there.
				assertEquals(1, result.getAllProblems().size());
				assertEquals(1, problems.size());
				Problem problem = problems.get(0);
				assertEquals(Problem.Severity.ERROR, problem.getSeverity());
				assertTrue(problem.getMessage(), problem.getMessage().startsWith("Error processing annotation =>"));
			});
	}
}
