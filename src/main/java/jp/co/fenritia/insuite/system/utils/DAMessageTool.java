/*
 * Velocity message tool that reads message resources through one shared HibikiMessageTool instead
 * of the inherited lookup. It adds lookup of custom per-locale properties and a JavaScript-escaped
 * form of a message.
 */
package jp.co.fenritia.insuite.system.utils;

import java.util.Properties;

import jp.co.fenritia.insuite.resources.CustomResources;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.struts.util.MessageResources;
import org.apache.velocity.tools.struts.MessageTool;

public class DAMessageTool extends MessageTool {

	private final static HibikiMessageTool tool = new HibikiMessageTool();

	protected Properties getCustomResources(String key) {
		Properties custom = CustomResources.findResources(key, locale);
		return custom;
	}
	
	public String escapeJS(String key){
		// Looks the key up with no arguments, then escapes the text for use inside a JavaScript
		// string.
		return StringFormatter.escapeJSString(get(key, (Object[]) null));
	}

	@Override
	protected MessageResources getResources(String key) {
		return tool.getMessageResources(key);
	}
}
