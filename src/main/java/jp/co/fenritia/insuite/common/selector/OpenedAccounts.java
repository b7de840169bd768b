/*
 * Records every account id the user has opened, in a TreeSet. Iteration therefore gives ids in
 * ascending order, and adding an id twice keeps one entry.
 */
package jp.co.fenritia.insuite.common.selector;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * ユーザーの開いたアカウントです
 * ユーザーが一度でも開いたことのある
 * アカウントをすべて保持。
 *
 */
public class OpenedAccounts implements Serializable, Iterable<Integer> {

	private static final long serialVersionUID = 1L;
	private final TreeSet<Integer> openedAccounts = new TreeSet<Integer>();
	
	/**
	 * Iteratorを取得します
	 */
	public Iterator<Integer> iterator() {
		return openedAccounts.iterator();
	}
	
	/**
	 * 指定のアカウントがオープンしたことがあるかを返します
	 * @param mid
	 * @return
	 */
	public boolean isOpened(int mid) {
		// The int is boxed for the lookup, so ids are compared by value.
		return openedAccounts.contains(mid);
	}
	
	/**
	 * クリアします
	 */
	public void clear() {
		openedAccounts.clear();
	}
	
	/**
	 * 指定のアカウントをオープンしました
	 * @param mid
	 */
	public void addOpenedId(int mid) {
		this.openedAccounts.add(mid);		
	}
	
	/**
	 * 指定のアカウントのオープンを削除します
	 * @param mid
	 */
	public void removeOpenedId(int mid){
		// Removing an id that is not in the set leaves the set unchanged.
		this.openedAccounts.remove(mid);
	}
}
