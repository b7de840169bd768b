/*
 * Holds one discussion post as a serializable value that DiscussionBoard stores in its tree under
 * messageId. DiscussionBoard sets the id and dates when posting, and the caller fills the other
 * fields through the setters. Numeric fields start at 0 and object fields at null.
 */
package jp.co.fenritia.insuite.discussion;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable{
	/**
	 * Stored messages are Java-serialized, so changing this value makes existing records in board
	 * files unreadable.
	 */
	private static final long serialVersionUID = 7501743504947678205L;

	/**
	 * Key in the board's tree; it stays 0 until postMessage assigns one.
	 */
	private int messageId = 0;
	private int parentMessageId = 0;
	private String title = null;
	private String message = null;
	private String attachedFilename = null;
	private String writerName = null;
	private String writerMail = null;
	private int writerAccountId = 0;

	private Date postDate = null;
	private Date lastUpdateDate = null;

	private int deleteFlag = 0;

	public Message() {
	}

	/**
	 * Builds the attachment path from the board's base directory joined directly with
	 * "attachment", creating that directory if it is missing. The file is named after messageId,
	 * e.g. id 7 gives <dir>/7.dat.
	 */
	public String getAttachedFilePath(DiscussionBoard board) {
		String dirName = board.getBaseDirectory() + "attachment";
		File dir = new File(dirName);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dirName + "/" + String.valueOf(this.messageId) + ".dat";
	}

	/**
	 * Returns the lowercased text after the last dot, e.g. "Report.PDF" gives "pdf". Returns ""
	 * for a null name, a name without a dot, a name whose only dot comes first such as ".profile",
	 * or a name ending in a dot.
	 */
	public String getAttachedFileExtension() {
		String ext = "";
		if(attachedFilename != null) {
			int idx = attachedFilename.lastIndexOf(".");
			if(idx > 0) {
				ext = attachedFilename.substring(idx+1);
				ext = ext.toLowerCase();
			}
		}
		return ext;
	}

	public String getAttachedFilename() {
		return attachedFilename;
	}

	public void setAttachedFilename(String attachedFilename) {
		this.attachedFilename = attachedFilename;
	}

	public int getDeleteFlag() {
		return deleteFlag;
	}

	public void setDeleteFlag(int deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getParentMessageId() {
		return parentMessageId;
	}

	public void setParentMessageId(int parentMessageId) {
		this.parentMessageId = parentMessageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date writeDate) {
		this.postDate = writeDate;
	}

	public int getWriterAccountId() {
		return writerAccountId;
	}

	public void setWriterAccountId(int writerAccountId) {
		this.writerAccountId = writerAccountId;
	}

	public String getWriterMail() {
		return writerMail;
	}

	public void setWriterMail(String writerMail) {
		this.writerMail = writerMail;
	}

	public String getWriterName() {
		return writerName;
	}

	public void setWriterName(String writerName) {
		this.writerName = writerName;
	}
}
