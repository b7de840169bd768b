/*
 * Velocity tool that turns the current Struts action messages into resolved text through
 * HibikiMessageTool, letting a message carry its own resource bundle. init must run first, since
 * it builds the resolver from the locale set by the parent's init.
 */
package jp.co.fenritia.insuite.system.velocity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.struts.action.ActionMessage;
import org.apache.velocity.app.Velocity;

public class ActionMessagesTool extends org.apache.velocity.tools.struts.ActionMessagesTool {
	private HibikiMessageTool res;

	@Override
	public void init(Object obj) {
		super.init(obj);
		res = new HibikiMessageTool(locale);
	}

	@SuppressWarnings("unchecked")
	public List<String> get(String property, String bundle) {
		// Returns null, not an empty list, when there are no messages at all or none for the given
		// property; a null property takes every message.
		if ((actionMsgs == null) || actionMsgs.isEmpty()) {
			return null;
		}
		Iterator<ActionMessage> msgs;
		if (property == null) {
			msgs = actionMsgs.get();
		} else {
			msgs = actionMsgs.get(property);
		}
		if (!msgs.hasNext()) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		while (msgs.hasNext()) {
			ActionMessage msg = (ActionMessage) msgs.next();
			String message;
			if (msg instanceof HibikiActionMessage) {
				message = res.get(msg.getKey(), ((HibikiActionMessage) msg).getBundle(), msg.getValues());
			} else {
				message = res.get(msg.getKey(), bundle, msg.getValues());
			}
			if (message == null) {
				Velocity.warn("ActionMessagesTool: Message for key " + msg.getKey()
						+ " could not be found in message resources.");
				message = msg.getKey();
			}
			list.add(message);
		}
		return list;
	}
}
