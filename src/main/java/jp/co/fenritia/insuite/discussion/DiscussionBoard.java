/*
 * Keeps one discussion board whose summary row lives in TBL_HBK_DISCUSSIONBOARD and whose messages
 * live in a JDBM B-tree file under the board's base directory, keyed by message id. One
 * constructor creates the directory, draws a new board id from a sequence and inserts the row; the
 * other loads the base directory of an existing live row. The row's NUM_MSG is the highest message
 * id handed out: postMessage locks the row, increments it and writes the message to the tree
 * inside the same transaction, and the read methods scan ids from 1 up to NUM_MSG. Each tree
 * access opens its own record manager and closes it before returning.
 */
package jp.co.fenritia.insuite.discussion;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Discussion Board design:
 * 
 * discussion is isolated by BoardID.
 * 
 * discussion data is managed on RDB and JDBM
 */
public class DiscussionBoard {

	private static Log log = LogFactory.getLog(DiscussionBoard.class);

	/**
	 * Sequence name passed to getNextSequentialNumber to draw a new board id.
	 */
	private static final String SEQ_DISCUSSIONBOARD = "discussionboard_id";

	/**
	 * boardID
	 */
	private long boardId;

	/**
	 * roomName
	 */
	private String roomName;

	/**
	 * description
	 */
	private String description;

	/**
	 * the base directory for this board
	 */
	private String baseDirectory;

	/**
	 * Last Update
	 */
	private Date lastUpdateDate;

	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * Drops one trailing slash so the later appends of "/board" and "/messages" do not double it,
	 * e.g. "/data/b1/" becomes "/data/b1"; a lone "/" is kept as is. A null argument throws
	 * NullPointerException.
	 */
	private void setBaseDirectory(String baseDir) {
		if(baseDir.endsWith("/") && baseDir.length() > 1) {
			baseDirectory = baseDir.substring(0,baseDir.length()-1);
		} else {		
			baseDirectory = baseDir;
		}
	}

	public long getBoardId() {
		return boardId;
	}

