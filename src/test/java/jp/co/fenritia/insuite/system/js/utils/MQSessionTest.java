/*
 * Runs a script that opens an MQSession on test.script, starts it, sets a listener and sends a
 * text message to itself; the listener stores the text and whether it was handed a database
 * session. The test polls result every 100 ms for up to ten seconds, stops the session, and then
 * expects from script/true.
 */
package jp.co.fenritia.insuite.system.js.utils;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.js.impl.HibikiScriptImpl;

import org.junit.Test;

/** A script sends to a queue and receives through its own listener, as plug-in scripts do. */
public class MQSessionTest {

	/**
	 * s and got are script globals, so later calls to result and stop see the session and the
	 * value that run and the listener set.
	 */
	private static final String SCRIPT = "var got = null; var s;\n"
			+ "function run() {\n"
			+ "  s = new MQSession('test.script');\n"
			+ "  s.start();\n"
			+ "  s.setMessageListener(function(message, db) { got = message.getText() + '/' + (db != null); });\n"
			+ "  var m = s.createTextMessage(); m.setText('from script');\n"
			+ "  s.send(m);\n"
			+ "}\n"
			+ "function result() { return got; }\n"
			+ "function stop() { s.stop(); }\n";

	@Test
	public void scriptListenerGetsTheScriptsMessageWithTheDatabaseSession() throws Throwable {
		TestServer.start();
		HibikiScriptImpl script = new HibikiScriptImpl();
		script.setScriptSource("mq.js", SCRIPT);
		script.callFunction("run", new Object[0]);
		Object got = null;
		for (int i = 0; i < 100 && got == null; i++) {
			Thread.sleep(100);
			got = script.callFunction("result", new Object[0]);
		}
		// The session is stopped before the assertion, so it is closed even when the value is
		// wrong.
		script.callFunction("stop", new Object[0]);
		assertEquals("from script/true", got);
	}
}
