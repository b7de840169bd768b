package jp.co.fenritia.insuite.common.role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 権限リスト.
 */
public class AuthorityList implements List<Authority> {

	/**
	 * Only authority IDs are stored. Each read loads Authority objects through authorityManager,
	 * so every element read costs one load.
	 */
	private static final Log log = LogFactory.getLog(AuthorityList.class);
	// 権限マネージャへの参照
	private final AuthorityManager authorityManager =  Application.getHibikiApplication().getAuthorityManager();
	// 権限IDからの参照
	private final List<Integer> idList = new ArrayList<Integer>();

	/**
	 * IDリスト
	 * @return IDリスト
	 */
	public List<Integer> getIdList() {
		// Returns the live ID list, so changes made through it change this list.
		return idList;
	}

	/**
	 * 保持権限数
	 */
	public int size() {
		return idList.size();
	}

	/**
	 * 権限を保持しているか
	 */
	public boolean isEmpty() {
		return idList.isEmpty();
	}

	/**
	 * 権限を含むか
	 * @param o 権限
	 */
	public boolean contains(Object o) {

		if (null == o) return false;

		final Authority authority = (Authority) o;
		// Membership is decided by ID only, so any Authority with the same ID matches.
		return idList.contains(authority.getId());
	}

	/**
	 * オブジェクトリストを生成する
	 * @return 権限リスト
	 */
	private List<Authority> generateObjectList() {
		// IDs whose load throws RoleException are logged and skipped. The result can then be
		// shorter than size(), and its positions can differ from get(index).
		final List<Authority> l = new ArrayList<Authority>();
		for (Integer id : idList) {
			Authority authority;
			try {
				authority = authorityManager.loadAuthority(id);
				l.add(authority);
			} catch (RoleException e) {
				log.error(e.getMessage(), e);
			}
		}

		return l;
	}

	/**
	 * iterator
	 * @return イテレータ
	 */
	public Iterator<Authority> iterator() {
		// Iterates a freshly built list, so remove() on the iterator leaves idList unchanged.
		return generateObjectList().iterator();
	}

	/**
	 * 配列を返す
	 * @return 配列
	 */
	public Object[] toArray() {
		return generateObjectList().toArray();
	}

	/**
	 * 配列
	 * @param array 配列
	 * @return 権限配列
	 */
	public <T> T[] toArray(T[] array) {
		return generateObjectList().toArray(array);
	}

	///////////////////// 以下、追加/更新/削除系メソッド ///////////////////

	/**
	 * 権限を追加する
	 * (権限IDへ参照のみ持つ)
	 * @param authority 権限
	 */
	public boolean add(Authority authority) {
		if (authority != null) {
			// Stores the ID only. Duplicates are kept, and the result is always true.
			return add(authority.getId());
		} else {
			return false;
		}
	}
	/**
	 * 権限IDを追加する.
	 * @param id 権限ID
	 * @return true=追加された, false=追加されなかった
	 */
	public boolean add(int id) {
		return idList.add(id);
	}

	/**
	 * 権限を取り除く
	 * @param o 取り除く権限
	 * @return 【true=取り除かれた, false=取り除かれなかった】
	 */
	public boolean remove(Object o) {
		final Authority authority = (Authority) o;
		if (authority != null) {
			// Integer.valueOf selects remove(Object), which drops the first occurrence of the ID,
			// instead of remove(int index).
			return idList.remove(Integer.valueOf(authority.getId()));
		} else {
			return false;
		}
	}

	/**
	 * 指定権限リストを含むか
	 * @param c 権限リスト
	 * @return 【true=含む, false=含まない】
	 */
	public boolean containsAll(Collection<?> c) {
		// A null argument returns false.
		List<Integer> l = toIdList(c);
		if (l != null) {
			return idList.containsAll(l);
		} else {
			return false;
		}
	}

	/**
	 * 権限リストを追加する
	 * @param c 権限リスト
	 * @return 【true=追加された, false=追加されなかった】
	 */
	public boolean addAll(Collection<? extends Authority> c) {
		List<Integer> l = toIdList(c);
		if (l != null) {
			return idList.addAll(l);
		} else {
			return false;
		}
	}

	/**
	 * 指定リストを追加する
	 * @param index 追加先位置
	 * @param c リスト
	 * @return true=追加された, false=追加されなかった
	 */
	public boolean addAll(int index, Collection<? extends Authority> c) {
		List<Integer> l = toIdList(c);
		if (l != null) {
			return idList.addAll(index, l);
		} else {
			return false;
		}
	}

