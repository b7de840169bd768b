/*
 * Records nested timing measurements as a tree: each node takes its start time from start() and
 * its latency from finish(), and children are kept in creation order. The static helpers read the
 * root stored under the request attribute "StrutsDAProf", descend to the deepest unfinished node
 * and hang newly started children there. dump renders the tree as indented text with extra lines
 * for untracked gaps over 10 ms, but only when "hibiki.profile-log.enabled" is true. In detailed
 * mode each node also captures its caller's stack frame at start and at finish.
 */
package jp.co.fenritia.insuite.system.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スループット計測用クラス
 * 
 */
public class DAProf {
	protected Log log = LogFactory.getLog(DAProf.class);

	/**
	 * Insertion order matters, because dump and getLastOpenProf walk children from first to last.
	 * DAProf does not override equals, so every node is a distinct entry.
	 */
	private Set<DAProf> children = new LinkedHashSet<DAProf>();
	private String name = null;
	private final long created = System.currentTimeMillis();

	private boolean isDetailed = false;

	/**
	 * 指定したnameでdetail無しの初期化
	 */
	public DAProf(String name) {
		this(name, false);
	}

	/**
	 * 指定したname + detailedでの初期化
	 * 
	 * @param name
	 * @param isDetailed
	 */
	public DAProf(String name, boolean isDetailed) {
		this.name = name;
		this.isDetailed = isDetailed;
		if (this.name == null) {
			// A missing name becomes "DAProf at" followed by the creation time in milliseconds.
			this.name = "DAProf at" + created;
		}
	}

	@Override
	public String toString() {
		return "[" + getName() + ": " + getLatency() + " ms]";
	}

	/**
	 * スループットを出力する
	 * 
	 * @param out
	 *            出力先
	 * @param indent
	 *            インデント数(各行の頭で、スペースでの桁揃えを行う。)
	 */
	public synchronized void dump(StringBuilder out, int indent) {
		// If the setting cannot be read, the error is logged and nothing is written.
		boolean bOutputProfile = false;
		try {
			bOutputProfile = Application.getHibikiApplication().getSystemDefault()
			        .getBoolean("hibiki.profile-log.enabled", false);
		} catch (Exception e) {
			log.error("failed to get setting hibiki.profile-log.enabled", e);
			return;
		}
		if (bOutputProfile == false) {
			return;
		}

		for (int i = 0; i < indent; i++) {
			out.append(' ');
		}
		// key: time ms
		out.append(this.toString());
		// start marks the end of the time already accounted for, and advances past each child's
		// gap and latency.
		long start = this.startTime;

		// others
		for (DAProf child : children) {
			// For example, a parent starting at 1000 with a first child starting at 1025 that runs
			// 30 ms prints "... 25 ms", and start then moves to 1055.
			long gap = child.startTime - start;
			if (gap > 10) {
				out.append('\n');
				for (int i = 0; i < indent; i++) {
					out.append(' ');
				}
				out.append("  ... ");
				out.append(gap);
				out.append(" ms");
			}
			start += gap;

			start += child.latency;

			out.append('\n');

			// The recursive call re-reads the setting and indents each level by two more spaces.
			child.dump(out, indent + 2);
		}

		if (children.isEmpty() == false) {
			// Trailing gap from the end of the last child to the end of this node. Continuing the
			// example, with a parent latency of 100 this gives 100 - 55 = 45 ms.
			long gap = this.latency - (start - this.startTime);
			if (gap > 10) {
				out.append('\n');
				for (int i = 0; i < indent; i++) {
					out.append(' ');
				}
				out.append("  ... ");
				out.append(gap);
				out.append(" ms");
			}
		}
	}

	/**
	 * Both fields stay 0 until start and finish run, so an unstarted or unfinished node reports 0
	 * ms.
	 */
	private long latency = 0;
	private long startTime = 0;
	private Caller caller;
	private boolean finish;

	public Caller getCaller() {
		return caller;
	}

	public void setCaller(Caller caller) {
		this.caller = caller;
	}

	/**
	 * 計測開始処理
	 */
	public synchronized DAProf start() {
		if (isDetailed) {
			// The frame recorded is the code that called start, as chosen by the stack index in
			// callerStack.
			caller = new Caller(callerStack());
		}
		startTime = System.currentTimeMillis();
		return this;
	}

	public long getStartTime() {
		return startTime;
	}

	private boolean isFinished() {
		return finish;
	}

