/*
 * Velocity tool that exposes extension point templates and instances from an ExtensionPoints
 * holder. The holder comes either from the registry constructor or from init, which takes the
 * shared instance and replaces any holder the constructor set.
 */
package jp.co.fenritia.insuite.system.velocity;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.view.tools.ViewTool;

/**
 * ExtensionPointのvelocity用tool.
 *
 */
public class ExtensionPointTool implements ViewTool {
	private static final Log log = LogFactory.getLog(ExtensionPointTool.class);

	private ExtensionPoints p;

	@Override
	public void init(Object initData) {
		p = ExtensionPoints.getExtensionPoints();
	}

	public ExtensionPointTool() {

	}

	public ExtensionPointTool(ExtensionPropertyRegistry registry) {
		p = new ExtensionPoints(registry);
	}

	public List<ExtensionProperty> getTemplates(String extensionPoint) {
		// Without a holder (no-arg constructor and no init), every lookup here returns a new empty
		// list instead of failing.
		if (p != null) {
			return p.getExtensions(extensionPoint);
		}
		return new ArrayList<ExtensionProperty>();
	}

	public List<?> getInstances(String extensionPointClassName) {
		Class<?> ext;
		try {
			// The name must be a fully qualified class name; if it cannot be loaded, the error is
			// logged and an empty list is returned.
			ext = Class.forName(extensionPointClassName);
			return getInstances(ext);
		} catch (ClassNotFoundException e) {
			log.error("failed to find extension class '" + extensionPointClassName + "'");
			return new ArrayList<Object>();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getInstances(Class<T> extensionPoint) {
		if (p == null) {
			return new ArrayList<T>();
		}
		return p.getInstances(extensionPoint, null);
	}
}