	/**
	 * 指定コレクションに含まれる権限IDを取り除く
	 * @param c 権限リスト
	 * @return true=取り除いた, false=取り除けなかった
	 */
	public boolean removeAll(Collection<?> c) {
		List<Integer> l = toIdList(c);
		if (l != null) {
			return idList.removeAll(l);
		} else {
			return false;
		}
	}

	/**
	 * 指定コレクションに含まれない権限IDを取り除く
	 * @param c 権限IDコレクション
	 * @return true=取り除いた、false=取り除かなかった
	 */
	public boolean retainAll(Collection<?> c) {
		List<Integer> l = toIdList(c);
		if (l != null) {
			return idList.retainAll(l);
		} else {
			return false;
		}
	}

	/**
	 * コレクションから権限IDリストを得る
	 * @param c コレクション
	 * @return 権限IDリスト (null の場合は null)
	 */
	private static List<Integer> toIdList(Collection<?> c) {
		if (c == null) return null;
		if (c instanceof AuthorityList) return ((AuthorityList) c).idList;
		final List<Integer> ids = new ArrayList<Integer>();
		for (Object o : c) {
			if (o instanceof Authority) ids.add(((Authority) o).getId());
		}
		return ids;
	}

	/**
	 * 権限IDリストをクリアーする
	 */
	public void clear() {
		idList.clear();
	}

	/**
	 * 指定位置の権限を返す
	 * @param index 位置
	 */
	public Authority get(int index) {
		// Returns null when the load fails.
		Integer id = idList.get(index);
		if (id != null) {
			try {
				return authorityManager.loadAuthority(id);
			} catch (RoleException e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * 指定位置の権限IDを設定する.
	 * @param index 位置
	 * @param element 権限
	 * @return 位置に存在した権限
	 */
	public Authority set(int index, Authority element) {
		// Returns the authority that was at index, loaded after the replacement. Returns null when
		// that load fails.
		Integer old = idList.set(index, element.getId());
		if (old != null) {
			try {
				return authorityManager.loadAuthority(old);
			} catch (RoleException e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * 指定位置に権限IDを追加する
	 * @param index 位置
	 * @param element 権限
	 */
	public void add(int index, Authority element) {
		if (element != null) {
			idList.add(index, element.getId());
		}
	}

	/**
	 * 指定位置の権限IDを取り除く.
	 * @param index 位置
	 * @return 取り除かれた権限
	 */
	public Authority remove(int index) {
		Integer id = idList.get(index);
		// The ID is removed even when loading it fails and null is returned.
		idList.remove(index);
		if (id != null) {
			try {
				return authorityManager.loadAuthority(id);
			} catch (RoleException e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * 指定権限が存在する位置
	 * @param o 権限
	 * @return 位置
	 */
	public int indexOf(Object o) {
		Authority authority = (Authority) o;
		if (authority != null) {
			return idList.indexOf(authority.getId());
		} else {
			return -1;
		}
	}

	/**
	 * 指定権限が存在する末尾位置
	 * @param o 権限
	 * @return 位置
	 */
	public int lastIndexOf(Object o) {
		Authority authority = (Authority)o;
		if (authority != null) {
			return idList.lastIndexOf(authority.getId());
		} else {
			return -1;
		}
	}

	/**
	 * 権限イテレータ
	 * @return イテレータ
	 */
	public ListIterator<Authority> listIterator() {
		return generateObjectList().listIterator();
	}

	/**
	 * 指定位置の権限イテレータ
	 * @param index 位置
	 * @return イテレータ
	 */
	public ListIterator<Authority> listIterator(int index) {
		return generateObjectList().listIterator(index);
	}

	/**
	 * 権限のサブリスト
	 * @param fromIndex 開始位置
	 * @param toIndex 終了位置
	 * @return 権限リスト
	 */
	public List<Authority> subList(int fromIndex, int toIndex) {
		AuthorityList l = new AuthorityList();
		// setIdList copies the IDs, so the result does not track this list. For example,
		// subList(1,3) of [5,7,9,11] holds its own [7,9].
		l.setIdList(idList.subList(fromIndex, toIndex));
		return l;
	}

	/**
	 * IDリストをセットする.
	 * 注意：IDリストのみクリア・追加する。
	 * @param ids IDリスト
	 */
	public void setIdList(List<Integer> ids) {
		// Clears before adding. A null argument leaves the list empty.
		idList.clear();
		if (ids != null) {
			idList.addAll(ids);
		}
	}
}
