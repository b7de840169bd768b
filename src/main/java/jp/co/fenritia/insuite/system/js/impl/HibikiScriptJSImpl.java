/*
 * Loads JavaScript source into Rhino, runs it once in a fresh global scope so that its top-level
 * functions are registered there, and later calls those functions by name. compileScript builds
 * that scope from fixed objects, the objects given to putGlobalObject and the classes given to
 * addDefinedClass, so those must be registered before load or setScriptSource. callFunction hands
 * each call to a FunctionInvoker, which runs either on the caller's thread or, when a positive
 * timeout is given under the interpreter, on its own thread that is aborted once the time runs
 * out. Each call's context comes from MyContextFactory, which applies the instruction limit and
 * the Java class filter set through setSecurityController.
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
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.HibikiScript;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * DiPa.jsのプラグラムをコールするためのクラスです。
 * Rhinoをラップしています。
 */
public class HibikiScriptJSImpl implements HibikiScript {
	static {
		// Constructed once when the class is loaded; the instance is not kept, so only what its
		// constructor does remains.
		new HibikiContextFactory();
	}

	private static Log log = LogFactory.getLog(HibikiScriptJSImpl.class);

	// core objects
	private Thread initThread = null;
	private Script script = null;
	/**
	 * True only when the last successful compile used optimization level -1; callFunction allows a
	 * timeout and abort only in that mode.
	 */
	private boolean useInterpreter = false;
	/**
	 * Holds the functions of the last successful compile; each call's local scope uses it as its
	 * prototype.
	 */
	Scriptable globalScope = null;
	private final String encoding = "UTF-8";
	// last loaded source name
	private String sourceName = null;

	// global objects
	private final Map<String, Object> globalObjects = new HashMap<String, Object>();

	// global classes;
	private final Set<Class<?>> defineClasses = new HashSet<Class<?>>();

	/**
	 * Hooks run in insertion order before each call, and each one receives the argument array that
	 * the one before it returned.
	 */
	private final ArrayList<PrepareFunctionHook> prepareFunctionHookChain = new ArrayList<PrepareFunctionHook>();

	/**
	 * コンパイル後に、スクリプトの関数をコールするためのクラスです。
	 * タイムアウト処理も含みます。
	 */
	private class FunctionInvoker extends Thread {
		private String functionName = null;

		private Object[] args = null;

		/**
		 * Stays null for an undefined result, for a name that is not a function, and for any
		 * recorded error.
		 */
		private Object result = null;

		/**
		 * Set by run when the call fails; callFunction rethrows it only when result is null.
		 */
		private Exception exception = null;

		/**
		 * Assigned in run; abort reads it, so abort called before run has entered a context throws
		 * instead of flagging.
		 */
		private Context cx = null;
		
		/**
		 * Captured on the caller's thread so that run, which may be on another thread, can copy it
		 * into its own thread-locals.
		 */
		private Session requestSession = null;
		
		private Account requestAccount = null;

		/**
		 * Puts an abort flag into the context's thread-locals for the interpreter; with a compiled
		 * script, or before run has set cx, it throws UnsupportedOperationException instead.
		 */
		protected synchronized void abort() {
			if(useInterpreter && cx != null) {
				cx.putThreadLocal(HibikiContextFactory.ABORT_INTERPRET_FLAG, Boolean.TRUE);
			} else {
				throw new UnsupportedOperationException("Cannot abort the script with using compiler.");
			}
		}

		protected void setArgs(Object[] args) {
			this.args = args;
		}

		protected void setFunctionName(String functionName) {
			this.functionName = functionName;
			// Replaces the thread name that callFunction set just before.
			setName("FunctionInvoker#" + functionName);
		}

		protected Object getResult() {
			return result;
		}

		public Exception getError() {
			return exception;
		}

