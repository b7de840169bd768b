package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.io.Serializable;

import net.sf.json.JSONObject;

/**
 * The sender shown with a chiwawa event: a display name and, for a user, the external key
 * ("outerUserId", the same key style as "outerGroupId" in ChiwawaMessage).
 */
public class ChiwawaMessageFrom implements Serializable {

	private static final long serialVersionUID = 1L;

	// 表示名
	private String name;

	// 送信者アカウントの外部キー
	private String outerUserId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOuterUserId() {
		return outerUserId;
	}

	public void setOuterUserId(String outerUserId) {
		this.outerUserId = outerUserId;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// json-lib drops null values, so unset fields are left out.
		json.put("name", name);
		json.put("outerUserId", outerUserId);
		return json;
	}
}