	public void setBoardId(long boardId) {
		this.boardId = boardId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	/**
	 * Reads NUM_MSG of the live row (DEL_FLAG 0). This is the highest message id assigned so far,
	 * not the number of messages still stored, since deleteMessage leaves it unchanged. Throws
	 * IOException when the board has no live row.
	 */
	public int getNumMessage() throws SQLException,IOException {
		int numMessages = 0;
		Connection conn = null;
		try {
			conn = Application.getHibikiApplication().getDBConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT NUM_MSG FROM ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append(" WHERE BOARD_ID=? AND DEL_FLAG = 0");
			PreparedStatement st = conn.prepareStatement(sql.toString());
			st.setLong(1, this.boardId);
			ResultSet rset = st.executeQuery();
			if(rset.next()) {
				numMessages = rset.getInt(1);
			} else {
				throw new IOException("there is no discussion board to post");
			}
			rset.close();
			st.close();
		} finally {
			if(conn != null) {conn.close();}
		}
		return numMessages;
	}

	/**
	 * Looks up one message in a tree that is already open. A read error is logged and turned into
	 * null, so callers treat it the same as a missing id.
	 */
	private Message getMessage(BTree tree,int msgId) {
		Message message = null;
		try {
			message = (Message)tree.find(msgId);
		} catch (IOException e) {
			log.error("message:" + msgId + " not found on the discussion board(" + this.baseDirectory + ")");
		}
		return message;
	}

	/**
	 * Opens the board file, loads or creates the tree, reads one message and closes the record
	 * manager even on failure. Returns null when the id is absent.
	 */
	public Message getMessage(int msgId) throws IOException {
		Message message = null;
		RecordManager recman = null;
		try {
			recman = this.getRecman();
			BTree tree = this.loadOrCreateBTree(recman);
			message = getMessage(tree,msgId);
		} finally {
			if(recman != null) {recman.close();}
		}
		return message;
	}

	/**
	 * Collects up to maxRecords messages starting at msgId, always ordered from highest id to
	 * lowest and skipping ids with no stored message. If the chosen direction runs out first, the
	 * other side of msgId fills the rest. Example with ids 1..5 stored, msgId 3 and maxRecords 4:
	 * BACKWARD takes 3,2,1 and then prepends 4, giving [4,3,2,1]; FORWARD prepends 3,4,5 and then
	 * appends 2, giving [5,4,3,2]. Any other direction value returns an empty list.
	 */
	public List<Message> getMessageList(int msgId,int direction,int maxRecords) throws Exception {
		LinkedList<Message> msgList = new LinkedList<Message>();
		RecordManager recman = null;
		try {
			recman = this.getRecman();
			BTree tree = this.loadOrCreateBTree(recman);
			int maxMsgId = this.getNumMessage();
			int count = 0;
			// Walks down with addLast to keep descending order; the second loop walks up from
			// msgId+1 and uses addFirst so the higher ids land in front.
			if(direction == DiscussionBoard.SEARCH_BACKWARD) {
				for(int runId = msgId;runId >= 1 && count < maxRecords;runId--) {
					Message message = getMessage(tree,runId);
					if(message != null) {
						msgList.addLast(message); count++;
					}
				}
				for(int runId = msgId + 1;runId <= maxMsgId && count < maxRecords;runId++) {
					Message message = getMessage(tree,runId);
					if(message != null) {
						msgList.addFirst(message); count++;
					}
				}
			} else if(direction == DiscussionBoard.SEARCH_FORWARD) {
				// Walks up with addFirst so each higher id goes in front; the second loop walks
				// down from msgId-1 with addLast.
				for(int runId = msgId;runId <= maxMsgId && count < maxRecords;runId++) {
					Message message = getMessage(tree,runId);
					if(message != null) {
						msgList.addFirst(message); count++;
					}
				}
				for(int runId = msgId - 1;runId >= 1 && count < maxRecords;runId--) {
					Message message = getMessage(tree,runId);
					if(message != null) {
						msgList.addLast(message); count++;
					}
				}
			}
		} finally {
			if(recman != null) {recman.close();}
		}
		return msgList;
	}

	/**
	 * Counts the messages found in the chosen direction alone, capped at maxRecords. Unlike
	 * getMessageList it does not fill from the other side of msgId, so it can return less than
	 * that list's size. An unknown direction yields 0.
	 */
	public int countMessageList(int msgId,int direction,int maxRecords) throws Exception {
		int count = 0;
		RecordManager recman = null;
		try {
			recman = this.getRecman();
			BTree tree = this.loadOrCreateBTree(recman);
			int maxMsgId = this.getNumMessage();
			if(direction == DiscussionBoard.SEARCH_BACKWARD) {
				for(int runId = msgId;runId >= 1 && count < maxRecords;runId--) {
					Message message = getMessage(tree,runId);
					if(message != null) {count++;}
				}
			} else if(direction == DiscussionBoard.SEARCH_FORWARD) {
				for(int runId = msgId;runId <= maxMsgId && count < maxRecords;runId++) {
					Message message = getMessage(tree,runId);
					if(message != null) {count++;}
				}
			}
		} finally {
			if(recman != null) {recman.close();}
		}
		return count;
	}

	public Message newMessage() {
		return new Message();
	}

	/**
	 * Inserts the board's row with NUM_MSG 0, so the first post gets id 1. The registering account
	 * is stored as last poster, updater and registrant, and all date columns get the same
	 * serialized timestamp. Rolls back and rethrows on SQLException.
	 */
	private void insertRecord(Account regUser) throws Exception {
		Connection conn = null;
		try {
			conn = Application.getHibikiApplication().getDBConnection();
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append("(BOARD_ID,BASE_DIR,NUM_MSG,LAST_POST_DATE,LAST_POST_AID,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) VALUES(?,?,?,?,?,?,?,?,?,0)");
			String now = DateUtil.serializeDate(new Date());
			PreparedStatement st = conn.prepareStatement(sql.toString());
			int idx = 1;
			st.setLong(idx++, this.boardId);
			st.setString(idx++, this.baseDirectory);
			st.setInt(idx++,0);	// NUM_MSG
			st.setString(idx++,now);	// LastPostDate
			st.setInt(idx++,regUser.getId());	// LastPostAccountId
			st.setInt(idx++,regUser.getId());
			st.setString(idx++,now);
			st.setInt(idx++,regUser.getId());
			st.setString(idx++,now);
			st.executeUpdate();
			st.close();
			conn.commit();
		} catch(SQLException e) {
			if(conn != null) {conn.rollback();}
			throw e;
		} finally {
			if(conn != null) {conn.close();}
		}
	}

	/**
	 * Removes a message from the tree and records the message writer's account as the row's
	 * updater in one transaction. The row is read FOR UPDATE first, so this runs one at a time
	 * with postMessage on the same board. NUM_MSG stays as it is, so postMessage never reuses a
	 * deleted id. A null message is ignored.
	 */
	public void deleteMessage(Message message) throws Exception {
		if(message == null) {return;}
		Connection conn = null;
		try {
			conn = Application.getHibikiApplication().getDBConnection();
			conn.setAutoCommit(false);
			int numMsg = 0;
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT NUM_MSG FROM ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append(" WHERE BOARD_ID=? AND DEL_FLAG = 0 FOR UPDATE");
			PreparedStatement st = conn.prepareStatement(sql.toString());
			st.setLong(1, this.boardId);
			log.info(sql.toString() + ":" + String.valueOf(this.boardId));
			ResultSet rset = st.executeQuery();
			if(rset.next()) {
				numMsg = rset.getInt(1);
			} else {
				numMsg = 0;
			}
			rset.close();
			st.close();
			// Only ids already handed out are removed from the file; with no live row numMsg is 0
			// and nothing is removed.
			if(message.getMessageId() <= numMsg) {
				deleteMessageFromFile(message.getMessageId());
			}
			String now = DateUtil.serializeDate(new Date());
			sql = new StringBuilder();
			sql.append("UPDATE ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append(" SET UPD_ACCOUNT=?,UPD_DATE=? WHERE BOARD_ID=?");
			st = conn.prepareStatement(sql.toString());
			int idx = 1;
			st.setInt(idx++,message.getWriterAccountId());
			st.setString(idx++, now);
			st.setLong(idx++, this.boardId);
			st.executeUpdate();
			st.close();
			conn.commit();
		} catch (SQLException e) {
			if (conn != null) {conn.rollback();}
			throw e;
		} finally {
			if (conn != null) {conn.close();}
		}
	}

	/**
	 * Assigns the next message id, stores the message and returns that id. The FOR UPDATE select
	 * locks the board row until commit or rollback, so two concurrent posters cannot read the same
	 * NUM_MSG.
	 */
	public int postMessage(Message message) throws SQLException,IOException {
		int msgId = 0;
		Connection conn = null;
		try {
			conn = Application.getHibikiApplication().getDBConnection();
			conn.setAutoCommit(false);
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT NUM_MSG FROM ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append(" WHERE BOARD_ID=? AND DEL_FLAG = 0 FOR UPDATE");
			PreparedStatement st = conn.prepareStatement(sql.toString());
			st.setLong(1, this.boardId);
			log.info(sql.toString() + ":" + String.valueOf(this.boardId));
			ResultSet rset = st.executeQuery();

			if(rset.next()) {
				msgId = rset.getInt(1);
			} else {
				msgId = 0;
			}
			rset.close();
			st.close();

			// The next id is NUM_MSG + 1, e.g. NUM_MSG 4 gives message id 5. The message's post
			// and update dates are set here, before it is serialized.
			msgId++;
			message.setMessageId(msgId);
			message.setPostDate(new Date());
			message.setLastUpdateDate(message.getPostDate());
			String now = DateUtil.serializeDate(new Date());
			sql = new StringBuilder();
			sql.append("UPDATE ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append(" SET NUM_MSG=?,LAST_POST_DATE=?,LAST_POST_AID=?,UPD_ACCOUNT=?,UPD_DATE=? WHERE BOARD_ID=?");
			st = conn.prepareStatement(sql.toString());
			int idx = 1;
			st.setInt(idx++,msgId);	// messageId
			st.setString(idx++,now);	// LastPostDate
			st.setInt(idx++,message.getWriterAccountId());	// LastPostAccountId
			st.setInt(idx++,message.getWriterAccountId());
			st.setString(idx++, now);
			st.setLong(idx++, this.boardId);
			st.executeUpdate();
			st.close();

			// The tree write happens before the database commit, so an IOException from it rolls
			// back the NUM_MSG increment and the id is not consumed.
			saveMessage(message);

			conn.commit();
			log.info("boardID=" + this.boardId + " stored a message successfully. (msgId=" + message.getMessageId() + ")");
		} catch (SQLException e) {
			log.error("SQLException occurson update TBL_HBK_DISCUSSIONBOARD",e);
			if(conn != null) {conn.rollback();}
			throw e;
		} catch(IOException e) {
			log.error("JDBM Exception occurs, rollback changes on TBL_HBK_DISCUSSIONBOARD",e);
			if(conn != null) {conn.rollback();}
			throw e;
		} finally {
			if(conn != null) {conn.close();}
		}
		return msgId;
	}

	/**
	 * Makes sure the messages directory exists, then writes the message under its id with replace
	 * set, so any existing entry for that id is overwritten. Commits the record manager on
	 * success; on IOException it rolls back before rethrowing.
	 */
	private void saveMessage(Message message) throws IOException {
		RecordManager recman = null;
		try {
			verifyMessageAttachedFileDirectory();
			recman = this.getRecman();
			BTree tree = this.loadOrCreateBTree(recman);
			tree.insert(message.getMessageId(),message,true);
			recman.commit();
		} catch (IOException e) {
			if (recman != null) {recman.rollback();}
			log.error("Failed on save message[" + message.getMessageId() + "] for DiscussionBoard",e);
			throw e;
		} finally {
			if (recman != null) {recman.close();}
		}
	}

	/**
	 * Removes the entry for msgId from the tree and commits; on IOException it rolls back, logs
	 * and rethrows.
	 */
	private void deleteMessageFromFile(int msgId) throws IOException {
		RecordManager recman = null;
		try {
			recman = this.getRecman();
			BTree tree = this.loadOrCreateBTree(recman);
			tree.remove(msgId);
			recman.commit();
		} catch (IOException e) {
			if (recman != null) {recman.rollback();}
			log.error("Failed on delete message[" + msgId + "] for DiscussionBoard",e);
			throw e;
		} finally {
			if (recman != null) {recman.close();}
		}
	}

	/**
	 * instantiate a new DiscussionBoard object and create a new instance on the file system
	 * 
	 * @param baseDirectory
	 * @param account
	 * @throws Exception
	 */
	public DiscussionBoard(String baseDirectory,Account account) throws Exception {
		File dir = new File(baseDirectory);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		// The base directory is normalized before the insert, so BASE_DIR is stored without a
		// trailing slash.
		setBaseDirectory(baseDirectory);
		setBoardId(Application.getHibikiApplication().getNextSequentialNumber(SEQ_DISCUSSIONBOARD));
		insertRecord(account);
	}

	/**
	 * instantiate a DiscussionBoard object for an existing board registered in the database
	 * 
	 * @param boardId
	 * @throws Exception
	 */
	public DiscussionBoard(long boardId) throws Exception {
		// If no live row matches, boardId stays 0, baseDirectory stays null and no exception is
		// raised.
		Connection conn = null;
		try {
			conn = Application.getHibikiApplication().getDBConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT BASE_DIR FROM ");
			sql.append("TBL_HBK_DISCUSSIONBOARD");
			sql.append(" WHERE BOARD_ID=? AND DEL_FLAG=0");
			PreparedStatement st = conn.prepareStatement(sql.toString());
			st.setLong(1, boardId);
			ResultSet rset = st.executeQuery();
			if(rset.next()) {
				String baseDir = rset.getString(1);
				setBaseDirectory(baseDir);
				setBoardId(boardId);
			}
			rset.close();
			st.close();
		} finally {
			if(conn != null) {conn.close();}
		}
	}

	/**
	 * Describes the board table for schema creation. BOARD_ID is the primary key, and the three
	 * date columns are 19-character strings written from DateUtil.serializeDate. DEL_FLAG defaults
	 * to 0, which the SELECT queries here require for a live row.
	 */
	public static final TableDefinition requireTable() throws Exception {
		TableDefinition td = new TableDefinition("TBL_HBK_DISCUSSIONBOARD");
		td.addColumn("BOARD_ID", "NUMBER(18)", false);
		td.setPrimaryKey("BOARD_ID");
		td.addColumn("BASE_DIR", "VARCHAR2(300)", false);
		td.addColumn("NUM_MSG", "NUMBER(10)", true);
		td.addColumn("LAST_POST_DATE", "VARCHAR2(19)", false);
		td.addColumn("LAST_POST_AID", "NUMBER(10)", false);
		td.addColumn("UPD_ACCOUNT", "NUMBER(10)", false);
		td.addColumn("UPD_DATE", "VARCHAR2(19)", false);
		td.addColumn("REG_ACCOUNT", "NUMBER(10)", false);
		td.addColumn("REG_DATE", "VARCHAR2(19)", false);
		td.addColumn("DEL_FLAG", "NUMBER(5)", false, 0);
		return td;
	}

	/**
	 * Name under which the tree's record id is registered in the JDBM file; loadOrCreateBTree
	 * looks the tree up by this name.
	 */
	private static final String TABLE_NAME = "messages-2";
	/**
	 * Direction codes accepted by getMessageList and countMessageList.
	 */
	public static final int SEARCH_BACKWARD = 1;
	public static final int SEARCH_FORWARD = 2;

	/**
	 * Creates <baseDirectory>/messages if it is missing; saveMessage calls this before each write.
	 */
	private void verifyMessageAttachedFileDirectory() {
		String dir = this.baseDirectory + "/messages";
		File f = new File(dir);
		if(!f.exists()) {
			f.mkdirs();
		}
	}
	
	/**
	 * Path from which the record manager names its files, e.g. base "/data/b1" gives
	 * "/data/b1/board".
	 */
	private String getJDBMFileName() {
		return this.baseDirectory + "/board";
	}
	
    /**
     * Opens a new record manager on the board file on each call; the caller must close it.
     */
    private RecordManager getRecman() throws IOException {
		RecordManager recman = RecordManagerFactory.createRecordManager(getJDBMFileName());
		return recman;
	}
	
	/**
	 * getNamedObject returns 0 when the name is not registered. In that case an empty tree is
	 * created with ReversedIntegerComparator and its record id is registered under TABLE_NAME.
	 */
	private BTree loadOrCreateBTree(RecordManager recman) throws IOException {
		long recid = recman.getNamedObject(TABLE_NAME);
		BTree tree;
		if (recid != 0) {
		    tree = BTree.load(recman, recid);
		} else {
		    tree = BTree.createInstance(recman,new ReversedIntegerComparator());
		    recman.setNamedObject( TABLE_NAME, tree.getRecid() );
		}
		return tree;
	}	
}
