/*
 * A List that holds only IDs and rebuilds element objects on demand through the subclass's getId
 * and createObject. Methods that change contents turn their arguments into IDs, drop the cached
 * objList, then edit idList. iterator, toArray and listIterator go through getObjectList, which
 * builds the cache from idList; size, contains and indexOf work on IDs alone. objList is
 * transient, so a deserialized instance carries only IDs and rebuilds objects on first read.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * オブジェクトの集合が必要なとき、オブジェクトをそのまま持つよりも、IDとして持った方が、
 * データがinvalidateされたときの処理が軽くて済むため、オブジェクトを読み出すListの
 * 実装を提供する。
 *
 * @param <T> 要素の型
 */
public abstract class ObjectList<T> implements List, Serializable {
	private static final long serialVersionUID = -9215426785625432007L;
	private static Log log = LogFactory.getLog(ObjectList.class);

	/** IDのリスト */
	protected List<Object> idList = new ArrayList<Object>();
	/** データ本体のリスト */
	protected transient List<T> objList = null;

	/**
	 * Returns the live list, not a copy; edits made through it do not clear objList.
	 */
	public List getIdList() {
		return idList;
	}

	/**
	 * IDをオブジェクトから算出する。
	 * @param o IDを持つオブジェクト
	 * @return IDが返る。
	 */
	protected abstract Object getId(Object o);

	/**
	 * IDをもとにオブジェクトを作成する。
	 * @param id オブジェクトのID
	 * @return オブジェクトが返る。
	 */
	protected abstract T createObject(Object id);

	/**
	 * オブジェクトの集合を実データを取得してArrayListに詰めて返す。
	 * @return ArrayListが返る。
	 */
	public List<T> getObjectList() {
		// Builds the cache once after each change to idList. An ID whose createObject returns null
		// or throws is skipped, so the cache can be shorter than idList: IDs [a, b, c] with b
		// failing give two objects against a size() of 3.
		synchronized(this) {
			if(objList == null) {
				objList = new ArrayList<T>();
				for(Object id : this.idList) {
					try {
						T o = createObject(id);
						if(o != null) {
							objList.add(o);
						}
					} catch(Exception e) {
						// Failures stay silent unless trace logging is enabled.
						if(log.isTraceEnabled()) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
			return objList;
		}
	}

	/**
	 * オブジェクトリストをクリアする。
	 */
	private synchronized void clearObjectList() {
		// clear() also empties any list a caller got earlier from getObjectList, since that call
		// hands out this same instance.
		if(objList != null) {
			objList.clear();
			objList = null;
		}
	}

	@Override
	public int size() {
		return this.idList.size();
	}

	@Override
	public boolean isEmpty() {
		return this.idList.isEmpty();
	}

	@Override
	public boolean contains(final Object o) {
		try {
			// Any exception from getId, for example on an object of another type, yields false.
			return this.idList.contains(getId(o));
		} catch(Exception e) {
			if(log.isTraceEnabled()) {
				log.error(e.getMessage(), e);
			}
		}
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		// Iteration walks the cached objects, so IDs that failed to load are not visited.
		return getObjectList().iterator();
	}

	@Override
	public Object[] toArray() {
		return getObjectList().toArray();
	}

	@Override
	public Object[] toArray(final Object[] array) {
		return getObjectList().toArray(array);
	}

	@Override
	public boolean add(final Object o) {
		clearObjectList();
		return this.idList.add(getId(o));
	}

	@Override
	public boolean remove(final Object o) {
		clearObjectList();
		return this.idList.remove(getId(o));
	}

	@Override
	public boolean containsAll(final Collection c) {
		// A Collection that is not an ObjectList throws ClassCastException here and in the other
		// bulk methods, which all compare ID lists.
		final ObjectList ol = (ObjectList) c;
		return this.idList.containsAll(ol.idList);
	}

	@Override
	public boolean addAll(final Collection c) {
		final ObjectList ol = (ObjectList) c;
		clearObjectList();
		return this.idList.addAll(ol.idList);
	}

	@Override
	public boolean addAll(final int index, final Collection c) {
		final ObjectList ol = (ObjectList) c;
		clearObjectList();
		return this.idList.addAll(index, ol.idList);
	}

	@Override
	public boolean removeAll(final Collection c) {
		final ObjectList ol = (ObjectList) c;
		clearObjectList();
		return this.idList.removeAll(ol.idList);
	}

	@Override
	public boolean retainAll(final Collection c) {
		final ObjectList ol = (ObjectList) c;
		clearObjectList();
		return this.idList.retainAll(ol.idList);
	}

	@Override
	public void clear() {
		clearObjectList();
		this.idList.clear();
	}

	@Override
	public Object get(final int index) {
		synchronized(this) {
			// The cache is used only when it holds one object per ID, since skipped IDs would
			// shift its positions; otherwise a fresh object is created and not cached.
			if(objList != null && objList.size() == this.idList.size()) {
				return objList.get(index);
			}
		}
		return createObject(this.idList.get(index));
	}

	@Override
	public Object set(final int index, final Object element) {
		clearObjectList();
		// The previous element is rebuilt from its old ID rather than taken from the cache; a null
		// old ID gives null.
		Object oldId = this.idList.set(index, getId(element));
		if(oldId != null) {
			return createObject(oldId);
		}
		return null;
	}

	@Override
	public void add(final int index, final Object o) {
		clearObjectList();
		this.idList.add(index, getId(o));
	}

	@Override
	public Object remove(final int index) {
		clearObjectList();
		// Returns the removed ID itself, not a rebuilt object.
		return this.idList.remove(index);
	}

	@Override
	public int indexOf(final Object o) {
		// Matches by ID, so any object whose getId equals a stored ID is found.
		Object id = getId(o);
		return this.idList.indexOf(id);
	}

	@Override
	public int lastIndexOf(final Object o) {
		Object id = getId(o);
		return this.idList.lastIndexOf(id);
	}

	@Override
	public ListIterator<T> listIterator() {
		return getObjectList().listIterator();
	}

	@Override
	public ListIterator<T> listIterator(final int index) {
		return getObjectList().listIterator(index);
	}

	@Override
	public abstract List<T> subList(final int fromIndex, final int toIndex);
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < idList.size(); i++) {
			Object o = idList.get(i);
			if(i > 0) buf.append(", ");
			buf.append(o);
		}
		return buf.toString();
	}

	/**
	 * ページングしたリストを返す。
	 *
	 * @param page ページ番号。0スタート。
	 * @param num 1ページの件数
	 * @return ページ分のリスト。範囲外の場合はnull。
	 */
	public ObjectList<T> pagedList(int page, int num) {
		// Example: size 25, num 10. Page 2 spans 20 to 25 after toIndex is clamped from 30; page 3
		// starts at 30 and returns null. The subList result is cast, so subclasses must return an
		// ObjectList.
		int fromIndex = page * num;
		if(fromIndex >= size()) {
			return null;
		}
		int toIndex = fromIndex + num;
		if(toIndex > size()) {
			toIndex = size();
		}
		ObjectList<T> sl = (ObjectList<T>) subList(fromIndex, toIndex);
		return sl;
	}

}
