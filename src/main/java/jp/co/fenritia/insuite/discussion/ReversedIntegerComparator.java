package jp.co.fenritia.insuite.discussion;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Integer キーを降順に並べる比較子 (掲示板の BTree 用)
 * BTree と一緒に jdbm のレコードに保存されるため Serializable とする。
 */
public class ReversedIntegerComparator implements Comparator<Integer>, Serializable {
	private static final long serialVersionUID = -2146355826637390826L;

	public ReversedIntegerComparator() {
	}

	public int compare(Integer o1, Integer o2) {
		return o2.compareTo(o1);
	}
}
