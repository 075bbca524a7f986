/*
 * Checks that ExtractInterfaceActiveAnnotation makes an interface IClient from the public instance
 * methods of Client and adds it to the interfaces Client implements. The compiled classes are
 * inspected by reflection inside the compile callback.
 */
package ch.itemis.xdocker.base.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.eclipse.xtend.core.compiler.batch.XtendCompilerTester;
import org.junit.Test;

public class ExtractInterfaceProcessorTest {

	@Test
	public void publicMethodsAreCopiedIntoAnInterfaceThatTheClassImplementsLast() {
		XtendCompilerTester.newXtendCompilerTester(ExtractInterfaceActiveAnnotation.class).compile(
			"package net\n"
			+ "import ch.itemis.xdocker.base.processor.ExtractInterfaceActiveAnnotation\n"
			+ "@ExtractInterfaceActiveAnnotation class Client implements java.io.Serializable {\n"
			+ "  def String send(String host, int port) throws java.io.IOException { host + port }\n"
			+ "  def private void secret() {}\n"
			+ "  def static String defaultHost() { 'localhost' }\n"
			+ "}\n",
			result -> {
				Class<?> client = result.getCompiledClass("net.Client");
				Class<?> iface = result.getCompiledClass("net.IClient");
				// IClient comes after the declared Serializable, so it is appended to the existing
				// list and does not replace it.
				assertArrayEquals(new Class<?>[] { Serializable.class, iface }, client.getInterfaces());
				Method[] methods = iface.getDeclaredMethods();
				// Only send is copied: the private secret and the static defaultHost are left out.
				// The checks below show send keeps its return, parameter and throws types.
				assertEquals(1, methods.length);
				assertEquals("send", methods[0].getName());
				assertEquals(String.class, methods[0].getReturnType());
				assertArrayEquals(new Class<?>[] { String.class, int.class }, methods[0].getParameterTypes());
				assertArrayEquals(new Class<?>[] { IOException.class }, methods[0].getExceptionTypes());
			});
	}
}
