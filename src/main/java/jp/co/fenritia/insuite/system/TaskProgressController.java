/*
 * Tracks a long-running background task and stores itself in a user session so later requests can
 * show its progress. The runnable constructor hands itself to the task, starts a thread named
 * after nameKey and stores itself. The task then calls start with a step count, reports progress
 * through setCompletedSteps, and ends with complete or abort; each of these stores the object
 * again under "task_progress_" plus getId(). The static getTask and getRunningTask read it back,
 * destroy removes it, and the estimate getters extrapolate linearly from the completion rate.
 */
package jp.co.fenritia.insuite.system;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * allows to run a thread as a long running task and track the progress within
 * the gui
 *
 */

public class TaskProgressController implements Serializable {
	private static final long serialVersionUID = -8401996432651018195L;
	/**
	 * Set at construction; elapsed time counts from here, not from start.
	 */
	private long initTime = System.currentTimeMillis();
	private long startTime;
	private long endTime;
	private int status = STATUS_INIT;
	public static final int STATUS_INIT = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_ABORTED = 3;
	private int numberOfSteps;
	private int completedSteps;
	private String completionPageURL;
	private String nameKey;
	private String nameBundle;
	private Exception abortException;
	/**
	 * Not serialized with the controller; every store writes into this session.
	 */
	private transient Session serializeTo;
	/**
	 * Time of the last store, used to throttle progress updates.
	 */
	private transient long lastSerialization;
	private Map<String, Serializable> attributes = new HashMap<String, Serializable>();
	/**
	 * Optional suffix that gives tasks sharing a nameKey separate session keys.
	 */
	private String transactionId;
	
	/**
	 * creates the controller and immediately starts the thread
	 * @param runnable runnable to run in the new thread
	 * @param nameKey
	 * @param nameBundle
	 * @param completionPage
	 * @param session
	 */
	public TaskProgressController (ProgressControllable runnable, String nameKey,
			String nameBundle, String completionPage, Session session) {
		this(nameKey, nameBundle, completionPage, session);
		// The controller is handed over before the thread starts, so the runnable can report from
		// its first step.
		runnable.setController(this);
		Thread t = new Thread(runnable, nameKey);
		t.start();
		serialize();
	}
	public TaskProgressController (String nameKey,
			String nameBundle, String completionPage, Session session) {
		this.completionPageURL = completionPage;
		this.nameKey = nameKey;
		this.nameBundle = nameBundle;
		this.serializeTo = session;
	}
	
	private void serialize () {
		try {
			// Stores the whole object under a key derived from getId(); failures, including a
			// missing session, are only logged.
			serializeTo.setAttribute("task_progress_" + getId(), this);
			lastSerialization = System.currentTimeMillis();
		} catch (Exception e) {
			log.error("failed to serialize TaskProgressController " + getId() + " to " + serializeTo, e);
		}
	}
	public void start (int numberOfSteps) {
		this.startTime = System.currentTimeMillis();
		this.numberOfSteps = numberOfSteps;
		this.status = STATUS_RUNNING;
		serialize();
	}
	public void setAttribute (String name, Serializable o) {
		attributes.put(name, o);
	}
	public Serializable getAttribute (String name ) {
		return attributes.get(name);
	}
	public void abort () {
		this.endTime = System.currentTimeMillis();
		this.status = STATUS_ABORTED;
		serialize();
	}
	public void abort (Exception e){
		this.endTime = System.currentTimeMillis();
		this.status = STATUS_ABORTED;
		abortException = e;
		serialize();
	}
	public void complete (){
		this.endTime = System.currentTimeMillis();
		this.status = STATUS_COMPLETE;
		serialize();
	}
	public void setCompletedSteps (int completed) {
		this.completedSteps = completed;
		// Step updates are stored at most once every 2000 ms, while start, complete and abort
		// always store. Example: after a store at 10,000 ms, an update at 11,500 ms stays only in
		// memory and one at 12,001 ms is stored.
		if (System.currentTimeMillis() > lastSerialization + 2000L) {
			serialize();
		}
	}
	public int getNumberOfSteps () {return numberOfSteps;}
	public int getCompletedSteps () {return completedSteps;}
	public long getStartTime () {return startTime;}


