/*
 * Builds a side menu from an XML document whose root element is side-menu, reading its key,
 * resource name, resource bundle, optional hook class and icon. It then turns each direct cluster
 * child into a SideMenuItemClusterImpl that refers back to this menu. Clusters read the menu's
 * resource bundle while they are built, so the bundle is set before the cluster loop. A hook class
 * is instantiated reflectively as soon as its name is set. clone gives each copy its own cluster
 * clones but shares the hook and the extra template map with the original.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.menu.SideMenu;
import jp.co.fenritia.insuite.common.menu.SideMenuHook;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 左メニュー定義です。
 * 
 */
public class SideMenuImpl implements SideMenu {

	/** ログファクトリです。 */
	private static final Log log = LogFactory.getLog(SideMenuImpl.class);

	/** カレントメニューのアイコンファイル名。 */
	private String iconFilename = null;
	/** カレントメニューのリソース参照名。 */
	private String resourceName = null;
	/** カレントメニューのリソースバンドル名。 */
	private String resourceBundle = null;
	/** このメニューに含まれるクラスターのリスト。 */
	private final List<SideMenuItemCluster> clusterList = new LinkedList<SideMenuItemCluster>();
	/** Hookクラス名。 */
	private String hookClassName = null;
	/** Hook。 */
	private SideMenuHook hook = null;
	/** メニューのキーです。 */
	private String key = null;
	/**
	 * Maps a key to the ordered list of template names added under it; duplicate names under one
	 * key are kept.
	 */
	private ListMultimap<String, String> extraVelocityTemplate = ArrayListMultimap.create();

	/**
	 * 短い複製を作成します。
	 */
	@Override
	public Object clone() {
		SideMenuImpl obj = new SideMenuImpl();
		obj.iconFilename = iconFilename;
		obj.resourceBundle = resourceBundle;
		obj.resourceName = resourceName;
		obj.key = key;
		for (SideMenuItemCluster cluster : clusterList) {
			// Each cluster is cloned, but the cluster copy keeps its reference to this original
			// menu, not to obj.
			obj.clusterList.add((SideMenuItemCluster) cluster.clone());
		}
		obj.hookClassName = hookClassName;
		// The hook instance and the template multimap are shared, so templates added through a
		// copy are also visible from the original.
		obj.hook = this.hook;
		obj.extraVelocityTemplate = extraVelocityTemplate;
		return obj;
	}

	@Override
	public String getIconFilename() {
		return iconFilename;
	}

	@Override
	public void setIconFilename(String iconFilename) {
		this.iconFilename = iconFilename;
	}

	@Override
	public String getResourceName() {
		return resourceName;
	}

	@Override
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	@Override
	public String getResourceBundle() {
		return resourceBundle;
	}

	@Override
	public void setResourceBundle(String resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String getHookClassName() {
		return hookClassName;
	}

	/**
	 * The name is stored even when instantiation fails. The class needs an accessible no-argument
	 * constructor. A load failure, or a class that is not a SideMenuHook, only logs at fatal level
	 * and leaves the previous hook in place.
	 */
	public void setHookClassName(String hookClassName) {
		this.hookClassName = hookClassName;
		try {
			Class<?> c = Class.forName(hookClassName);
			Object o = c.newInstance();
			if (o instanceof SideMenuHook) {
				this.hook = (SideMenuHook) o;
			} else {
				log.fatal(hookClassName + " is not a SideMenuHook.");
			}
		} catch (Exception e) {
			log.fatal("Failed to create object: " + hookClassName, e);
		}
	}

	@Override
	public SideMenuHook getHook() {
		return hook;
	}

	@Override
	public List<SideMenuItemCluster> getClusterList() {
		// Returns the live list, so changes made by callers alter this menu.
		return clusterList;
	}

	@Override
	public void addCluster(SideMenuItemCluster cluster) {
		clusterList.add(cluster);
	}

	@Override
	public String getKey() {
		return key;
	}

	public void addExtraVelocityTemplate(String key, String vmName) {
		extraVelocityTemplate.put(key, vmName);
	}

	public List<String> getExtraVelocityTemplate(String key) {
		// Guava returns an empty list view, not null, for a key with no templates.
		return extraVelocityTemplate.get(key);
	}

	/**
	 * Used only by clone, which fills the fields itself.
	 */
	private SideMenuImpl() {
	}

	protected SideMenuImpl(String defXmlFilename) throws Exception {
		load(defXmlFilename);
	}

	public SideMenuImpl(InputStream defXml) throws Exception {
		load(XmlTools.parse(defXml));
	}

	private void load(String defXmlFilename) throws SAXException, IOException, ParserConfigurationException {
		load(XmlTools.parse(defXmlFilename, false));
	}

	private void load(Document dom) {
		Element menuElement = dom.getDocumentElement();
		// Any other root element leaves the menu empty, with no key, no clusters and no error.
		if ("side-menu".equals(menuElement.getNodeName())) {
			// Missing key or resource-name attributes yield empty strings from DOM, while a
			// missing resource-bundle or icon is set to null explicitly below.
			key = menuElement.getAttribute("key");
			setResourceName(menuElement.getAttribute("resource-name"));
			// リソースバンドル名を取得します。
			if (menuElement.hasAttribute("resource-bundle")) {
				setResourceBundle(menuElement.getAttribute("resource-bundle"));
			} else {
				setResourceBundle(null);
			}
			// Hookが指定されていたら、hook-className にセットし、Hookを生成します。
			if (menuElement.hasAttribute("hook-class")) {
				setHookClassName(menuElement.getAttribute("hook-class"));
			}
			// アイコンファイルを取得します。
			if (menuElement.hasAttribute("icon")) {
				setIconFilename(menuElement.getAttribute("icon"));
			} else {
				setIconFilename(null);
			}
			// Only direct children are scanned. The node-type check skips text and comment nodes
			// between elements, and clusters are added in document order.
			NodeList elements = menuElement.getChildNodes();
			for (int i = 0; i < elements.getLength(); i++) {
				Node node = elements.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE
						&& "cluster".equals(node.getNodeName())) {
					SideMenuItemCluster cluster = new SideMenuItemClusterImpl((Element) node, this);
					addCluster(cluster);
				}
			}
		}
	}

}
