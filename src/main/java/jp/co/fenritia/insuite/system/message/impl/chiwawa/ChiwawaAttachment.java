/*
 * Collects the content of one chiwawa attachment (its title, text, view type, actions, files,
 * extra properties, error key, priority and due date) and renders it as a JSON object through
 * toJSON. Actions and files serialize themselves through their own toJSON methods, and optional
 * values are written only when set. The action list and property map are returned live to callers,
 * so changes made after a getter call still reach the next toJSON.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class ChiwawaAttachment {

	/**
	 * Caps how many files toJSON emits; addFile itself accepts any number.
	 */
	public static final int MAX_NUMBER_OF_FILES = 10;

	public static enum ChiwawaViewType {
		text, // our json format
		file, // raw json from user
		taskSummary // task summary
	}

	public static enum ChiwawaTextType {
		none, html, md
	}

	// attachmentIdを指定する以外は、title text viewTypeを必須に
	private String attachmentId; // 更新するときのみ指定する

	// ViewType
	private ChiwawaViewType viewType;

	// タイトル
	private String title;

	// テキスト(タイムラインに表示されるメッセージ)
	private String text;

	// アクションリスト
	private final List<ChiwawaAction> actions = Lists.newArrayList();

	// プロパティーリスト
	private final Map<String, String> props = Maps.newHashMap();

	// Files
	private final List<ChiwawaFileAttachment> files = Lists.newArrayList();

	// エラー
	private ChiwawaFileAttachment.ChiwawaErrorKey errorKey;

	private long dueDate;
	private int priority;
	private String priorityLabel;

	/**
	 * 取得attachmentIdを取得します。
	 * 
	 * @return attachmentId
	 */
	public String getAttachmentId() {
		return attachmentId;
	}

	/**
	 * 設定attachmentIdを設定します。
	 * 
	 * @param attachmentId
	 *            attachmentId
	 */
	public ChiwawaAttachment setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
		// Returning the instance lets this setter be chained, which the other setters here do not
		// allow.
		return this;
	}

	public ChiwawaViewType getViewType() {
		return viewType;
	}

	public void setViewType(ChiwawaViewType viewType) {
		this.viewType = viewType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 取得actionsを取得します。
	 * 
	 * @return actions
	 */
	public List<ChiwawaAction> getActions() {
		return actions;
	}

	/**
	 * Action を追加します。
	 * 
	 * @param action
	 */
	public void addAction(ChiwawaAction action) {
		actions.add(action);
	}

	/**
	 * File を追加します。
	 * 
	 * @param file
	 */
	public void addFile(ChiwawaFileAttachment file) {
		files.add(file);
	}

	public ChiwawaFileAttachment.ChiwawaErrorKey getErrorKey() {
		return errorKey;
	}

	public void setErrorKey(ChiwawaFileAttachment.ChiwawaErrorKey errorKey) {
		this.errorKey = errorKey;
	}

	public void setProperty(String name, String value) {
		props.put(name, value);
	}

	/**
	 * 取得priorityを取得します。
	 * 
	 * @return priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * 設定priorityを設定します。
	 * 
	 * @param priority
	 *            priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 取得priorityLabelを取得します。
	 * 
	 * @return priorityLabel
	 */
	public String getPriorityLabel() {
		return priorityLabel;
	}

	/**
	 * 設定priorityLabelを設定します。
	 * 
	 * @param priorityLabel
	 *            priorityLabel
	 */
	public void setPriorityLabel(String priorityLabel) {
		this.priorityLabel = priorityLabel;
	}

	public long getDueDate() {
		return dueDate;
	}

	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}

	/**
	 * 取得propsを取得します。
	 * 
	 * @return props
	 */
	public Map<String, String> getProps() {
		return props;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		// 現在の代表IDをセットする
		if (attachmentId != null) {
			json.put("attachmentId", attachmentId);
		}

		// stripEnd with a null set removes trailing whitespace only, and a null title or text
		// stays null.
		json.put("title", StringUtils.stripEnd(title, null));
		json.put("text", StringUtils.stripEnd(text, null));
		json.put("viewType", viewType);

		// Properties are written after title, text and viewType, so a property with one of those
		// names replaces its value.
		for (Map.Entry<String, String> entry : props.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}

		if (!actions.isEmpty()) {
			// Lists.transform gives a lazy view, so each action's toJSON runs when the list is
			// read, not here.
			List<JSONObject> actionsJson = Lists.transform(actions,
					new Function<ChiwawaAction, JSONObject>() {
						@Override
						public JSONObject apply(ChiwawaAction input) {
							return input.toJSON();
						}
					});

			json.put("actions", actionsJson);
		}

		// With 12 files added, only the first 10 in insertion order are written and the other 2
		// are dropped.
		if (!files.isEmpty()) {
			// 10件以内のファイルを設定する
			List<JSONObject> filesJson = FluentIterable.from(files)
					.limit(MAX_NUMBER_OF_FILES)
					.transform(new Function<ChiwawaFileAttachment, JSONObject>() {
						@Override
						public JSONObject apply(ChiwawaFileAttachment input) {
							return input.toJSON();
						}
					}).toList();

			json.put("files", filesJson);
		}

		if (errorKey != null) {
			json.put("errorKey", errorKey);
		}

		// A zero or negative priority counts as unset; when it is positive the label is put with
		// it, whether or not the label was set.
		if (priority > 0) {
			json.put("priority", priority);
			json.put("priorityLabel", priorityLabel);
		}

		// Zero, the field's default, means no due date.
		if (dueDate > 0) {
			json.put("dueDate", dueDate);
		}

		return json;
	}

}
