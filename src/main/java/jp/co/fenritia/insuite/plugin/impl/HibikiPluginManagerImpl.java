/*
 * Manages the lifecycle of plugins found under a base directory and the Java handlers registered
 * for named hook points. The constructor reads the base directory from the servlet context's
 * properties file and starts a timer thread. It then scans the directory through refresh(), which
 * calls load() for each new package, and enables every plugin it loaded. Loaded plugins live in
 * pluginMap, keyed by package directory name. terminate() runs the reverse order: disable, stop
 * the timer, unload, clear. Hook calls are delegated to HookPointsImpl, which consults both the
 * plugins' script hooks and hookMethodMap.
 */
package jp.co.fenritia.insuite.plugin.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.plugin.HibikiPlugin;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.plugin.HibikiPluginTimerThread;
import jp.co.fenritia.insuite.plugin.HookPoints;
import jp.co.fenritia.insuite.plugin.VelocityCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The default implementation class of {@link HibikiPluginManager}.
 * </p>
 * 
 */
public class HibikiPluginManagerImpl implements HibikiPluginManager {

	private static Log log = LogFactory.getLog(HibikiPluginManagerImpl.class);

	private ServletContext servletContext = null;

	private Properties properties = null;

	private String pluginBaseDirectory = null;

	private final Map<String, HibikiPlugin> pluginMap = new HashMap<String, HibikiPlugin>();

	private HookPointsImpl hookPoints = null;

	private HibikiPluginTimerThread pluginTimerThread = null;

	private final Map<String, Collection<Method>> hookMethodMap = new HashMap<String, Collection<Method>>();