	/**
	 * 計測完了処理
	 */
	public synchronized void finish() {
		this.finish = true;
		// Calling finish again overwrites the latency with the time measured since start.
		this.latency = System.currentTimeMillis() - startTime;

		if (caller != null) {
			caller.done(callerStack());
		}
		if (log.isTraceEnabled()) {
			log.trace((caller != null ? caller : "[no Caller Info] ") + " takes [" + latency + "] ms. {"
			        + StringUtils.defaultIfEmpty(name, "noname") + "}");
		}
	}

	private StackTraceElement callerStack() {
		if (!isDetailed) {
			return null;
		}
		// Index 0 is callerStack itself, 1 is start or finish, and 2 is the code that called them.
		int stackIndex = 2;

		StackTraceElement[] elm = (new Throwable()).getStackTrace();
		return elm[stackIndex];
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLatency() {
		return latency;
	}

	/**
	 * The child is created but not started, so callers must call start on it. The overloads below
	 * pass on this node's detailed flag.
	 */
	public synchronized DAProf child(String name, boolean _isDetailed) {
		DAProf child = new DAProf(name, _isDetailed);
		children.add(child);
		return child;
	}

	public DAProf child(String name) {
		return child(name, isDetailed);
	}

	public DAProf child() {
		return child(null, isDetailed);
	}

	public Set<DAProf> getChildren() {
		return children;
	}

	public void setChildren(Set<DAProf> children) {
		this.children = children;
	}

	/**
	 * Returns null if this node is finished. Otherwise it returns the deepest unfinished
	 * descendant, reached by repeatedly following the last unfinished child, or this node when
	 * there is none.
	 */
	private DAProf getLastOpenProf() {
		if (isFinished()) {
			return null;
		}

		DAProf child = getLastOpenProf(this.getChildren());
		return child != null ? child : this;

	}

	private synchronized DAProf getLastOpenProf(Set<DAProf> children) {
		if (children == null || children.isEmpty()) {
			return null;
		}

		DAProf last = null;
		// Keeps the last unfinished child in insertion order, not the first.
		for (DAProf p : children) {
			if (!p.isFinished()) {
				last = p;
			}
		}
		return last != null ? last.getLastOpenProf() : null;
	}

	/**
	 * リクエストに格納されているProfの最後の未完了Profに子DAProfを作成し、計測を開始する.
	 * 
	 * @return nullの場合は何も格納されていない
	 */
	public static DAProf startLastProfChild(HttpServletRequest request, String name) {
		DAProf parent = findProf(request);
		if (parent == null) {
			return null;
		}

		DAProf last = parent.getLastOpenProf();
		// Yields null when the stored root is already finished.
		return (last != null) ? last.child(name).start() : null;
	}

	private static DAProf findProf(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		return (DAProf) request.getAttribute("StrutsDAProf");
	}

	/**
	 * リクエストに格納されているProfを取得する。 無い、または完了済みの場合は、指定された名前で新規作成される。
	 * 
	 * @param key
	 */
	public static DAProf getOrCreateTopProf(String key) {
		// A newly created root is only returned; nothing here stores it in the request.
		DAProf parent = findProf(SessionValidator.getRequestContext());
		if (parent == null || parent.isFinished()) {
			parent = new DAProf("Thread Profiling " + key).start();
		}

		return parent;
	}

	/**
	 * 引数をparentにして、計測を開始する.
	 * 
	 * @param prof
	 * @param name
	 *            計測対象のkey
	 * @return 新しく作成されたDAProf
	 */
	public static DAProf startProfChild(DAProf prof, String name) {
		if (prof == null) {
			return null;
		}
		return prof.child(name).start();
	}

	public static void finishProf(DAProf prof) {
		if (prof != null) {
			prof.finish();
		}
	}

	/**
	 * Inner class holding the stack frames that a detailed DAProf captures at start and at finish.
	 */
	public class Caller {
		private final StackTraceElement start;
		private StackTraceElement end;

		private Caller(StackTraceElement start) {
			this.start = start;
		}

		private void done(StackTraceElement end) {
			this.end = end;
		}

		@Override
		public String toString() {
			String startSte = renderSte(start);
			String endSte = renderSte(end);
			// Gives an empty string unless both frames exist, for example before finish has run.
			if (StringUtils.isNotBlank(startSte) && StringUtils.isNotBlank(endSte)) {
				return "FROM:" + startSte + ", TO:" + endSte;
			}
			return "";
		}

		private String renderSte(StackTraceElement ste) {
			if (ste == null) {
				return null;
			}

			// Renders the frame as file.method:line.
			return ste.getFileName() + "." + ste.getMethodName() + ":" + ste.getLineNumber();
		}
	}
}
