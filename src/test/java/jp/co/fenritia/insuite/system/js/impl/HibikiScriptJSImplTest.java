/*
 * Loads three script functions and runs them under a security controller that allows
 * java.lang.String, with an instruction limit of one million. upper succeeds, name fails when it
 * reaches java.io.File, and the endless spin fails with JsError. Once the limit is set to 0, spin
 * is ended by the 500 ms timeout instead and aborts with a fixed message.
 */
package jp.co.fenritia.insuite.system.js.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

/** Script functions run under the security controller: allowed Java classes, instruction limit, timeout. */
public class HibikiScriptJSImplTest {

	/**
	 * The JUnit timeout fails the test if a runaway script is never stopped.
	 */
	@Test(timeout = 60000)
	public void functionsReachOnlyAllowedClassesAndStopAtTheirLimits() throws Throwable {
		TestServer.start();
		HibikiScriptJSImpl script = new HibikiScriptJSImpl();
		script.setScriptSource("sample.js", "function name(p) { return new java.io.File(p).getName(); }\n"
				+ "function upper(s) { return new java.lang.String(s).toUpperCase(); }\n"
				+ "function spin() { while (true) {} }");
		script.setSecurityController("java.lang.String", 1000000);
		assertEquals("ABC", script.callFunction("upper", new Object[] { "abc" }));
		assertTrue(failure(script, "name", 0) instanceof Exception);
		assertTrue(failure(script, "spin", 0) instanceof HibikiScriptJSImpl.JsError);
		script.setInstructionCountLimit(0);
		assertEquals("JavaScript execution aborted", failure(script, "spin", 500).getMessage());
	}

	/**
	 * Returns whatever the call throws, or null if it returns normally; every call passes a/b.txt
	 * as its one argument.
	 */
	private static Throwable failure(HibikiScriptJSImpl script, String function, long timeout) {
		try {
			script.callFunction(function, new Object[] { "a/b.txt" }, timeout);
		} catch (Throwable e) {
			return e;
		}
		return null;
	}
}
