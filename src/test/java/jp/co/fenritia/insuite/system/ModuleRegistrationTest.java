/*
 * Builds a module jar during the test and registers it through ModuleRegistration against the live
 * Seasar container. A class is compiled with the JDK's javac, packed with a module.properties and
 * a dicon into a jar in a temporary modules directory, and then that directory is added and the
 * properties probed. The assertions check that the dicon's component is created from the jar's
 * class and that the ext property became an extension of samplemodule.point.
 */
package jp.co.fenritia.insuite.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/** A module jar of the modules directory reaches the class path; its properties bring its dicon and extensions. */
public class ModuleRegistrationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registersAModuleJarOfTheModulesDirectory() throws Exception {
		TestServer.start();
		File src = tmp.newFolder();
		File java = new File(src, "M.java");
		Files.write(java.toPath(), "package samplemodule; public class M {}".getBytes(StandardCharsets.UTF_8));
		// Runs javac from java.home, so this needs a JDK; waitFor blocks until the compiler exits,
		// before its class file is read.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-d", src.getPath(), java.getPath()).start()
				.waitFor();
		File modules = tmp.newFolder();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(modules, "samplemodule.jar")))) {
			jar.putNextEntry(new ZipEntry("samplemodule/M.class"));
			jar.write(Files.readAllBytes(new File(src, "samplemodule/M.class").toPath()));
			jar.putNextEntry(new ZipEntry("samplemodule/module.properties"));
			// Gives the module name, the dicon path, and one ext entry that maps the point
			// samplemodule.point to the class name.
			jar.write(("hibiki.module.name=samplemodule\nhibiki.module.dicon=samplemodule/module.dicon\nhibiki.ext.samplemodule.point=samplemodule.M\n")
					.getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new ZipEntry("samplemodule/module.dicon"));
			jar.write("<components><component name=\"sampleModule\" class=\"samplemodule.M\"/></components>".getBytes(StandardCharsets.UTF_8));
		}
		S2Container container = SingletonS2ContainerFactory.getContainer();
		ModuleRegistration reg = new ModuleRegistration(container);
		// The extension registry observes the registration, which is how the ext property reaches
		// ExtensionPoints.
		reg.addObserver((ExtensionPropertyRegistry) container.getComponent(ExtensionPropertyRegistry.class));
		// Added before probing, so the jar is in place when the properties are looked up.
		reg.addModulesDirectory(modules.getPath());
		reg.probeModule("samplemodule/module.properties", true, null);
		assertEquals("samplemodule.M", container.getComponent("sampleModule").getClass().getName());
		assertEquals("samplemodule.M", ExtensionPoints.getExtensionPoints().getExtensions("samplemodule.point").get(0).getValue());
	}
}
