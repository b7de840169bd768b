/*
 * Plain bean that holds two long values in getter/setter properties named left and right.
 */
package jp.co.fenritia.insuite.system.rdb;

@Deprecated
public class LongLongPairBean {

	private long left;
	private long right;

	public long getLeft() {
		return left;
	}

	public void setLeft(long leftId) {
		this.left = leftId;
	}

	public long getRight() {
		return right;
	}

	public void setRight(long rightId) {
		this.right = rightId;
	}

}