		/**
		 * スクリプトの関数を実行します。
		 * ここに、スコープやファンクションフックジャックを設定します。
		 */
		@Override
		public void run() {
			long beginTime = 0;
			if (log.isTraceEnabled()) {
				beginTime = System.currentTimeMillis();
			}

			// コールバックのドメイン判定用、リクエスト内のセッション情報とアカウント情報を引き継ぐ
			SessionValidator.copyThreadLocalValues(requestSession, requestAccount);
			
			// The context comes from this call's factory, so its class shutter and instruction
			// limit apply; contextFactory.call below reuses it.
			MyContextFactory contextFactory = new MyContextFactory();
			// Entered here rather than inside call so that abort can reach cx while the function
			// runs; Context.exit in the finally block leaves it.
			cx = contextFactory.enterContext();
			// Removes any abort flag already on the context before the function starts.
			cx.removeThreadLocal(HibikiContextFactory.ABORT_INTERPRET_FLAG);
				
			try {
				try {
					result = contextFactory.call(new ContextAction() {
						public Object run(Context cx) {
							// Each call gets fresh standard objects, and globalScope as prototype
							// makes the loaded functions and globals visible; new top-level
							// variables land in this local scope and are discarded after the call.
							Scriptable localScope = cx.initStandardObjects();
							localScope.setPrototype(globalScope);
							// A null parent makes localScope the top-level scope for this call.
							localScope.setParentScope(null);

							// A name that is not a function yields null with no error, the same as
							// a function that returns undefined.
							Object fObj = globalScope
									.get(functionName, localScope);
							if (!(fObj instanceof Function)) {
							} else {
								Function function = (Function) fObj;
								
								// call prepareFunction hooks.
								for (int i = 0; i < prepareFunctionHookChain.size(); i++) {
									PrepareFunctionHook hook = prepareFunctionHookChain
											.get(i);
									if (hook != null) {
										// Both scope parameters receive localScope. A hook that
										// appends an element, as in addPrepareFunctionHook's
										// example, turns two arguments into three.
										args = hook.prepareArguments(cx,
												localScope, localScope, args);
									}
								}
								
								// Converted after the hooks, so the function receives the arrays
								// the hooks returned.
								Object[] jsargs = new Object[args.length];
								for (int i = 0; i < jsargs.length; i++) {
									jsargs[i] = Context.javaToJS(args[i], localScope);
								}
		
								// call function
								return function.call(cx, localScope, localScope, jsargs);
							}
							return null;
						}
					});
					// Undefined maps to null, strings and numbers pass through, and anything else
					// is unwrapped with jsToJava.
					if (result instanceof Undefined) {
						result = null;
					} else if (result instanceof String
							|| result instanceof Number) {
						// strings and numbers are returned as they are
					} else {
						result = Context.jsToJava(result, Object.class);
					}
				} catch (JavaScriptException e) {
					// convert from JS exception.
					Object val = e.getValue();
					// A thrown Java exception is kept as is; any other thrown value, such as the
					// JS string "bad", becomes a HibikiPluginException with the message bad.
					if (val instanceof Exception) {
						exception = (Exception) val;
					} else {
						exception = new HibikiPluginException(val.toString());
					}
				} catch (Exception e) {
					// IgnoreableException is dropped, so the call ends with a null result and no
					// error.
					if (!(e instanceof IgnoreableException)) {
						exception = e;
					}
				} catch (Error e) {
					// Errors, including JsError from the instruction limit, are wrapped so that
					// callFunction can unwrap them and rethrow the original.
					exception = new WrappedException(e);
				}

				// Clears any partial result, because callFunction looks for an error only when
				// result is null.
				if(exception != null) {
					result = null;
				}
			} finally {
				// Runs on failure too, so the context entered at the start is always left.
				Context.exit();
				
				if (log.isTraceEnabled()) {
					log.trace("FunctionInvoker#run() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
				}
			}
		}

		public void setRequestAccount(Account requestAccount) {
			this.requestAccount = requestAccount;
		}

		public void setRequestSession(Session requestSession) {
			this.requestSession = requestSession;
		}
	}

	/**
	 * call chain
	 * 
	 * <pre>
	 * - HibikiScriptJSImpl#callFunction(String, Object[])
	 *   - FunctionInvoker#run()
	 * </pre>
	 * 
	 * @param functionName
	 * @param args
	 * @return
	 * @throws Throwable
	 */
	@Override
	public Object callFunction(String functionName, Object[] args)
			throws Throwable {
		return callFunction(functionName, args, 0);
	}