	public long getEstimatedCompletionTime () {
		return System.currentTimeMillis() + getEstimatedRemainingMillis();
	}
	public long getEstimatedRemainingMillis () {
		long expected = startTime + getEstimatedTotalMillis();
		long now = System.currentTimeMillis();
		long s = expected - now;
		if (s > 0L) {
			return s;
		} else {
			// Falls back to 1000 ms when the estimate has already passed or is unknown, since an
			// unknown total of -1 puts the expected end before now.
			return 1000L;
		}
	}
	public long getEstimatedTotalMillis () {
		int p = getCompletionRate();
		if (p == 0) return -1;
		long now = System.currentTimeMillis();
		// Elapsed time scaled by 100 over the percentage. Example: 10,000 ms in at 25 percent
		// gives 40,000 ms total, and getEstimatedRemainingMillis then gives 30,000 ms.
		return ((now - startTime)*100)/p;
	}
	public long getElapsedMillis () {
		if (status == STATUS_ABORTED || status == STATUS_COMPLETE) {
			// Stays fixed at the end time once the task has completed or aborted.
			return endTime - initTime; 
		} else {
			return System.currentTimeMillis() - initTime;
		}
	}
	/**
	 * returns a int between 0 and 100
	 * @return
	 */
	public int getCompletionRate () {
		if (completedSteps == 0) return 0;
		if (numberOfSteps == 0) return 0;
		// Integer division truncates: 3 of 8 steps gives 37.
		return (100 * completedSteps)/numberOfSteps;
	}

	public int getStatus () {
		return status;
	}
	/**
	 * page to redirect to when the processing is finished
	 * @return
	 */
	public String getCompletionPageURL () {
		return completionPageURL;
	}

	public String getName () {
		// Looked up on each call with the locale of the current request.
		return new HibikiMessageTool (SessionValidator.getRequestLocale()).get(nameKey, nameBundle);
	}
	public String getId () {
		// Example: nameKey "export" with transactionId "42" gives "export_42".
		if (StringUtils.isBlank(transactionId)) {
			return nameKey;
		} else {
			return nameKey + "_" + transactionId;
		}
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		// Changing it after a store makes later stores use the new key, while the earlier
		// attribute stays under the old one.
		this.transactionId = transactionId;
	}
	
	public Exception getAbortException() {
		return abortException;
	}
	public static final Log log = LogFactory
			.getLog(TaskProgressController.class);

	/**
	 * runnable which receives the controller tracking its progress
	 */
	public static interface ProgressControllable extends Runnable {
		public void setController (TaskProgressController controller);
	}
	
	public static TaskProgressController getRunningTask (Session session, String id) {
		TaskProgressController result = getTask(session, id);
		// Returns null both when nothing is stored and when the stored task has completed or
		// aborted.
		if (result == null) {
			return result;
		} else if (result.status != STATUS_ABORTED && result.status != STATUS_COMPLETE) {
			return result;
		}
		return null;
	}
	
	public static TaskProgressController getRunningTask (Session session, String nameKey, String transactionId) {
		TaskProgressController result = getTask(session, nameKey, transactionId);
		if (result == null) {
			return result;
		} else if (result.status != STATUS_ABORTED && result.status != STATUS_COMPLETE) {
			return result;
		}
		return null;
	}
	public static TaskProgressController getTask (Session session, String id) {
		try {
			if (session == null) return null;
			return (TaskProgressController)session.getAttribute("task_progress_" + id);
		} catch (Exception e) {
			log.error("failed to load TaskProgressController " + id, e);
			return null;
		}
	}	
	public static TaskProgressController getTask (Session session, String nameKey, String transactionId) {
		try {
			if (session == null) return null;
			// Builds the same key that getId() gives when transactionId is not blank.
			return (TaskProgressController)session.getAttribute("task_progress_" + nameKey + "_" + transactionId);
		} catch (Exception e) {
			log.error("failed to load TaskProgressController " + nameKey, e);
			return null;
		}
	}	
	
	public void destroy(Session session) {
		if (session == null) return;
		try {
			// Removes the attribute under the current getId().
			session.removeAttribute("task_progress_" + getId());
		} catch (Exception e) {
			log.warn("failed to delete the TaskProgressController " + nameKey, e);
		}		
	}

}
