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
		Files.write(java.toPath(), "package t12; public class M {}".getBytes(StandardCharsets.UTF_8));
		new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-d", src.getPath(), java.getPath()).start()
				.waitFor();
		File modules = tmp.newFolder();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(modules, "t12.jar")))) {
			jar.putNextEntry(new ZipEntry("t12/M.class"));
			jar.write(Files.readAllBytes(new File(src, "t12/M.class").toPath()));
			jar.putNextEntry(new ZipEntry("t12/module.properties"));
			jar.write(("hibiki.module.name=t12\nhibiki.module.dicon=t12/module.dicon\nhibiki.ext.t12.point=t12.M\n")
					.getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new ZipEntry("t12/module.dicon"));
			jar.write("<components><component name=\"t12m\" class=\"t12.M\"/></components>".getBytes(StandardCharsets.UTF_8));
		}
		S2Container container = SingletonS2ContainerFactory.getContainer();
		ModuleRegistration reg = new ModuleRegistration(container);
		reg.addObserver((ExtensionPropertyRegistry) container.getComponent(ExtensionPropertyRegistry.class));
		reg.addModulesDirectory(modules.getPath());
		reg.probeModule("t12/module.properties", true, null);
		assertEquals("t12.M", container.getComponent("t12m").getClass().getName());
		assertEquals("t12.M", ExtensionPoints.getExtensionPoints().getExtensions("t12.point").get(0).getValue());
	}
}
