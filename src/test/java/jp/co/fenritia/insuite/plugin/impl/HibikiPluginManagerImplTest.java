/*
 * Installs a plug-in package into the running application and checks what it registers: a script
 * action served at an .hbx path, hook points answered by script functions before Java handlers,
 * refusal of a plug-in whose onLoad returns false, and a cron task that writes a system setting.
 * loadPlugin writes two package directories under the manager's install directory once for the
 * whole class, then loads and enables only testplugin; unloadPlugin unloads it and deletes both
 * directories. Every test works against that one loaded plug-in.
 */
package jp.co.fenritia.insuite.plugin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A .hbx plug-in package loaded into the running application: its action, hooks and cron task. */
public class HibikiPluginManagerImplTest {

	/**
	 * Maps the action /test/hello to main.js, binds two hook points to script functions, and
	 * schedules tick every minute.
	 */
	private static final String HBX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n"
			+ "  <name>test</name><version>1.0</version>\n"
			+ "  <action-mappings><action path=\"/test/hello\" script=\"/main.js\"/></action-mappings>\n"
			+ "  <hooks>\n"
			+ "    <hook point=\"test.greet\" script=\"/main.js\" function=\"greet\"/>\n"
			+ "    <hook point=\"test.none\" script=\"/main.js\" function=\"none\"/>\n"
			+ "  </hooks>\n"
			+ "  <crons><cron time=\"* * * * *\" script=\"/main.js\" function=\"tick\"/></crons>\n"
			+ "</plugin>\n";

	/**
	 * greet returns a value while none returns nothing, which lets the hook test reach the Java
	 * handler; tick writes test.plugin.cron, which the cron test polls for.
	 */
	private static final String SCRIPT = "function service(request, response) {\n"
			+ "  response.setContentType('text/plain; charset=UTF-8');\n"
			+ "  response.getWriter().print('hello ' + request.getParameter('name'));\n"
			+ "  return null;\n"
			+ "}\n"
			+ "function greet(name) { return 'script ' + name; }\n"
			+ "function none(name) { }\n"
			+ "function tick() { Hibiki.getSystemDefault().setString('test.plugin.cron', 'ran'); }\n";

	private static HibikiPluginManager manager;
	private static File base;

	@BeforeClass
	public static void loadPlugin() throws Exception {
		TestServer.start();
		manager = Application.getHibikiApplication().getPluginManager();
		base = new File(manager.getInstallDirectory());
		write("testplugin/hbx.xml", HBX);
		write("testplugin/main.js", SCRIPT);
		// Its only hook is onLoad and the script returns false, so loading this package is
		// expected to fail.
		write("refusing/hbx.xml", "<plugin><hooks><hook point=\"onLoad\" script=\"/r.js\"/></hooks></plugin>");
		write("refusing/r.js", "function onLoad(plugin) { return false; }");
		// Only testplugin is loaded here; refusing is loaded in its own test.
		manager.load("testplugin").enable();
	}

	private static void write(String path, String text) throws Exception {
		File f = new File(base, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void unloadPlugin() throws Exception {
		manager.unload("testplugin");
		FileUtils.deleteDirectory(new File(base, "testplugin"));
		FileUtils.deleteDirectory(new File(base, "refusing"));
		// File.delete removes the plugins directory only if it is empty.
		new File("src/main/webapp/plugins").delete();
	}

	/** Called as the Java handler of the hook points. */
	public static String answer(String name) {
		// The java prefix tells the tests that the Java handler answered, not the script.
		return "java " + name;
	}

	@Test
	public void scriptActionAnswersItsHbxPath() throws Exception {
		// The action path is requested with an .hbx suffix, and the script prints hello followed
		// by the name parameter.
		TestServer.Browser b = new TestServer.Browser().get("test/hello.hbx?name=Ann");
		assertEquals(200, b.status);
		assertEquals("hello Ann", b.body);
	}

	@Test
	public void hookPointsAskScriptsFirstThenJavaHandlers() throws Exception {
		// The same Java handler is added to both points, so the results show the order: greet's
		// script value is returned, while none's empty result falls through to the Java handler.
		manager.addHookPointHandler("test.greet", HibikiPluginManagerImplTest.class, "answer");
		manager.addHookPointHandler("test.none", HibikiPluginManagerImplTest.class, "answer");
		assertEquals("script Ann", manager.callHookPoint("test.greet", new Object[] { "Ann" }));
		assertEquals("java Bob", manager.callHookPoint("test.none", new Object[] { "Bob" }));
		// A hook point with no handlers gives null.
		assertNull(manager.callHookPoint("test.unknown", new Object[] { "Cy" }));
	}

	@Test
	public void pluginWhoseOnLoadReturnsFalseIsNotLoaded() throws Exception {
		try {
			// load must throw HibikiPluginException, and findPlugin must then not find the
			// package.
			manager.load("refusing");
			fail("loaded");
		} catch (HibikiPluginException expected) {
		}
		assertNull(manager.findPlugin("refusing"));
	}

	@Test
	public void cronTaskRunsItsFunctionAtTheNextMinute() throws Exception {
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		// Polls once a second for up to 75 s, enough for a minute boundary to pass after the
		// plug-in was enabled.
		for (int i = 0; i < 75 && conf.getString("test.plugin.cron") == null; i++) {
			Thread.sleep(1000);
		}
		assertEquals("ran", conf.getString("test.plugin.cron"));
	}
}
