package jp.co.fenritia.insuite.common.role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ロールリスト
 */
public class RoleList implements List<Role> {

	private static final Log log = LogFactory.getLog(RoleList.class);

	// ロールIDからの参照
	private List<Integer> idList = new ArrayList<Integer>();
	
	/**
	 * Each new RoleList looks up the role manager from the application when it is constructed.
	 */
	private final RoleManager roleManager  =  Application.getHibikiApplication().getRoleManager();

	/**
	 * 保持ロール数
	 */
	public int size() {
		return idList.size();
	}

	/**
	 * ロールを保持しているか
	 */
	public boolean isEmpty() {
		return idList.isEmpty();
	}

	/**
	 * ロールを含むか
	 * @param o ロール
	 */
	public boolean contains(Object o) {
		// o must be a non-null Role, or the cast or getRoleId() throws.
		Role role = (Role) o;
		return idList.contains(role.getRoleId());
	}

	/**
	 * オブジェクトリストを生成する
	 * @return ロールリスト
	 */
	private List<Role> generateObjectList() {

		// 処理速度計測用
		long beginTime = 0;
		// Time is only measured when trace logging is on.
		if (log.isTraceEnabled()) {
			beginTime = new Date().getTime();
		}

		// オブジェクト配列を生成
		List<Role> objList = new ArrayList<Role>();
		for (Integer roleId : idList) {
			Role role;
			try {
				// Roles are loaded with a null account. Failed loads are logged and skipped, so
				// the result can be shorter than size().
				role = roleManager.loadRole(roleId, null);
				objList.add(role);
			} catch (RoleException e) {
				log.error(e.getMessage(), e);
			}
		}

		if (log.isTraceEnabled())
			log.trace("#generateObjectList takes " + (new Date().getTime() - beginTime) + "[ms]");

		return objList;
	}

	/**
	 * iterator
	 * @return イテレータ
	 */
	public Iterator<Role> iterator() {
		return generateObjectList().iterator();
	}

	/**
	 * 配列を返す
	 * @return 配列
	 */
	private static final Role[] ROLE_ARRAY = new Role[]{};

	public Role[] toArray() {
		// The shared empty array only carries the element type. toArray(T[]) then allocates a
		// Role[] of the right size and never writes into it.
		return toArray(ROLE_ARRAY);
	}
 
	/**
	 * 配列
	 * @param array 配列
	 * @return ロール配列
	 */
	public <T> T[] toArray(T[] array) {
		return generateObjectList().toArray(array);
	}

	/**
	 * ロールを追加する
	 * (ロールIDへ参照のみ持つ。)
	 * @param role ロール
	 */
	public boolean add(Role role) {
		// Stores the ID only. Duplicates are kept.
		return add(role.getRoleId());
	}

	/**
	 * ロールIDを追加する
	 * @param roleId ロールID
	 */
	public boolean add(int roleId) {
		return idList.add(Integer.valueOf(roleId));
	}

	/**
	 * ロールを取り除く
	 * @param o ロール
	 * @return true=取り除かれた, false=取り除かれなかった
	 */
	public boolean remove(Object o) {

		if (o == null || !(o instanceof Role))
			return false;

		Role role = (Role) o;

		// まず該当する要素の位置を取得し、位置によって要素を削除する
		int index = idList.indexOf(role.getRoleId());

		if (index >= 0) {
			return idList.remove(index) != null;
		}

		return false;
	}

	/**
	 * 指定ロールリストを含むか
	 * @param c ロールリスト
	 * @return 【true=含む, false=含まない】
	 */
	public boolean containsAll(Collection<?> c) {
		// c must not be null.
		return idList.containsAll(toIdList(c));
	}

	/**
	 * ロールリストを追加する
	 * @param c ロールリスト
	 * @return 【true=追加された, false=追加されなかった】
	 */
	public boolean addAll(Collection<? extends Role> c) {
		return idList.addAll(toIdList(c));
	}

