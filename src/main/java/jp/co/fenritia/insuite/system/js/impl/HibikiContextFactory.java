package jp.co.fenritia.insuite.system.js.impl;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class HibikiContextFactory extends ContextFactory {

	static {
		// Runs once, when the class is loaded; later Context.enter() calls use this factory.
		ContextFactory.initGlobal(new HibikiContextFactory());
	}

	protected static final String ABORT_INTERPRET_FLAG = HibikiContextFactory.class.getName()
	        + ".abortInterpretFlag";

	@Override
	protected Context makeContext() {
		// Bound to this factory, or to a subclass, whose observeInstructionCount then runs.
		Context cx = super.makeContext();
		// The observer is called roughly every 10000 instructions, and only for interpreted
		// scripts.
		cx.setInstructionObserverThreshold(10000);

		return cx;
	}

	@Override
	protected void observeInstructionCount(Context cx, int instructionCount) {
		if (cx.getThreadLocal(ABORT_INTERPRET_FLAG) != null) {
			// An Error passes through FunctionInvoker's Exception handlers to its Error handler,
			// which records it, so the call ends by throwing this Error.
			throw new Error("JavaScript execution aborted");
		}
	}
}
