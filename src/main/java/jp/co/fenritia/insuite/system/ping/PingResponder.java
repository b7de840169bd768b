/*
 * Base class for health checks, with a static registry shared by all instances. Subclasses
 * implement check. PingAction calls safeCheck, which turns any exception into a failing Pong. The
 * check target links responders to their owner, so unregisterAll can remove them by that owner.
 */
package jp.co.fenritia.insuite.system.ping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ロードバランサのヘルスチェック対応の抽象クラス
 */
public abstract class PingResponder {

	protected static final Log log = LogFactory.getLog(PingResponder.class);

	private Object checkTarget;

	public abstract Pong check() throws Exception;

    /**
     * ヘルスチェック対象を返す(エラー発生時のログ出力で参照される)
     * @return ヘルスチェック対象
     */
	public Object getCheckTarget() {
		return checkTarget;
	}

	/**
     * @param checkTarget ヘルスチェックするデータ
     */
	protected PingResponder(final Object checkTarget) {
		this.checkTarget = checkTarget;
	}

	/**
	 * Changed by register and unregisterAll and walked by PingAction; access is not synchronized.
	 */
	static final List<PingResponder> registry = new ArrayList<>();

	/**
	 * ヘルスチェックへ登録する（同じクラスのインスタンスでも重複して登録される）
	 * @param r
	 */
	public static void register(final PingResponder r) {
		// Duplicates are kept, so registering the same instance twice runs it twice.
		registry.add(r);
	}

	/**
     * 指定の対象に対して登録されたヘルスチェックを全て外す
     * @param checkTarget
	 */
	public static void unregisterAll(final Object checkTarget) {
		if (checkTarget == null) {
			return;
		}
		// Iterator.remove is used because removing through the list inside this loop would throw
		// ConcurrentModificationException.
		for (final Iterator<PingResponder> iter = registry.iterator(); iter.hasNext();) {
			final PingResponder element = iter.next();
			// Matches with equals on the given target, so responders whose target is null are
			// never removed here.
			if (checkTarget.equals(element.getCheckTarget())) {
				iter.remove();
			}
		}
	}

	/**
     * check()を実行する。例外発生時は例外を投げずに、ログを出力してNGのPongを返す
     * @return チェック結果
	 */
	Pong safeCheck() {
		try {
			return check();
		} catch (final Exception e) {
			log.error("PingResponder failed to check " + this.getCheckTarget(), e);
			// The returned message names the target, so the NG line in the ping output shows which
			// check failed.
			return new Pong(false, "PingResponder failed to check " + this.getCheckTarget());
		}
	}

}
