/*
 * Builds a chiwawa request that refreshes an existing attachment. The JSON names the attachment,
 * hides its comment field, clears its actions, may carry an execution, and lists the targets to
 * update. getEndPoint places the same attachment id in the URL path, so body and URL always name
 * one attachment.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.List;

import jp.co.fenritia.insuite.system.message.ChiwawaBaseMessage;
import jp.co.fenritia.insuite.system.message.SendableMessage;
import jp.co.fenritia.insuite.system.message.impl.MessageType;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 添付の refresh message を生成する
 * 
 */
public class ChiwawaAttachmentRefreshMessage implements SendableMessage,
		ChiwawaBaseMessage {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Pairs an action name with an action class; setExecution replaces any earlier pair.
	 */
	private static class ChiwawaExecution {
		private final String actionName;
		private final String actionClass;

		public ChiwawaExecution(String actionName, String actionClass) {
			this.actionName = actionName;
			this.actionClass = actionClass;
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();

			json.put("actionName", actionName);
			json.put("actionClass", actionClass);

			return json;
		}
	}

	private final String attachmentId;

	private List<String> targets;

	private ChiwawaExecution execution;

	/**
	 * Written to the JSON only when true; false leaves the key out.
	 */
	private boolean byEventGroupId = false;

	// 最新状態を更新する
	public ChiwawaAttachmentRefreshMessage(
			String attachmentId) {
		super();
		this.attachmentId = attachmentId;
	}

	public void setExecution(String actionName, String actionClass) {
		this.execution = new ChiwawaExecution(actionName, actionClass);
	}

	public void setTargets(List<String> targets) {
		this.targets = targets;
	}

	@Override
	public String getType() {
		return MessageType.CHIWAWA.toString();
	}

	public boolean isByEventGroupId() {
		return byEventGroupId;
	}

	public void setByEventGroupId(boolean byEventGroupId) {
		this.byEventGroupId = byEventGroupId;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject attchment = new JSONObject();
		attchment.put("attachmentId", attachmentId);
		attchment.put("displaysCommentField", "no"); // コメント欄を隠す
		if (execution != null) {
			attchment.put("execution", execution.toJSON());
		}

		// clear all actions
		attchment.put("actions", new JSONArray());

		JSONObject json = new JSONObject();
		// The single attachment is wrapped in an array, giving a body like
		// {attachments:[{attachmentId, displaysCommentField, actions:[]}], targets:[...]}.
		json.put("attachments", new JSONArray().put(attchment));

		json.put("targets", new JSONArray(targets));
		if (byEventGroupId) {
			json.put("byEventGroupId", byEventGroupId);
		}
		return json;
	}

	@Override
	public String getEndPoint() {
		// With base URL B and company C, attachment a1 goes to
		// B/companies/C/events/a1/attachments.
		return String.format("%s/companies/%s/events/%s/attachments",
				ChiwawaConfig.getApiBaseUrl(), ChiwawaConfig.getCompanyId(),
				attachmentId);
	}

	@Override
	public String toSummaryString() {
		return "refresh attachment " + attachmentId;
	}
}