	/**
	 * timeout is in milliseconds; zero or less runs the call on the caller's thread with no limit.
	 */
	@Override
	public Object callFunction(String functionName, Object[] args, long timeout)
			throws Throwable {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		// Compiled scripts cannot be aborted, so the timeout is dropped and the call runs on the
		// caller's thread.
		if (timeout > 0 && !useInterpreter) {
			log.error("Script is compiled, set timeout value to 0(zero).");
			timeout = 0;
		}
		
		try {

			// retrun value
			Object result = null;

			// create function invoker thread
			FunctionInvoker functionInvoker = new FunctionInvoker();
			functionInvoker.setName("FunctionInvoker-" + functionName);
			functionInvoker.setFunctionName(functionName);
			functionInvoker.setArgs(args);
			functionInvoker.setRequestAccount(SessionValidator.getRequestAccount());
			functionInvoker.setRequestSession(SessionValidator.getRequestSession());
			
			if (timeout > 0) {
				// start plugin
				functionInvoker.start();

				// An interrupt during the timed wait does not shorten it; the interrupt status is
				// restored once the invoker thread has ended.
				boolean interrupted = false;
				// An absolute deadline means each retry after an interrupt waits only the time
				// left: with timeout 500 and an interrupt at 200 ms, the next join waits about
				// 300.
				long deadline = System.currentTimeMillis() + timeout;
				long remaining = timeout;
				while (remaining > 0) {
					try {
						functionInvoker.join(remaining);
						break;
					} catch (InterruptedException e) {
						interrupted = true;
					}
					remaining = deadline - System.currentTimeMillis();
				}

				// A thread still alive after the wait has passed the deadline; it is flagged to
				// stop and then joined with no limit, so callFunction returns only after it has
				// ended.
				if (timeout > 0 && functionInvoker.isAlive()) {
					// force terminate
					functionInvoker.abort();

					// wait for abort
					while (true) {
						try {
							functionInvoker.join();
						} catch (InterruptedException e) {
							interrupted = true;
							continue;
						}
						if (log.isTraceEnabled()) {
							log.trace("Forcefully terminated FunctionInvoker thread.");
						}
						break;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			} else {
				// call without new thread
				functionInvoker.run();
			}
			
			// The join above makes the invoker thread's writes to result and exception visible
			// here.
			result = functionInvoker.getResult();
			if (result == null) {
				Exception e = functionInvoker.getError();
				if (e != null) {
					if (e instanceof WrappedException) {
						// Unwraps what run wrapped, so a JsError or any other Error reaches the
						// caller as itself.
						throw ((WrappedException) e).getCause();
					} else {
						throw e;
					}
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

	/**
	 * Level 1 compiles to bytecode, so scripts loaded from a file run their calls with no timeout.
	 */
	@Override
	public void load(File file) throws HibikiPluginException, IOException {
		// optimization level (-1: interpreter mode, 9: best compile mode) 
		load(file, 1);
	}
	
	/**
	 * コードをコンパイルします。
	 * 
	 * @param file
	 * @throws HibikiPluginException
	 */
	public void load(File file, int optimizationLevel) throws HibikiPluginException, IOException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			// Set before compiling so the compiled script and the later trace lines carry the file
			// name.
			sourceName = file.getName();

			InputStream instream = null;
			Reader reader = null;

			try {
				// compile source file
				instream = new FileInputStream(file);
				// The source is always decoded as UTF-8, whatever the platform default charset is.
				reader = new BufferedReader(new InputStreamReader(instream,
						encoding));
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
				log.trace("#load() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}
	
	public void setScriptSource(String sourceName, String code)
									throws HibikiPluginException, IOException {
		// Level -1 selects the interpreter, so scripts set this way accept timeouts.
		setScriptSource(sourceName, code, -1);
	}
	
	public void setScriptSource(String sourceName, String code, int optimizationLevel)
									throws HibikiPluginException, IOException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			this.sourceName = sourceName;
			
			InputStream instream = null;
			Reader reader = null;

			try {
				// compile source file
				instream = new ByteArrayInputStream(code.getBytes(encoding));
				reader = new BufferedReader(new InputStreamReader(instream, encoding));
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
	/**
	 * スクリプトのコンパイルを実行します。
	 * これで、スクリプト表記のオブジェクトが作成されます。
	 * 
	 * @param reader
	 * @throws HibikiPluginException
	 */
	private void compileScript(Reader reader, int optimizationLevel) throws HibikiPluginException {

		// Recorded so that unload leaves the context only on the thread that compiled.
		initThread = Thread.currentThread();

		// compile source file
		Context context = Context.enter();
		// A new global scope replaces the old one on every compile, so functions from an earlier
		// load are gone; a failed compile puts the old scope back.
		Scriptable previousScope = globalScope;
		boolean previousInterpreter = useInterpreter;
		// setGlobalObjects fills the new scope before the script runs, so top-level code can
		// already use those globals.
		globalScope = context.initStandardObjects();
		try {
			setGlobalObjects();

			// optimization level (-1: interpreter mode, 9: best compile mode) 
			if(optimizationLevel == -1) {
				useInterpreter = true;
			} else {
				useInterpreter = false;
			}
			// Any level other than -1 compiles to bytecode; -1 interprets, and only there can a
			// call be aborted.
			context.setOptimizationLevel(optimizationLevel);

			// Line numbers in error messages start at 1; no security domain is passed.
			script = context.compileReader(reader, sourceName, 1, null);

			// run script to register functions.
			script.exec(context, globalScope);
		} catch (Exception e) {
			// Restores the previous scope and mode, so the functions loaded earlier stay callable
			// after a failed load.
			globalScope = previousScope;
			useInterpreter = previousInterpreter;
			throw new HibikiPluginException(e);
		} finally {
			Context.exit();
		}
	}

	/**
	 * ファンクションフックを追加します。<p/>
	 * 
	 * 例） 内部にクローズがある場合に使用
	 * 
	 * <pre>
	 * pluginManager.addPrepareFunctionHook(new PrepareFunctionHook() {
	 * 	public Object[] prepareArguments(Context cx, Scriptable globalScope,
	 * 			Scriptable localScope, Object[] arguments) {
	 * 		Object[] newArguments = new Object[arguments.length + 1];
	 * 		System.arraycopy(arguments, 0, newArguments, 0, arguments.length);
	 * 		newArguments[newArguments.length - 1] = null;
	 * 		return newArguments;
	 * 	}
	 * });
	 * </pre>
	 * 
	 * @param hook
	 */
	public void addPrepareFunctionHook(PrepareFunctionHook hook){
		// Null and duplicate hooks are accepted; nulls are skipped at call time, and a duplicate
		// runs once for each entry.
		this.prepareFunctionHookChain.add(hook);
	}

	/**
	 * 設定されたファンクションフックをクリアします。
	 */
	public void clearPrepareFunctionHook(){
		this.prepareFunctionHookChain.clear();
	}

	public Script getScript() {
		return script;
	}

	@Override
	public Scriptable getGlobalScope() {
		return globalScope;
	}

	/**
	 * Takes effect only at the next compile, because setGlobalObjects reads the map then.
	 */
	public synchronized void putGlobalObject(String name, Object value) {
		globalObjects.put(name, value);
	}

	/**
	 * Classes are defined in the scope at the next compile; a class added twice is kept once.
	 */
	public synchronized void addDefinedClass(Class<?> c) {
		defineClasses.add(c);
	}

	/**
	 * グローバルオブジェクトと関数参照の生成。
	 * （Plugin用のグローバルオブジェクト変数を登録しておく）
	 */
	private void setGlobalObjects()
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {

		// Fixed globals go in first, so an entry from putGlobalObject with the same name replaces
		// them.
		ScriptableObject.putProperty(globalScope, "Hibiki",
				Application.getHibikiApplication());
		ScriptableObject.putProperty(globalScope, "SessionValidator",
				new SessionValidator());
		ScriptableObject.putProperty(globalScope, "log", log);

		// グローバルオブジェクトを登録
		ScriptableObject.putProperty(globalScope, "log", log);
		for (String name : globalObjects.keySet()) {
			Object value = globalObjects.get(name);
			
			ScriptableObject.putProperty(globalScope, name, value);
		}

		// Pluginクラスを定義
		for (Class<?> c : defineClasses) {
			// defineClass builds a JS constructor from the class; its reflective exceptions
			// propagate and fail the compile.
			ScriptableObject.defineClass(globalScope, c);
		}
	}

	@Override
	public void unload() {
		// invoke `Context.exit()` if 同じスレッド
		if (initThread != null && initThread.equals(Thread.currentThread())
				&& Context.getCurrentContext() != null) {
			Context.exit();
		}
	}
	
	private String[] enabledJavaClasses = null;
	private boolean enableAllJavaPackages = false;
	/**
	 * Instructions allowed per call; zero or less turns off both the limit and the forced
	 * interpreter mode.
	 */
	private int instructionCountLimit = 1000000;
	
	/**
	 * enabledJavaClasses is a comma-separated list such as "java.lang.String, java.util.*"; a null
	 * or empty list leaves the earlier filter unchanged, while the limit is always set.
	 */
	public void setSecurityController(String enabledJavaClasses, int instructionCountLimit) {
		try {
			String[] packages = StringUtils.split(enabledJavaClasses, ',');
			if(packages != null && packages.length > 0) {
				setEnabledJavaClasses(packages);
			}
		} catch (Exception e) {
			log.error("failed to set allowed packages", e);
		}

		setInstructionCountLimit(instructionCountLimit);
	}
	
	/**
	 * The message is kept in its own field and not passed to Error, so getMessage() returns null;
	 * read it with getErrorMessage(). Being an Error, it passes the catch (Exception) blocks in
	 * FunctionInvoker.run; the catch (Error) block records it, and callFunction rethrows it.
	 */
	public class JsError extends Error {
		private static final long serialVersionUID = 5778068459087534953L;
		private final String errorMessage;
		public String getErrorMessage() {
			return errorMessage;
		}
		public JsError(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
	

	public class MyContextFactory extends HibikiContextFactory {
		/**
		 * Each factory, and so each call, starts with the full budget read when the factory is
		 * created.
		 */
		private int instructionsLeft = instructionCountLimit;
		
	    protected void observeInstructionCount(Context cx, int instructionCount) {
	        super.observeInstructionCount(cx, instructionCount);
	        if (instructionCountLimit > 0) {
	            instructionsLeft -= instructionCount;
	            if (instructionsLeft < 0) {
	                // With limit 1000000 and reports of roughly 10000 instructions each, about the
	                // 101st report takes the budget to -10000 and stops the script.
	                throw new JsError("script execution aborted: instruction count reached");
	            }
	        }
	    }
	    
	    @Override
		protected Context makeContext() {
	        Context c = super.makeContext();
	        if (instructionCountLimit > 0) {
	            // Rhino observes instruction counts only in interpreted code, so this context is
	            // set to level -1.
	            c.setInstructionObserverThreshold(10000);
	            // run in interpreter mode
	            c.setOptimizationLevel(-1);
	        }
	        
	        // When "*" is configured no shutter is set, and scripts may reach any Java class.
	        if(!enableAllJavaPackages) {
		        c.setClassShutter(new ClassShutter() {
					public boolean visibleToScripts(String classOrPackageName) {
						// 空だったらNG
						if(enabledJavaClasses == null) {
							log.info("cannot call " + classOrPackageName);
							return false;
						}
						
						// リストにあればOK
						for(String name : enabledJavaClasses) {
							if(name == null) {
								continue;
							}
							// e.g.) java.lang.String VS java.lang.
							if(name.startsWith(classOrPackageName)) {
								// e.g.) java.lang.String VS java.lang.String
								if(classOrPackageName.equals(name)) {
									return true;
								} else {
									// Reached only when the requested name is a shorter prefix of
									// the entry; it passes if the entry continues with a dot, so
									// entry java.lang.String admits java.lang but not
									// java.lang.Str.
									if(name.charAt(classOrPackageName.length()) == '.') {
										return true;
									}
								}
							}
							
							// *で終わる場合
							if(name.endsWith(".*") && classOrPackageName.contains(".")) {
								// An entry ending in .* admits classes directly in that package:
								// java.util.* allows java.util.List but not
								// java.util.concurrent.Map.
								String packageName = StringUtils.substringBeforeLast(classOrPackageName, ".");
								if(packageName.equals(StringUtils.substringBeforeLast(name, "."))) {
									return true;
								}
							}
						}
						log.info("cannot call " + classOrPackageName);
						return false;
					}
		        });
	        }
	        return c;
	    }
	}

	public void setEnabledJavaClasses(String... enabledJavaClasses) {
		if (enabledJavaClasses == null || enabledJavaClasses.length == 0) {
			this.enabledJavaClasses = null;
			enableAllJavaPackages = false;
			return;
		}

		// Copied and trimmed so later changes to the caller's array have no effect; blank entries
		// become null and the shutter skips them.
		this.enabledJavaClasses = enabledJavaClasses.clone();
		enableAllJavaPackages = false;
		for (int i = 0; i < this.enabledJavaClasses.length; i++) {
			String c = StringUtils.stripToNull(this.enabledJavaClasses[i]);
			this.enabledJavaClasses[i] = c;
			// A "*" entry turns the shutter off and ends the trimming, so the entries after it
			// stay as given.
			if (StringUtils.equals("*", c)) {
				enableAllJavaPackages = true;
				return;
			}
		}
	}

	public boolean isEnableAllJavaPackages() {
		return enableAllJavaPackages;
	}
	public void setInstructionCountLimit(int limit){
		// Read when each MyContextFactory is created and again in its checks, so a change applies
		// to later calls.
		instructionCountLimit = limit;
	}



}