	/**
	 * With a null servletContext no properties file is read, the default directory is kept, and no
	 * timer thread is started or plugin loaded.
	 */
	public HibikiPluginManagerImpl(ServletContext servletContext)
			throws FileNotFoundException, IOException, HibikiPluginException {

		this.servletContext = servletContext;

		String propFilename = null;
		if (servletContext != null) {
			// getRealPath returns null when the container cannot map the path to a real file, and
			// in that case the default directory below stays in effect.
			propFilename = servletContext.getRealPath("/WEB-INF/hbx.properties");
		}

		// read 'hbx.properties'.
		pluginBaseDirectory = "/var/hibiki/plugins";
		if (propFilename != null) {
			properties = new Properties();
			FileInputStream in = new FileInputStream(new File(propFilename));
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			// When the properties file was read, this value replaces the default directory.
			pluginBaseDirectory = properties.getProperty("plugin.baseDirectory");
		}

		VelocityCache.init();

		hookPoints = new HookPointsImpl();

		// The timer thread exists only when a servlet context was given, and that is also the only
		// case in which the finally block below terminates it.
		if (servletContext != null) {
			// create JVM thread for timer plugin.
			pluginTimerThread = new HibikiPluginTimerThread();
			pluginTimerThread.start();
		}

		if (log.isTraceEnabled()) {
			log.trace("HibikiPluginManagerImpl is successfully initialized. pluginBaseDirectory='"
					+ pluginBaseDirectory + "'");
		}

		// If refresh() or any enable() throws, initialized stays false, so the finally block stops
		// the timer thread. The exception still propagates out of the constructor.
		if (servletContext != null) {
			boolean initialized = false;
			try {
				// load all plugins
				refresh();

				// enable all plugins
				for (HibikiPlugin plugin : getLoadedPlugins()) {
					// Enabling starts only after every package has been loaded, so a plugin's
					// enable() can see the others through findPlugin().
					plugin.enable();
				}
				initialized = true;
			} finally {
				if (!initialized) {
					pluginTimerThread.terminate();
				}
			}
		}
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#findPlugin(java.lang.String)
	 */
	@Override
	public HibikiPlugin findPlugin(String packageName) throws HibikiPluginException {
		// Returns null for a name that was never loaded or has been unloaded.
		return pluginMap.get(packageName);
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#getLoadedPlugins()
	 */
	@Override
	public Collection<HibikiPlugin> getLoadedPlugins() throws HibikiPluginException {
		// The values view is backed by pluginMap, so later load() or unload() calls change what
		// callers iterating it see.
		return pluginMap.values();
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#load(java.lang.String)
	 */
	@Override
	public HibikiPlugin load(String packageName) throws HibikiPluginException {
		// The package directory is the base directory plus the name. For example, "foo" under the
		// default directory gives "/var/hibiki/plugins/foo".
		HibikiPlugin plugin = new HibikiPluginImpl(servletContext, this, pluginBaseDirectory + "/"
				+ packageName);

		// load the plugin package
		try {
			plugin.load();
		} catch (HibikiPluginException e) {
			log.error("An exception occurred on " + packageName + "#load()", e);
			// The exception is rethrown before put(), so a plugin that failed to load is never
			// registered.
			throw e;
		}

		// A later load() of the same name replaces the earlier entry in the map.
		pluginMap.put(packageName, plugin);

		if (log.isTraceEnabled()) {
			log.trace("Load HibikiPlugin '" + packageName + "'");
		}

		return plugin;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#unload(java.lang.String)
	 */
	@Override
	public void unload(String packageName) throws HibikiPluginException {
		// Names that are not loaded are ignored without error.
		if (pluginMap.containsKey(packageName)) {
			HibikiPlugin plugin = pluginMap.get(packageName);

			// unload plugin, stop its functions
			try {
				plugin.unload();
			} catch (HibikiPluginException e) {
				log.error("An exception occurred on " + packageName + "#unload()", e);
				// Because put() ordering mirrors load(), a plugin whose unload() fails stays in
				// pluginMap.
				throw e;
			}

			pluginMap.remove(packageName);

			if (log.isTraceEnabled()) {
				log.trace("Unload HibikiPlugin '" + packageName + "'");
			}
		}
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#terminate()
	 */
	@Override
	public void terminate() throws HibikiPluginException {
		// disable all plugins
		for (HibikiPlugin plugin : getLoadedPlugins()) {
			plugin.disable();
		}

		// stop plugin timer thread
		if (pluginTimerThread != null) {
			pluginTimerThread.terminate();
		}

		// unload all plugins
		if (pluginMap != null) {
			for (String packageName : pluginMap.keySet()) {
				HibikiPlugin plugin = findPlugin(packageName);
				try {
					plugin.unload();
				} catch (HibikiPluginException e) {
					// Unload failures are only logged here, so every remaining plugin still gets
					// its unload() call during shutdown.
					log.error("An exception occurred on " + packageName + "#unload()", e);
				}
			}
			// The map is cleared after the loop rather than removing entries inside it, because
			// removing during keySet iteration would break the iteration.
			pluginMap.clear();
		}
	}

	/**
	 * Scans the base directory for subdirectories holding hbx.xml and loads any not yet in
	 * pluginMap. It returns only the plugins newly loaded by this call; a missing or non-directory
	 * base yields an empty set.
	 */
	private Set<HibikiPlugin> refresh() throws HibikiPluginException {
		Set<HibikiPlugin> loaded = new HashSet<HibikiPlugin>();

		File dir = new File(pluginBaseDirectory);
		if (!dir.exists()) {
			// return when plugin base directory does not exist
			return loaded;
		}

		if (!dir.isDirectory()) {
			log.fatal(pluginBaseDirectory + " is not a directory.");
			return loaded;
		}

		File[] packageDirArray = dir.listFiles();
		for (int i = 0; i < packageDirArray.length; i++) {
			File packageDir = packageDirArray[i];

			// load a new plugin if 'hbx.xml' exists in the package directory.
			File pluginXmlFile = new File(packageDir.getAbsolutePath() + "/hbx.xml");
			if (pluginXmlFile.exists()) {
				String packageName = packageDir.getName();
				if (!pluginMap.containsKey(packageName)) {
					// A load failure propagates and stops the scan, leaving earlier packages from
					// this pass loaded.
					HibikiPlugin plugin = load(packageName);
					if (plugin != null) {
						loaded.add(plugin);
					}
				} else {
					if (log.isTraceEnabled()) {
						log.trace("HibikiPlugin '" + packageName + "' is already loaded.");
					}
				}
			}
		}

		return loaded;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#getInstallDirectory()
	 */
	@Override
	public String getInstallDirectory() {
		return pluginBaseDirectory;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see
	 * jp.co.fenritia.insuite.plugin.HibikiPluginManager#getHookPointsInstance()
	 */
	@Override
	public HookPoints getHookPointsInstance() {
		return hookPoints;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see jp.co.fenritia.insuite.plugin.HibikiPluginManager#
	 * getHibikiPluginTimerThread()
	 */
	@Override
	public HibikiPluginTimerThread getHibikiPluginTimerThread() {
		return pluginTimerThread;
	}

	@Override
	public Object callHookPoint(String hookPoint, Object[] args) throws HibikiPluginException {
		try {
			// Every Throwable from the script or reflective call, including errors, is wrapped in
			// HibikiPluginException.
			return hookPoints.callFunction(hookPoint, args);
		} catch (Throwable e) {
			throw new HibikiPluginException(e);
		}
	}

	@Override
	public void addHookPointHandler(String hookPoint, Class<?> c, String methodName)
			throws HibikiPluginException {
		// getMethods() returns only public methods, including inherited ones, so a non-public
		// handler is reported as missing.
		Method[] methods = c.getMethods();
		Method method = null;
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				method = methods[i];
				// The first public method with the name wins, so overloads cannot be chosen
				// between.
				break;
			}
		}

		// sanity check
		if (method == null) {
			throw new HibikiPluginException(c.getName() + " does not have method '" + methodName
					+ "'");
		}
		// Handlers must be static because they are invoked reflectively without an instance of c.
		if ((method.getModifiers() & Modifier.STATIC) == 0) {
			throw new HibikiPluginException("The method " + methodName + " in " + c.getName()
					+ " is not a static method");
		}

		// register a method to hook point handler map
		Collection<Method> l = hookMethodMap.get(hookPoint);
		if (l == null) {
			l = new ArrayList<Method>();
			hookMethodMap.put(hookPoint, l);
		}
		l.add(method);
	}

	@Override
	public Collection<Method> getHookPointHandler(String hookPoint) {
		// Returns null, not an empty collection, for a hook point with no registered handlers.
		return hookMethodMap.get(hookPoint);
	}
}
