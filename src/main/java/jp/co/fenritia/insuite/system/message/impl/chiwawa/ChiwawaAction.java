/*
 * Describes one button-like action on a chiwawa attachment and converts it to and from JSON. Each
 * enum constant's name is the exact string read back from JSON, so renaming a constant breaks
 * loading of stored data. toJSON puts every field except a null postBody, and fromJSON rebuilds an
 * action from only the keys present, leaving the rest null.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

public class ChiwawaAction {
	public static enum ChiwawaDisplaysIn {
		timeline, // タイムラインのみ表示
		detail, // 添付ファイル詳細のみ表示
		both // 両方表示
	}

	public static enum ChiwawaAuthType {
		sdb, // SDB用
		insuite, // insuite用
		none
		// 認証なし
	}

	public static enum ChiwawaActionType {
		detail, // 詳細画面へ
		inAppBrowser, // Country chiwawa内でページ表示
		externalApp, // Device自身のアプリを起動
		get, // GET(サービスメッセージ)
		post // POST(サービスメッセージ)
	}

	public static enum ChiwawaIcon {
		check, // 承認アクション
		xmark, // 拒否、取り消しアクション
		back, // 差し戻し
		down, // ダウンロードアクション
		comment, // コメントの吹き出し
		ribbon, // 勤怠
		star, // 重要
		list, // 一覧
		other // その他
	}

	public static enum ChiwawaStyle {
		neutral, // low-risk
		openIn, // selection, or disabled
		link, // インライン表示
		largeLink, // インライン表示、大はバージョン
	}

	// ボタンの名称
	private String buttonTitle;

	// 表示先
	private ChiwawaDisplaysIn displaysIn;

	// ACTIONのURL
	private String actionUrl;

	// 認証タイプ
	private ChiwawaAuthType authType;

	// アクションタイプ
	private ChiwawaActionType actionType;

	// Actionを実現するクラス
	private String actionClass;

	// POSTボディ
	private Map<String, Object> postBody;

	// アイコン
	private ChiwawaIcon icon;

	// スタイル
	private ChiwawaStyle style;

	public String getButtonTitle() {
		return buttonTitle;
	}

	public void setButtonTitle(String buttonTitle) {
		this.buttonTitle = buttonTitle;
	}

	public ChiwawaDisplaysIn getDisplaysIn() {
		return displaysIn;
	}

	public void setDisplaysIn(ChiwawaDisplaysIn displaysIn) {
		this.displaysIn = displaysIn;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public ChiwawaAuthType getAuthType() {
		return authType;
	}

	public void setAuthType(ChiwawaAuthType authType) {
		this.authType = authType;
	}

	public ChiwawaActionType getActionType() {
		return actionType;
	}

	public void setActionType(ChiwawaActionType actionType) {
		this.actionType = actionType;
	}

	public String getActionClass() {
		return actionClass;
	}

	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}

	public Map<String, Object> getPostBody() {
		return postBody;
	}

	/**
	 * The map is stored as given, so later changes to it show up in the next toJSON.
	 */
	public void setPostBody(Map<String, Object> postBody) {
		this.postBody = postBody;
	}

	/**
	 * Convert to JSON
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		// Enum fields are put as the constants themselves, not as their name strings.
		json.put("actionClass", actionClass);
		json.put("actionType", actionType);
		json.put("actionUrl", actionUrl);
		json.put("authType", authType);
		json.put("buttonTitle", buttonTitle);
		json.put("displaysIn", displaysIn);
		json.put("icon", icon);
		json.put("style", style);

		// postBody is the only key left out when its value is null.
		if (postBody != null) {
			json.put("postBody", new JSONObject(postBody));
		}
		return json;
	}

	/**
	 * Load from JSON
	 */
	public static ChiwawaAction fromJSON(JSONObject json) {
		ChiwawaAction action = new ChiwawaAction();

		if (json.has("actionClass")) {
			action.setActionClass(json.getString("actionClass"));
		}
		if (json.has("actionType")) {
			// valueOf needs the exact constant name, so "inAppBrowser" works but "inappbrowser" or
			// an unknown name throws IllegalArgumentException and aborts the whole load.
			action.setActionType(ChiwawaActionType.valueOf(json
					.getString("actionType")));
		}
		if (json.has("actionUrl")) {
			action.setActionUrl(json.getString("actionUrl"));
		}
		if (json.has("authType")) {
			action.setAuthType(ChiwawaAuthType
					.valueOf(json.getString("authType")));
		}
		if (json.has("buttonTitle")) {
			action.setButtonTitle(json.getString("buttonTitle"));
		}
		if (json.has("displaysIn")) {
			action.setDisplaysIn(ChiwawaDisplaysIn.valueOf(json
					.getString("displaysIn")));
		}
		if (json.has("icon")) {
			action.setIcon(ChiwawaIcon
					.valueOf(json.getString("icon")));
		}
		if (json.has("style")) {
			action.setStyle(ChiwawaStyle.valueOf(json.getString("style")));
		}
		if (json.has("postBody")) {
			// map経由に変換する
			JSONObject pbJson = json.getJSONObject("postBody");
			// The nested object is copied key by key into a LinkedHashMap in the order keys()
			// yields them; values stay as the JSON library returned them, so a nested object
			// remains a JSONObject rather than a Map.
			Map<String, Object> postBody = Maps.newLinkedHashMap();
			Iterator<?> it = pbJson.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				postBody.put(key, pbJson.get(key));
			}
			action.setPostBody(postBody);
		}
		return action;
	}

	public ChiwawaIcon getIcon() {
		return icon;
	}

	public void setIcon(ChiwawaIcon icon) {
		this.icon = icon;
	}

	public ChiwawaStyle getStyle() {
		return style;
	}

	public void setStyle(ChiwawaStyle style) {
		this.style = style;
	}
}
