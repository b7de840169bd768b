/*
 * Builds one plugin from its package directory: the constructor reads hbx.xml, fills the metadata,
 * extends a per-plugin class loader with the class-path entries, and creates actions, hooks and
 * cron tasks, with the script-based ones sharing a ScriptCache rooted at that directory. load()
 * and unload() then unpack or delete the media zip under the web root's plugins directory and run
 * the onLoad or onUnload hook point. enable() and disable() only flip a flag. The lifecycle
 * methods synchronize on the instance, so these state changes do not interleave.
 */
package jp.co.fenritia.insuite.plugin.impl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.plugin.HibikiPlugin;
import jp.co.fenritia.insuite.plugin.HibikiPluginAction;
import jp.co.fenritia.insuite.plugin.HibikiPluginCronTask;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.plugin.HibikiPluginHook;
import jp.co.fenritia.insuite.plugin.HibikiPluginManager;
import jp.co.fenritia.insuite.plugin.HibikiPluginNotFoundException;
import jp.co.fenritia.insuite.plugin.HibikiPluginTimerThread;
import jp.co.fenritia.insuite.plugin.HookPoints;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.ScriptCache;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * HibikiPluginのインプリメンテーションクラス
 * 
 *
 */
public class HibikiPluginImpl implements HibikiPlugin {

	private static Log log = LogFactory.getLog(HibikiPluginImpl.class);

	/**
	 * Makes URLClassLoader's protected addURL public so setClassPath can append plugin jars and
	 * directories after the loader has been built.
	 */
	public static final class PluginClassLoader extends URLClassLoader {

		public PluginClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		@Override
		public void addURL(URL url) {
			super.addURL(url);
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {

			Class<?> c = super.findClass(name);
			return c;

		}

	}

	private PluginClassLoader pluginClassLoader = null;
	private ServletContext servletContext = null;
	private HibikiPluginManager pluginManager = null;

	private String packageName = null;
	private String dirName = null;
	private String name = null;
	private String description = null;
	private String author = null;
	private String version = null;
	/**
	 * Filled during construction from action-mappings, in document order; entries whose class or
	 * script could not be resolved are left out.
	 */
	private final List<HibikiPluginAction> actionList = new LinkedList<HibikiPluginAction>();
	/**
	 * Keyed by hook point, so a later hook for the same point replaces the earlier entry here.
	 */
	private final Map<String,HibikiPluginHook> hookMap = new HashMap<String, HibikiPluginHook>();
	private ScriptCache scriptCache = null;
	private boolean isLoaded = false;
	private boolean isEnabled = false;

	/**
	 * Manifests of the jar files listed in class-path; jars without a manifest, or that cannot be
	 * opened, add nothing.
	 */
	private final List<Manifest> manifests = new ArrayList<Manifest>();

	public List<Manifest> getManifests() {
		return manifests;
	}

	public ClassLoader getClassLoader() {
		return pluginClassLoader;
	}

	public String getPackageName(){
		return packageName;
	}

	private void setPackageName(final String packageName) {
		this.packageName = packageName;
	}

	public String getPackageDirectoryName() {
		return this.dirName;
	}

	private void setDirName(final String dirName) {
		this.dirName = dirName;
	}

	/**
	 * The locale is not used; the single value from the name element is returned for any locale.
	 */
	public String getName(final Locale locale) {
		return name;
	}

	public String getName() {
		return getName(Application.getHibikiApplication().getSystemLocale());
	}

	private void setName(final String name) {
		this.name = name;
	}

	public String getDescription(final Locale locale) {
		return description;
	}

	public String getDescription() {
		return getDescription(Application.getHibikiApplication().getSystemLocale());
	}

	private void setDescription(final String description) {
		this.description = description;
	}

	public String getAuthor(){
		return this.author;
	}

	private void setAuthor(final String author) {
		this.author = author;
	}

	public String getVersion() {
		return version;
	}

	private void setVersion(final String version) {
		this.version = version;
	}

