/*
 * Compiles a JavaScript source with Rhino into a fresh global scope filled with application
 * objects, runs its top-level code once, and then calls its functions by name. Both load and
 * setScriptSource go through compileScript, which also records whether the interpreter was chosen.
 * callFunction runs a FunctionInvoker either on the calling thread or, with a timeout, on its own
 * thread, which is stopped by a thread-local flag that the context factory's instruction observer
 * checks. Global objects and defined classes are read only during compilation, so they must be
 * added before loading, while prepare hooks are applied on every call.
 */
package jp.co.fenritia.insuite.system.js.impl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.IgnoreableException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.impl.PluginReference;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.utils.MQSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class HibikiScriptImpl implements HibikiScript {

	private static Log log;
	/**
	 * The thread that last compiled: compileScript leaves its Context entered, and unload exits it
	 * only when called from this same thread.
	 */
	private Thread initThread = null;

	private Script script = null;

	/**
	 * True only when last compiled at optimization level -1. Timeouts and abort() depend on it.
	 */
	private boolean useInterpreter = false;

	/**
	 * Replaced on every compile; each call reads functions from it through a per-call local scope.
	 */
	Scriptable globalScope = null;

	private final String encoding = "UTF-8";
	private String sourceName = null;

	/**
	 * Applied in insertion order on each call, each hook receiving the arguments returned by the
	 * one before it.
	 */
	private final ArrayList<PrepareFunctionHook> prepareFunctionHookChain = new ArrayList<PrepareFunctionHook>();


	public void addPrepareFunctionHook(PrepareFunctionHook hook) {
		this.prepareFunctionHookChain.add(hook);
	}

	public void clearPrepareFunctionHook() {
		this.prepareFunctionHookChain.clear();
	}
	/**
	 * Return Script object.
	 * You can use this object after you call setScriptSrouce,compileScript.
	 *
	 * @return Script object.
	 */
	public Script getScript() {
		return this.script;
	}

	@Override
	public Scriptable getGlobalScope() {
		return this.globalScope;
	}

	/**
	 * This structure is used for parameter in calling functions.
	 */
	private class FunctionInvoker extends Thread {

		private String functionName = null;
		private Object[] args = null;
		private Object result = null;
		/**
		 * Set by run's handlers; when it is non-null run clears result, and callFunction rethrows
		 * it.
		 */
		private Exception exception = null;
		/**
		 * Assigned in run; while it is still null, abort throws UnsupportedOperationException even
		 * in interpreter mode.
		 */
		private Context cx = null;
		private Session requestSession = null;
		private Account requestAccount = null;

		/**
		 * Stop this function. (doTimeout)
		 * This sets the abort flag checked by the instruction observer,
		 * so it only works when the script runs in interpreter mode.
		 */
		protected synchronized void abort() {

			if (HibikiScriptImpl.this.useInterpreter && this.cx != null) {
				this.cx.putThreadLocal(HibikiContextFactory.ABORT_INTERPRET_FLAG, Boolean.TRUE);
			} else {
				throw new UnsupportedOperationException("Cannot abort the script with using compiler.");
			}
		}

		/**
		 * method for setting arguments.
		 *
		 * @param args
		 */
		protected void setArgs(Object[] args) {
			this.args = args;
		}

		/**
		 * method for setting function name.
		 * This name means the name of the function written on script.
		 *
		 * @param functionName
		 */
		protected void setFunctionName(String functionName) {
			this.functionName = functionName;
			this.setName("FunctionInvoker#" + functionName);
		}

		/**
		 * method for getting result object.
		 * This will create JavaObject from JavaScript Object.
		 *
		 * @return result object.
		 */
		protected Object getResult() {
			return this.result;
		}

		/**
		 * method for getting exception.
		 *
		 * @return exceptions
		 */
		public Exception getError() {
			return this.exception;
		}

		/**
		 * Override method execute a JavaScript function.
		 */
		@Override
		public void run() {

			long beginTime = 0;
			if (log.isTraceEnabled()) {
				beginTime = System.currentTimeMillis();
			}

			// Hands the session and account captured on the calling thread to SessionValidator,
			// because in timeout mode this code runs on a new thread.
			SessionValidator.copyThreadLocalValues(requestSession, requestAccount);
			this.cx = Context.enter();
			// Clears any abort flag already on this Context so the observer does not stop this
			// call at once.
			this.cx.removeThreadLocal(HibikiContextFactory.ABORT_INTERPRET_FLAG);

			try {
				try {
					// Each call gets its own object whose prototype is the global scope; it serves
					// as scope and this for the call, for the hooks and for javaToJS wrapping.
					Scriptable localScope = this.cx.newObject(HibikiScriptImpl.this.globalScope);
					localScope.setPrototype(HibikiScriptImpl.this.globalScope);
					localScope.setParentScope(null);

					// A name that is not defined yields Scriptable.NOT_FOUND, which is not a
					// Function, so nothing is called and the result stays null with no error.
					Object fObj = HibikiScriptImpl.this.globalScope.get(this.functionName, localScope);

					if (fObj instanceof Function) {

						Function function = (Function) fObj;

						for (int i = 0; i < prepareFunctionHookChain.size(); i++) {
							PrepareFunctionHook hook = prepareFunctionHookChain.get(i);
							if (null != hook) {
								this.args = hook.prepareArguments(this.cx, localScope, localScope, this.args);
							}
						}

						// A null args array after the hooks throws NullPointerException here,
						// which the Exception handler records and callFunction rethrows.
						Object[] jsargs = new Object[this.args.length];
						for (int i = 0; i < jsargs.length; i++) {
							jsargs[i] = Context.javaToJS(
								this.args[i], localScope);
						}
						this.result = function.call(this.cx, localScope, localScope, jsargs);
					}

					// Undefined becomes null; strings and numbers pass through unchanged, and
					// anything else goes through jsToJava with target Object.
					if (this.result instanceof Undefined) {
						this.result = null;
					} else if (!(this.result instanceof String) && !(this.result instanceof Number)) {
						this.result = Context.jsToJava(this.result, Object.class);
					}
				} catch (JavaScriptException e) {
					// A value thrown by the script: a Java exception is kept as itself, anything
					// else becomes a HibikiPluginException holding its string form.
					Object val = e.getValue();
					if (val instanceof Exception) {
						this.exception = (Exception) val;
					} else {
						this.exception = new HibikiPluginException(val.toString());
					}
				} catch (Exception e) {
					// IgnoreableException is dropped, so the call ends with a null result and no
					// error.
					if (!(e instanceof IgnoreableException)) {
						this.exception = e;
					}
				} catch (Error e) {
					// Errors, including the abort Error from the context factory, are wrapped so
					// callFunction can unwrap and rethrow the original.
					this.exception = new WrappedException(e);
				}

				// When exception is generated, result is not valid
				if (this.exception != null) {
					this.result = null;
				}

			} finally {
				// Pairs with the Context.enter above on this same thread.
				Context.exit();
				if (log.isTraceEnabled()) {
					log.trace("FunctionInvoker#run() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
				}
			}
		}

		/**
		 * @param requestAccount Set requestAccount.
		 */
		public void setRequestAccount(Account requestAccount) {
			this.requestAccount = requestAccount;
		}

		/**
		 * @param requestSession Set requestSession.
		 */
		public void setRequestSession(Session requestSession) {
			this.requestSession = requestSession;
		}

	}

	@Override
	public Object callFunction(String functionName, Object[] args) throws Throwable {
		// A zero timeout runs the function on the calling thread.
		return callFunction(functionName, args, 0);
	}

	@Override
	public Object callFunction(String functionName, Object[] args, long timeout) throws Throwable {

		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		// Aborting needs the interpreter's instruction observer, so a script compiled to bytecode
		// ignores the timeout and runs on the calling thread.
		if (timeout > 0 && !this.useInterpreter) {
			log.error("Script is compiled, set timeout value to 0(zero).");
			timeout = 0;
		}

		try {
			FunctionInvoker functionInvoker = new FunctionInvoker();
			// Overwritten by setFunctionName on the next line, which names the thread
			// "FunctionInvoker#" plus the function name.
			functionInvoker.setName("FunctionInvoker-" + functionName);
			functionInvoker.setFunctionName(functionName);
			functionInvoker.setArgs(args);
			functionInvoker.setRequestAccount(SessionValidator.getRequestAccount());
			functionInvoker.setRequestSession(SessionValidator.getRequestSession());

			if (timeout > 0) {

				functionInvoker.start();

				try {
					// Waits at most timeout milliseconds; an interrupt ends the wait early and is
					// dropped, so the alive check below may abort before the time is up.
					functionInvoker.join(timeout);
				} catch (InterruptedException e) {
					// ignore
				}

				if (timeout > 0 && functionInvoker.isAlive()) {
					// After abort the thread stops at its next observer check, about every 10000
					// instructions; joining until then, retrying on interrupt, keeps getResult
					// from reading a call still in progress.
					functionInvoker.abort();
					while (true) {
						try {
							functionInvoker.join();
							if (log.isTraceEnabled()) {
								log.trace("Forcefully terminated FunctionInvoker thread.");
							}
							break;
						} catch (InterruptedException ix) {
							continue;
						}
					}
				}

			} else {
				// run(), not start(): the function executes on this thread and blocks until it
				// finishes.
				functionInvoker.run();
			}

			Object result = functionInvoker.getResult();

			// When result is null, try to get from error.
			if (result == null) {
				Exception e = functionInvoker.getError();
				if (e != null) {
					if (e instanceof WrappedException) {
						// Take real exception out
						WrappedException wrapped = (WrappedException) e;
						// Rethrows the cause, e.g. the Error from an abort, instead of the
						// WrappedException itself.
						throw wrapped.getCause();
					}

					throw e;
				}
			}

			functionInvoker = null;

			return result;

		} finally {
			if (log.isTraceEnabled()) {
				log.trace(sourceName + "#" + functionName + "() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	@Override
	public void load(File file) throws HibikiPluginException, IOException {
		// Level 1 compiles to bytecode, so scripts loaded through the interface cannot use
		// timeouts.
		load(file, 1);
	}

	public void load(File file, int optimizationLevel) throws HibikiPluginException, IOException {

		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			sourceName = file.getName();
			InputStream instream = null;
			Reader reader = null;

			try {
				instream = new FileInputStream(file);
				// The file is always decoded with the encoding field, UTF-8.
				reader = new BufferedReader(new InputStreamReader(instream, encoding));
				compileScript(reader, optimizationLevel);
			} catch (FileNotFoundException e) {
				log.error(e);
				throw new HibikiPluginException(e);
			} catch (UnsupportedEncodingException e) {
				log.error(e);
				throw new HibikiPluginException(e);
			} finally {
				if (reader != null) {
					reader.close();
				}
				if (instream != null) {
					instream.close();
				}
			}

		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#load() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	@Deprecated
	public void setScriptSrouce(String sourceName, String code) throws HibikiPluginException, IOException {
		setScriptSource(sourceName, code, -1);
	}
	public void setScriptSource(String sourceName, String code) throws HibikiPluginException, IOException {
		// Level -1 selects the interpreter, so scripts set from a string support timeouts and
		// abort.
		setScriptSource(sourceName, code, -1);
	}

	@Deprecated
	public void setScriptSrouce(
	    String sourceName,
	    String code,
	    int optimizationLevel)
	throws HibikiPluginException,
	    IOException {
		setScriptSource(sourceName, code, optimizationLevel);
	}

	public void setScriptSource(
	    String sourceName,
	    String code,
	    int optimizationLevel)
	throws HibikiPluginException,
	    IOException {

		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			this.sourceName = sourceName;
			InputStream instream = null;
			Reader reader = null;

			try {
				// The string is encoded to UTF-8 bytes and decoded back with the same charset, so
				// the reader yields the original characters.
				instream = new ByteArrayInputStream(code.getBytes("UTF-8"));
				reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
				compileScript(reader, optimizationLevel);
			} finally {
				if (reader != null) {
					reader.close();
				}
				if (instream != null) {
					instream.close();
				}
			}

		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#setScriptSrouce() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}

	}

	private void compileScript(Reader reader, int optimizationLevel) throws HibikiPluginException {
		this.initThread = Thread.currentThread();

		Context context = Context.enter();
		// A new global scope on every compile; objects from an earlier load are discarded, and
		// callers that fetched the old scope keep the old one.
		this.globalScope = context.initStandardObjects();
		try {
			// Runs before exec so the script's top-level code can already see Hibiki, the module
			// components and the other globals.
			setGlobalObjects();

			// Only -1 selects interpreter mode; any other level, such as 0 or 9, compiles to Java
			// classes.
			if (optimizationLevel == -1) {
				this.useInterpreter = true;
			} else {
				this.useInterpreter = false;
			}

			context.setOptimizationLevel(optimizationLevel);
			this.script = context.compileReader(reader, sourceName, 1, null);
			// Runs the top-level code once so its function declarations become properties of
			// globalScope, where FunctionInvoker looks them up.
			this.script.exec(context, this.globalScope);

		} catch (Exception e) {
			// Any failure in setup, compile or top-level run becomes a HibikiPluginException, with
			// globalScope already replaced.
			throw new HibikiPluginException(e);
		}
	}

	private final Map<String, Object>	globalObjects	= new HashMap<String, Object>();

	/**
	 * Read only during setGlobalObjects, so a value put after load takes effect at the next load.
	 */
	public synchronized void putGlobalObject(String name, Object value) {
		globalObjects.put(name, value);
	}

	private final Set<Class<?>> defineClasses = new HashSet<Class<?>>();

	static {
		// Loading the factory class installs it as the global ContextFactory.
		new HibikiContextFactory();
		log = LogFactory.getLog(HibikiScriptImpl.class);
	}

	/**
	 * Each class is defined in the global scope at the next compile, after PluginReference and
	 * MQSession.
	 */
	public synchronized void addDefinedClass(Class<?> c) {
		this.defineClasses.add(c);
	}

	private void setGlobalObjects() throws IllegalAccessException, InstantiationException, InvocationTargetException {

		ScriptableObject.putProperty(this.globalScope, "Hibiki", Application.getHibikiApplication());
		ScriptableObject.putProperty(this.globalScope, "SessionValidator", new SessionValidator());

		S2Container s2 = SingletonS2ContainerFactory.getContainer();
		ModuleRegistration reg = (ModuleRegistration) s2.getComponent(ModuleRegistration.class);
		// Each module's component manager name becomes a global bound to the container component
		// of that name; modules without one are skipped.
		for (ModuleProperties element : reg.getModuleProperties()) {
			String componentManager = element.getComponentManager();
			if (componentManager != null) {
				ScriptableObject.putProperty(this.globalScope, componentManager,
					s2.getComponent(componentManager));
			}
		}

		ScriptableObject.putProperty(this.globalScope, "log", log);

		// Put after the built-in globals, so an entry with the same name as one of them, e.g.
		// "log", replaces it.
		for (String name : globalObjects.keySet()) {
			Object value = globalObjects.get(name);
			ScriptableObject.putProperty(this.globalScope, name, value);
		}

		ScriptableObject.defineClass(this.globalScope, PluginReference.class);
		ScriptableObject.defineClass(this.globalScope, MQSession.class);

		for (Class<?> c : this.defineClasses) {
			ScriptableObject.defineClass(this.globalScope, c);
		}
	}

	@Override
	public void unload() {
		// Only the thread that compiled exits the Context; on any other thread this does nothing,
		// and before any load initThread is still null.
		if (this.initThread.equals(Thread.currentThread())) {
			Context.exit();
		}
	}
}
