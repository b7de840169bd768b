/*
 * Builds the JSON body and target URL for one Chiwawa event: recipients as user IDs and group
 * keys, optional sender and attachments, and the text. ChiwawaMessageSender calls toJSON, signs
 * the resulting string, and posts it to getEndPoint. That endpoint is built from ChiwawaConfig's
 * cached base URL and company ID. The recipient sets are owned by the message: the setters copy
 * into them.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.fenritia.insuite.system.message.ChiwawaBaseMessage;
import jp.co.fenritia.insuite.system.message.SendableMessage;
import jp.co.fenritia.insuite.system.message.impl.MessageType;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class ChiwawaMessage implements SendableMessage, ChiwawaBaseMessage {
    private static final long serialVersionUID = 1L;

    private final Set<String> users = Sets.newHashSet();

    private final Set<String> groups = Sets.newHashSet();

    private final List<ChiwawaAttachment> attachments = Lists.newArrayList();

    private String eventId;

    private ChiwawaMessageFrom from;

    private boolean toTaskList = true;

    private boolean notificationSound = true;

    private String text;

    @Override
    public String getType() {
        return MessageType.CHIWAWA.toString();
    }

    public Set<String> getUsers() {
        return users;
    }

    /**
     * Replaces the contents rather than the set, so the internal set stays the one getUsers
     * returns, and passing null leaves it empty.
     */
    public void setUsers(Set<String> users) {
        this.users.clear();
        if (users != null) {
            this.users.addAll(users);
        }
    }

    public Set<String> getGroups() {
        return groups;
    }

    public void setGroups(Set<String> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
    }

    public List<ChiwawaAttachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(ChiwawaAttachment attachment) {
        this.attachments.add(attachment);
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public ChiwawaMessageFrom getFrom() {
        return from;
    }

    public void setFrom(ChiwawaMessageFrom from) {
        this.from = from;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject toJSON() {
        // Empty users, groups and attachments are left out of the JSON entirely rather than sent
        // as empty arrays. Text is never null: it falls back to "".
        JSONObject json = new JSONObject();
        json.put("eventId", eventId);
        // The fixed sender ID matches the "Chiwawa SDB:" prefix that the sender puts in the
        // Authorization header.
        json.put("senderId", "SDB");
        json.put("text", StringUtils.defaultString(this.getText()));
        if (!users.isEmpty()) {
            json.put("users", users);
        }

        if (!groups.isEmpty()) {
            // Each group key is wrapped as its own object, so a group "g1" is sent as
            // {"outerGroupId":"g1"}, while users are sent as plain strings.
            Set<JSONObject> _groups = Sets.newHashSet();
            for (String groupKey : groups) {
                JSONObject group = new JSONObject();
                group.put("outerGroupId", groupKey);
                _groups.add(group);
            }
            json.put("groups", _groups);
        }

        if (from != null) {
            json.put("from", from.toJSON());
        }

        json.put("toTaskList", toTaskList);
        json.put("notificationSound", notificationSound);

        if (!this.getAttachments().isEmpty()) {
            // Lists.transform gives a lazy view, so each attachment's toJSON runs while the
            // JSONArray is built, and file attachments may read their files at that point.
            List<JSONObject> jsons = Lists.transform(this.getAttachments(), new Function<ChiwawaAttachment, JSONObject>() {
                @Override
                public JSONObject apply(ChiwawaAttachment input) {
                    return input.toJSON();
                }
            });
            json.put("attachments", new JSONArray(jsons));
        }

        json.put("action", "browser");
        return json;
    }

    @Override
    public String getEndPoint() {
        // For example, with base URL "x" and company "42" this gives "x/companies/42/events". If
        // the config was never loaded, both parts format as "null".
        return String.format("%s/companies/%s/events", ChiwawaConfig.getApiBaseUrl(), ChiwawaConfig.getCompanyId());
    }

    public void setToTaskList(boolean toTaskList) {
        this.toTaskList = toTaskList;
    }

    public void setNotificationSound(boolean notificationSound) {
        this.notificationSound = notificationSound;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toSummaryString() {
        // Users come first, then groups, joined by commas. The order within each set is that of
        // the hash set.
        return String.format("event %s, to %s", eventId, Stream.of(users, groups).flatMap(Collection::stream).collect(Collectors.joining(",")));
    }
}