	private void setClassPath(final String classPath){
		if ( classPath!=null) {
			final String[] tokens = classPath.split(",");
			for( final String token : tokens ){
				final String path = token.trim();
				try {
					// Backslashes become slashes so that a Windows directory path forms a usable
					// URL.
					String url = "file:///"+this.dirName.replaceAll("\\\\","/")+"/"+path;
					if ( path.toLowerCase().endsWith(".jar")) {
						try {
							final JarFile jar = new JarFile(new File(this.dirName, path));
							try {
								final Manifest man = jar.getManifest();
								if ( man != null ) {
									this.manifests.add(man);
								}
							} finally {
								jar.close();
							}
						}
						catch ( Exception e ) {
							log.error("failed to check manifest of jar file "+url);
						}
						url = "jar:"+url+"!/";
					}
					final URL u = new URL(url);
					this.pluginClassLoader.addURL(u);

				} catch (final Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Fixed at UTF-8 and handed to every script action created in the constructor.
	 */
	public String getScriptEncoding(){
		return "UTF-8";
	}

	public String getVelocityEncoding(){
		return "UTF-8";
	}

	public List<HibikiPluginAction> getActionList() throws HibikiPluginException {
		return actionList;
	}

	public HibikiScript getScript(final String sourceFilename) throws HibikiPluginException {
		return scriptCache.getScript(sourceFilename);
	}

	/**
	 * Media is unpacked before the onLoad hook point runs, and isLoaded is set only when both
	 * succeed, so a failing onLoad leaves the plugin unloaded even though its media is already
	 * unpacked.
	 */
	public synchronized void load() throws HibikiPluginException {
		if ( !isLoaded ){
			loadMedia();
			callOnLoad();
			isLoaded = true;
		}else{
			log.error(this.packageName+" is already loaded.");
		}
	}

	/**
	 * A false result from the onLoad hook point becomes an exception, which stops load() before
	 * the plugin is marked loaded.
	 */
	private void callOnLoad() throws HibikiPluginException {

		final HookPoints hookPoints = this.pluginManager.getHookPointsInstance();
		try {
			final boolean ret = hookPoints.onLoad(this);
			if ( !ret ){
				throw new HibikiPluginException("onLoad() function returns false at '" +name+"'");
			}
		}catch (final HibikiPluginException e ){
			throw e;
		}

	}

	public synchronized boolean isLoaded() throws HibikiPluginException {
		return this.isLoaded;
	}

	/**
	 * Only the flag changes; actions, hooks and crons stay as they are. A repeated call is logged,
	 * not thrown.
	 */
	public synchronized void enable() throws HibikiPluginException {
		if ( !isEnabled ){
			this.isEnabled = true;
		}else{
			log.error(this.packageName+" is already enabled.");
		}
	}

	public synchronized boolean isEnabled(){
		return this.isEnabled;
	}

	public synchronized void disable() throws HibikiPluginException {
		if ( isEnabled ){
			this.isEnabled = false;
		}else{
			log.error(this.packageName+" is already disabled.");
		}
	}

	/**
	 * The onUnload hook point runs before the media directory is deleted; if it throws, the media
	 * stays and isLoaded remains true.
	 */
	public synchronized void unload() throws HibikiPluginException {
		if ( isLoaded ){
			callOnUnload();
			unloadMedia();
			isLoaded = false;
		}else{
			log.error(this.packageName+" is already unloaded.");
		}
	}

	private void callOnUnload() throws HibikiPluginException {

		final HookPoints hookPoints = this.pluginManager.getHookPointsInstance();
		try {
			final boolean ret = hookPoints.onUnload(this);
			if ( !ret ){
				throw new HibikiPluginException("onLoad() function returns false at '" +name+"'");
			}
		}catch (final HibikiPluginException e ){
			throw e;
		}

	}


	/**
	 * The new loader copies the servlet loader's URLs and takes it as parent, so with
	 * URLClassLoader's parent-first lookup, classes present in both come from the servlet loader
	 * and the plugin's class-path entries only add to them.
	 */
	private void genClassLoader() {
		final ClassLoader servletClassLoader = getClass().getClassLoader();
		if ( servletClassLoader instanceof URLClassLoader ){
			this.pluginClassLoader = new PluginClassLoader( ((URLClassLoader)servletClassLoader).getURLs(), servletClassLoader);
		}else{
			this.pluginClassLoader = new PluginClassLoader( new URL[]{}, servletClassLoader);
		}
	}


	@SuppressWarnings("unchecked")
	protected HibikiPluginImpl(final ServletContext servletContext, final HibikiPluginManager pluginManager, final String packageDirPath) throws HibikiPluginException {
		this.servletContext = servletContext;
		this.pluginManager = pluginManager;

		// パッケージディレクトリに存在しなければ例外
		final File dir = new File(packageDirPath);
		if ( ! dir.exists()){
			throw new HibikiPluginNotFoundException(packageDirPath + " is not found.");
		}
		// The package name is the directory's last path component, e.g. /plugins/foo gives foo; it
		// also names the media directory under the web root.
		setPackageName(dir.getName());
		setDirName(dir.getAbsolutePath());

		this.scriptCache = new ScriptCache(dirName);
		genClassLoader();

		// hbx.xmlから設定値を取得
		final String pluginXmlFilename = packageDirPath+"/hbx.xml";

		// XMLをパースして DOM 取得
		Document dom = null;
		try {
			dom = XmlTools.parse(pluginXmlFilename);
		} catch ( final Exception e ){
			throw new HibikiPluginException(e);
		}

		// パース結果から plugin エレメントを取得
		final Element pluginElement = dom.getDocumentElement();
		if ( !pluginElement.getNodeName().equals("plugin") ){
			throw new HibikiPluginException("Invalid XML schame. Root element must be 'plugin'.");
		}

		// plugin エレメントの子ノードをたどる
		final NodeList topLevelNodes = pluginElement.getChildNodes();
		Node node;
		for ( int i=0; i< topLevelNodes.getLength(); i++){
			node = topLevelNodes.item(i);
			if ( node.getNodeType()==Node.ELEMENT_NODE) {
				final String nodeName = node.getNodeName();
				if (nodeName.equals("name") ) {
					// plugin.name node found.
					setName(XmlTools.getTextContent(node));
				}
				else if (nodeName.equals("description") ) {
					// plugin.description node found.
					setDescription(XmlTools.getTextContent(node));
				}
				else if (nodeName.equals("author") ) {
					// plugin.author node found.
					setAuthor(XmlTools.getTextContent(node));
				}
				else if (nodeName.equals("version") ) {
					// plugin.version node found.
					setVersion(XmlTools.getTextContent(node));
				}
				else if (nodeName.equals("class-path") ) {
					// plugin.class-path node found.
					setClassPath(XmlTools.getTextContent(node));
				}
				else if (nodeName.equals("action-mappings") ) {
					// plugin.action-mappings node found.
					final NodeList actionNodeList = node.getChildNodes();
					Node actionNode;
					for ( int j=0; j< actionNodeList.getLength(); j++){
						actionNode = actionNodeList.item(j);
						if ( actionNode.getNodeType()==Node.ELEMENT_NODE
								 && actionNode.getNodeName().equals("action") ) {
							// action node found.
							final Element actionElement = (Element) actionNode;
		 					String path = null;
		 					String script = null;
		 					String className = null;
		 					if ( actionElement.hasAttribute("path")){
		 						path = actionElement.getAttribute("path");
		 					}
		 					if ( actionElement.hasAttribute("script")){
		 						script = actionElement.getAttribute("script");
		 					}
		 					if ( actionElement.hasAttribute("class")){
		 						className = actionElement.getAttribute("class");
		 					}
		 					// An action needs a path; when both class and script are given the
		 					// class wins, and the path value is only passed on to script actions.
		 					if ( path != null ){
		 						if ( className != null ){
		 							try {
										// newInstance needs an accessible no-argument constructor;
										// any failure is logged and that action is skipped.
										final Class<HibikiPluginAction> c = (Class<HibikiPluginAction>) Class.forName(className, true, this.pluginClassLoader);
										final HibikiPluginAction action = c.newInstance();
										this.actionList.add(action);
									} catch (final ClassNotFoundException e) {
										log.error("HibikiPluginAction class '"+className+"' is not found.");
									} catch (final Exception e) {
										log.error(e.getMessage(), e);
									}
		 						}else{
		 							if ( script != null ){
				 						// The script is joined to packageDirPath by plain
				 						// concatenation, so it must begin with a separator, e.g.
				 						// /actions/list.js; a missing file skips the action
				 						// without a log entry.
				 						final File f = new File(packageDirPath+script);
				 						if ( f.exists() ) {
				 							final ScriptPluginActionImpl action = new ScriptPluginActionImpl();
				 							action.setScriptCacheObject(this.scriptCache);
				 							action.setPath(path);
				 							action.setScript(script);
				 							action.setEncoding(getScriptEncoding());
				 		 					this.actionList.add(action);
				 						}
		 							}
		 						}
		 					}
						}
					}
				}
	 			else if (nodeName.equals("hooks")) {
					// plugin.hooks node found.
					final NodeList hookNodeList = node.getChildNodes();
					Node hookNode;
					for ( int j=0; j< hookNodeList.getLength(); j++){
						hookNode = hookNodeList.item(j);
						if ( hookNode.getNodeType()==Node.ELEMENT_NODE
								&& hookNode.getNodeName().equals("hook") ){
							// hook node found.
							final Element hookElement = (Element) hookNode;
							// getAttribute gives an empty string for a missing attribute, so
							// script is "" rather than null when absent, and setScript then skips
							// caching.
							final String point = hookElement.getAttribute("point");
							final String script = hookElement.getAttribute("script");
							// The method name defaults to the point name, then function overrides
							// it, then method; e.g. point=onLoad function=init method=run yields
							// run.
							String method = point;
							if ( hookElement.hasAttribute("function")){
								method = hookElement.getAttribute("function");
							}
							String className = null;
		 					if ( hookElement.hasAttribute("class")){
		 						className = hookElement.getAttribute("class");
		 					}
		 					if ( hookElement.hasAttribute("method")){
		 						method = hookElement.getAttribute("method");
		 					}

		 					if ( point != null ){
		 						final HibikiPluginHookImpl hook = new HibikiPluginHookImpl(this.pluginClassLoader);
		 						hook.setScriptCacheObject(this.scriptCache);
		 						hook.setHookPoint(point);
		 						hook.setScript(script);
		 						hook.setClassName(className);
		 						hook.setMethodName(method);
		 						// If register fails, for instance because the class is missing,
		 						// the error is logged and the hook is not put into hookMap.
		 						try {
		 							hook.register(pluginManager);
									hookMap.put(point, hook);
								} catch (final Exception e) {
									log.error(e.getMessage(), e);
								}
		 					}
						}
					}
				}
	 			else if (nodeName.equals("crons")) {
					// plugin.crons node found.
					final HibikiPluginTimerThread pluginTimerThread = this.pluginManager.getHibikiPluginTimerThread();
					final NodeList cronNodeList = node.getChildNodes();
					Node cronNode;
					for ( int j=0; j< cronNodeList.getLength(); j++){
						cronNode = cronNodeList.item(j);
						if ( cronNode.getNodeType()==Node.ELEMENT_NODE
								&& cronNode.getNodeName().equals("cron") ){
							// cron node found.
							final Element cronElement = (Element) cronNode;
							// Missing attributes come through as empty strings; each task is
							// handed to the manager's timer thread together with this plugin.
							final String time = cronElement.getAttribute("time");
							final String script = cronElement.getAttribute("script");
							final String function = cronElement.getAttribute("function");
							final HibikiPluginCronTask cronTask = new HibikiPluginCronTask();
							cronTask.setScriptCache(this.scriptCache);
							cronTask.setPkg(this.packageName);
							cronTask.setCronTime(time);
							cronTask.setScript(script);
							cronTask.setFunction(function);
		 					pluginTimerThread.setCronTask(this, cronTask);
						}
					}
				}
			}
		}
	}

	protected Map<String,HibikiPluginHook> getHookMap() {
		return this.hookMap;
	}

	/*
	 * パッケージ内に 'hibiki_media.zip' が存在すれば解凍して WebContentディレクトリ下に配置する
	 *
	 */
	private void loadMedia(){
		final File target = new File(this.dirName, "hibiki_media.zip");
		if ( target.exists() ){
			final File packageDir = getPluginMediaDir();
			// The zip is unpacked into the directory returned by getPluginMediaDir, which has
			// already been created at this point.
			FileUtil.unzip(target, packageDir, false);
		}
	}

	/*
	 * パッケージを WebContentディレクトリ下から削除する
	 *
	 */
	private void unloadMedia(){
		// パッケージ毎のディレクトリを削除
		final File packageDir = getPluginMediaDir();
		try {
			// A delete failure is only logged, so unload() still goes on to clear isLoaded.
			FileUtils.deleteDirectory(packageDir);
		} catch (final IOException e) {
			log.error(null, e);
		}
	}

	/**
	 * Resolves to <web root>/plugins/<packageName> and creates both levels if needed, so
	 * unloadMedia creates the directory just before deleting it.
	 */
	private File getPluginMediaDir() {
		// WebContentsにpluginsディレクトリを作成
		final File pluginsDir = new File(this.servletContext.getRealPath("/"), "plugins");
		pluginsDir.mkdirs();
		// pluginsディレクトリの下にpackage_name毎のディレクトリを作成
		final File packageDir = new File(pluginsDir, this.packageName);
		packageDir.mkdirs();
		return packageDir;
	}

}