	/**
	 * 指定リストを追加する
	 * @param index 追加先位置
	 * @param c リスト
	 * @return true=追加された, false=追加されなかった
	 */
	public boolean addAll(int index, Collection<? extends Role> c) {
		return idList.addAll(index, toIdList(c));
	}

	/**
	 * 指定ロールリストに含まれるロールIDを取り除く
	 * @param c ロールリスト
	 * @return true=取り除いた, false=取り除けなかった
	 */
	public boolean removeAll(Collection<?> c) {
		return idList.removeAll(toIdList(c));
	}

	/**
	 * 指定ロールリストに含まれないロールIDを取り除く
	 * @param c ロールIDコレクション
	 * @return true=取り除いた、false=取り除かなかった
	 */
	public boolean retainAll(Collection<?> c) {
		return idList.retainAll(toIdList(c));
	}

	/**
	 * コレクションからロールIDリストを得る
	 * @param c コレクション
	 * @return ロールIDリスト
	 */
	private static List<Integer> toIdList(Collection<?> c) {
		if (c instanceof RoleList) return ((RoleList) c).idList;
		final List<Integer> ids = new ArrayList<Integer>();
		for (Object o : c) {
			if (o instanceof Role) ids.add(((Role) o).getRoleId());
		}
		return ids;
	}

	/**
	 * ロールIDリストをクリアーする
	 */
	public void clear() {
		idList.clear();
	}

	/**
	 * 指定位置の要素を返す
	 * @param index 位置
	 */
	public Role get(int index) {
		Integer roleId = idList.get(index);

		try {
			// Returns null when the load fails.
			return roleManager.loadRole(roleId, null);
		} catch (RoleException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * ロールを入れ替える
	 * @param index 位置
	 * @param element ロール
	 */
	public Role set(int index, Role element) {
		Integer oldId = idList.set(index, element.getRoleId());
		try {
			// Returns the role previously at index, or null when its load fails.
			return roleManager.loadRole(oldId, null);
		} catch (RoleException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 指定位置にロールを挿入する
	 * @param index 位置
	 * @param element ロール
	 */
	public void add(int index, Role element) {
		idList.add(index, element.getRoleId());
	}

	/**
	 * 指定位置のロールIDを取り除く.
	 * @param index 位置
	 * @return 取り除かれたロール
	 */
	public Role remove(int index) {
		Integer oldId = idList.remove(index);
		if (oldId != null) {
			try {
				return roleManager.loadRole(oldId, null);
			} catch (RoleException e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * 指定ロールが存在する位置
	 * @param o ロール
	 * @return 位置
	 */
	public int indexOf(Object o) {
		Role role = (Role) o;
		return idList.indexOf(role.getRoleId());
	}

	/**
	 * 指定ロールが存在する末尾位置
	 * @param o ロール
	 * @return 位置
	 */
	public int lastIndexOf(Object o) {
		Role role = (Role) o;
		return idList.lastIndexOf(role.getRoleId());
	}

	/**
	 * ロールイテレータ
	 * @return イテレータ
	 */
	public ListIterator<Role> listIterator() {
		return generateObjectList().listIterator();
	}

	/**
	 * 指定位置のロールイテレータ
	 * @param index 位置
	 * @return イテレータ
	 */
	public ListIterator<Role> listIterator(int index) {
		return generateObjectList().listIterator(index);
	}

	/**
	 * ロールのサブリスト(IDリストの部分ビューを共有する)
	 * @param fromIndex 開始位置
	 * @param toIndex 終了位置
	 * @return ロールリスト
	 */
	public RoleList subList(int fromIndex, int toIndex) {
		RoleList subList = new RoleList();
		// The sublist shares a view of this list's IDs. Writes through it, including setIdList(),
		// change this list's range. Structural changes made to this list afterwards invalidate the
		// sublist.
		subList.idList = idList.subList(fromIndex, toIndex);
		return subList;
	}

	/**
	 * ロールIDリストをセットする.
	 * 注意：数値のみクリア・追加する。
	 * @param ids ロールIDリスト
	 */
	public void setIdList(List<Integer> ids) {
		idList.clear();
		if(ids != null){
			idList.addAll(ids);
		}
	}
}
