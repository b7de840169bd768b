package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.io.Serializable;

import net.sf.json.JSONObject;

/**
 * One group of a task-summary attachment: a title, the number of tasks in it and the URL that
 * lists them. count is always written; title and actionUrl only when set (json-lib drops null
 * values).
 */
public class ChiwawaTaskGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	// グループのタイトル
	private String title;

	// タスク件数
	private int count;

	// タスク一覧のURL
	private String actionUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("title", title);
		json.put("count", count);
		json.put("actionUrl", actionUrl);
		return json;
	}
}
