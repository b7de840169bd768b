/*
 * Plain bean that holds a long and a Date in getter/setter properties named left and right.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.util.Date;

@Deprecated
public class LongDatePairBean {

	private long left;
	private Date right;

	public long getLeft() {
		return left;
	}

	public void setLeft(long leftId) {
		this.left = leftId;
	}

	public Date getRight() {
		return right;
	}

	public void setRight(Date right) {
		this.right = right;
	}

}
