/*
 * Keeps tree nodes by id and turns them into a flat, display-ordered list. Elements are stored
 * with addElement, and nothing is ordered until buildViewableList runs. That method walks
 * depth-first from rootId and stores each visited node's depth on the node itself. It descends
 * only into opened nodes, then works out which vertical connector columns pass each row. The
 * element for rootId must be added before building, and getViewableList returns null until the
 * first build.
 */
package jp.co.fenritia.insuite.system.view.tree;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>ツリー表示クラスです。
 * 
 * <p>内部にElementのリストを保つ事によりツリー状の表示を実現します。
 * Elementにはツリー上のId,親ノード、表示順等を持つことで表示時に
 * ツリーを復元します。
 *
 */
public class TreeView {
	private long rootId;
	private long selectedId;
	/**
	 * Keyed by element id, so adding an element with an existing id replaces the earlier one.
	 */
	private final TreeMap<Long, Element> elementStack = new TreeMap<Long, Element>();
	private LinkedList<Element> viewableList = null;
	
	/**
	 * One tree node. Depth and vertical-line columns are written only by TreeView while building,
	 * which is why their setters are protected.
	 */
	static public class Element {
		private long id;
		private long parentId;
		private int depth;
		private Set<Integer> vlineColumns;
		private int sortOrder;
		private boolean hasChild;
		private boolean opened;
		private String caption;
		private int iconType;
		private String param1;
		private String param2;
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public long getParentId() {
			return parentId;
		}
		public void setParentId(long parentId) {
			this.parentId = parentId;
		}
		public boolean isOpened() {
			return opened;
		}
		public void setOpened(boolean opened) {
			this.opened = opened;
		}
		public int getSortOrder() {
			return sortOrder;
		}
		public void setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
		}
		public String getCaption() {
			return caption;
		}
		public void setCaption(String caption) {
			this.caption = caption;
		}
		/**
		 * 0からルートの深さ
		 */
		public int getDepth() {
			return depth;
		}
		protected void setDepth(int depth) {
			this.depth = depth;
		}
		/**
		 * @return アイコンの種類
		 */
		public int getIconType() {
			return iconType;
		}
		/**
		 * @param iconType アイコンの種類
		 */
		public void setIconType(int iconType) {
			this.iconType = iconType;
		}
		public String getParam1() {
			return param1;
		}
		public void setParam1(String param1) {
			this.param1 = param1;
		}
		public String getParam2() {
			return param2;
		}
		public void setParam2(String param2) {
			this.param2 = param2;
		}
		public Set<Integer> getVlineColumns() {
			return vlineColumns;
		}
		protected void setVlineColumns(Set<Integer> vlineColumns) {
			this.vlineColumns = vlineColumns;
		}
		public boolean hasChild() {
			return hasChild;
		}
		public void setHasChild(boolean hasChild) {
			this.hasChild = hasChild;
		}
	}

	public long getRootId() {
		return rootId;
	}
	public void setRootId(long rootId) {
		this.rootId = rootId;
	}
	public long getSelectedId() {
		return selectedId;
	}
	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}
	
	public void addElement(Element item) {
		elementStack.put(item.getId(), item);
	}
	public Element getElement(long id) {
		return elementStack.get(id);
	}

	/**
	 * 指定された#parentIdに接続する項目をソートして#viewableList に追加します
	 */
	private void traverseStack(long parentId, int depth) {
		// Appends the node before its children, which gives pre-order (depth-first) display order.
		Element parent = this.getElement(parentId);
		parent.setDepth(depth);
		viewableList.addLast(parent);
		// A closed node's descendants are never visited, so they are left out of the list.
		if (parent.isOpened()) {
			depth++;
			// Every element is scanned and sorted by a composite key, and only the current node's
			// children are kept. The key orders by icon type, then sort order, then caption, then
			// id. For example, iconType 1, sortOrder 5, caption "A" and id 7 give the key
			// "0000000001" + "0000000005" + "A" + "000000000000000007".
			TreeMap<String, Element> sorted = new TreeMap<String, Element>();
			for (Long childId : elementStack.keySet()) {
				Element childElement = elementStack.get(childId);
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("%010d", childElement.getIconType()));
				sb.append(String.format("%010d", childElement.getSortOrder()));
				sb.append(String.format("%s", childElement.getCaption()));
				sb.append(String.format("%018d", childElement.getId()));
				sorted.put(sb.toString(), childElement);
			}
			for (String key : sorted.keySet()) {
				Element childElement = sorted.get(key);
				if (childElement.getParentId() == parentId) {
					// Each opened node rescans every element, so a build costs about (opened nodes
					// × all elements).
					traverseStack(childElement.getId(), depth);
				}
			}
		}
	}

	/**
	 * ビューの垂直方向を記入する
	 */
	private void calculateVline() {
		// Walks the list backwards, so lpos holds depths of rows that come later. A depth k lands
		// in a row's set when a later row has depth k and no row from this one up to it has depth
		// k−1. For the rows root(0), A(1), A1(2), B(1), this gives A1 {1}, A {1} and B {}.
		int idx = this.viewableList.size();
		// 儲存垂直線所在行的地方
		HashSet<Integer> lpos = new HashSet<Integer>();
		for ( ; idx > 0; idx--) {
			Element e = viewableList.get(idx - 1);
			// 最下層接続線をチェックし直す
			Integer depth = e.getDepth(), prev = depth + 1;
			if (lpos.contains(prev)) {
				lpos.remove(prev);
			}
			// Each row needs its own copy, because lpos keeps changing as the walk continues.
			e.setVlineColumns((Set<Integer>)lpos.clone());
			if (! lpos.contains(depth)) {
				// 垂直線情報を記録
				lpos.add(depth);
			}
		}
	}
	
	public void buildViewableList() {
		// Replaces the list object, so a list obtained earlier from getViewableList does not see
		// the rebuild.
		viewableList = new LinkedList<Element>();
		viewableList.clear();
		// ツリーを深さ優先順に表示させる
		this.traverseStack(this.getRootId(), 0);

		this.calculateVline();
	}
	
	public boolean contains(long id) {
		return this.elementStack.containsKey(id);
	}

	public List<Element> getViewableList() {
		return viewableList;
	}
	public TreeMap<Long, Element> getAllElements() {
		return elementStack;
	}
	
}
