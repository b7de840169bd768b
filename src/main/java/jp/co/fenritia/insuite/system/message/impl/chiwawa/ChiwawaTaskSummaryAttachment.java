/*
 * Attachment of view type taskSummary that holds an ordered list of task groups and serializes
 * them after the base attachment fields.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import com.google.common.collect.Lists;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ChiwawaTaskSummaryAttachment extends ChiwawaAttachment{

	/**
	 * Final and only appended to, so groups serialize in the order they were added.
	 */
	private final List<ChiwawaTaskGroup> taskGroups = Lists.newArrayList();
	
	public ChiwawaTaskSummaryAttachment(String attachmentId) {
		setAttachmentId(attachmentId);
		setViewType(ChiwawaViewType.taskSummary);
	}
	
	public void addTaskGroup(ChiwawaTaskGroup taskGroup) {
		this.taskGroups.add(taskGroup);
	}
	
	
	@Override
	public JSONObject toJSON() {
		// Keeps every base attachment field and adds a "taskGroups" array, which is an empty array
		// when no group was added.
		JSONObject json = super.toJSON();
		// taskGroups
		JSONArray jsonTaskGroups = new JSONArray();
		for (ChiwawaTaskGroup taskGroup : this.taskGroups) {
			jsonTaskGroups.put(taskGroup.toJSON());
		}
		json.put("taskGroups", jsonTaskGroups);
		return json;
	}
}
