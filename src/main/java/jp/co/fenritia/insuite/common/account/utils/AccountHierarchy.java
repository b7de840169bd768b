/*
 * Builds the display list for an organization tree: a pre-order list of Element nodes from a root
 * account, each with its depth and an array of column codes for drawing connecting lines. Root,
 * visible types, depth limit and disabled handling are set first. getTreeElements then builds the
 * list once and caches it, so later setting changes take effect only after buildTree runs again or
 * setTreeElements(null) clears the cache. equals and hashCode compare those settings, not the
 * built list.
 */
package jp.co.fenritia.insuite.common.account.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウント階層構造のリスト
 */
public class AccountHierarchy{
	private static Log log = LogFactory.getLog(AccountHierarchy.class);

	/**
	 * Resolved when the instance is created, before either constructor body runs; only the id
	 * constructor uses it.
	 */
	private final AccountManager accountManager = Application.getHibikiApplication().getAccountManager();

	private Account rootAccount = null;
	private int maxDepth = 0;
	/**
	 * Bit mask of USER, GROUP, PROJECT and GRADE; by default only the group bit is set.
	 */
	private int displayTypes = GROUP;
	
	public static final int USER = (1<<0);
	public static final int GROUP = (1<<1);
	public static final int PROJECT = (1<<2);
	public static final int GRADE = (1<<3);

	/**
	 * Per-column codes stored in Element.lines; a blank column keeps 0 and buildTree writes the
	 * other three.
	 */
	public static final int COL_IDEOGRAPHIC_SPACE = 0;
	public static final int COL_VERTICAL = 1;
	public static final int COL_UP_AND_RIGHT = 2;
	public static final int COL_VERTICAL_AND_RIGHT = 3;

	private List<Element> treeElements = null;

	public static class Element{
		private Account account = null;
		private int depth = 0;
		/**
		 * Holds one code per column from 0 to the deepest depth in the tree; it is the same row
		 * array buildTree filled.
		 */
		private int[] lines = null;
		
		public Account getAccount() {
			return account;
		}

		public void setAccount(Account account) {
			this.account = account;
		}

		public int getDepth() {
			return depth;
		}

		public void setDepth(int depth) {
			this.depth = depth;
		}

		public int[] getLines() {
			return lines;
		}

		public void setLines(int[] lines) {
			this.lines = lines;
		}
		
		public String toString() {
			return depth + "," + account.getId();
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param rootAccount ルートアカウント
	 * @throws Exception
	 */
	public AccountHierarchy(Account rootAccount) throws Exception{
		this.setRootAccount(rootAccount);
	}

	/**
	 * コンストラクタ
	 *
	 * @param rootAccountId ルートアカウントID
	 * @throws Exception
	 */
	public AccountHierarchy(int rootAccountId) throws Exception{
		Account rootAccount = this.accountManager.getAccountInstance(rootAccountId);
		this.setRootAccount(rootAccount);
	}
	
	/**
	 * ルートアカウントの取得
	 *
	 * @return ルートアカウントのインスタンス
	 */
	public Account getRootAccount() {
		return rootAccount;
	}

	/**
	 * ルートアカウントの設定
	 *
	 * @param rootAccount ルートアカウント
	 */
	public void setRootAccount(Account rootAccount) {
		this.rootAccount = rootAccount;
	}

	/**
	 * 表示するアカウントの種別を取得
	 *
	 * @return 表示する種別の組み合わせ。USER、GROUP、PROJECT、GRADEの定数をORで組み合わせたもの
	 */
	public int getDisplayTypes() {
		return displayTypes;
	}

	/**
	 * 表示するアカウントの種別を設定
	 *
	 * @param displayTypes 表示する種別の組み合わせ。USER、GROUP、PROJECT、GRADEの定数をORで組み合わせたもの
	 */
	public void setDisplayTypes(int displayTypes) {
		this.displayTypes = displayTypes;
	}

	/**
	 * When false, subordinates with status 8 are skipped together with their whole subtree.
	 */
	private boolean showDisabled = true;

	/**
	 * 無効アカウントを表示するかどうかを返す
	 *
	 * @return 無効アカウントを表示する場合、true
	 */
	public boolean getShowDisabledAccounts() {
		return showDisabled;
	}

	/**
	 * 無効アカウントを表示するかどうかを設定する
	 *
	 * @param showDisabled 無効アカウントを表示する場合、true
	 */
	public void setShowDisabledAccounts(boolean showDisabled) {
		this.showDisabled = showDisabled;
	}
	
	/**
	 * 取得する階層数を取得
	 *
	 * @return 取得する階層数。全て取得する場合は0
	 */
	public int getMaxDepth() {
		return maxDepth;
	}

	/**
	 * 取得する階層数を設定
	 * @param maxDepth 取得する階層数。全て取得する場合は0
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	/**
	 * 組織ツリーを表示するためのリストを取得
	 *
	 * @return 組織ツリーを表示するためのノードのリスト
	 */
	public synchronized List<Element> getTreeElements(){
		// The tree is built only once. If extraction throws, treeElements is reset to null and null
		// is returned, so a later call retries. If rootAccount is null, this returns null.
		if(treeElements == null){
			try {
				this.buildTree();
			} catch (Exception e) {
				log.error(null, e);
				this.treeElements = null;
			}
		}
		return this.treeElements;
	}

	/**
	 * 組織ツリーを表示するためのリストを設定する
	 * @param treeElements
	 */
	public void setTreeElements(List<Element> treeElements){
		this.treeElements = treeElements;
	}
	
	/**
	 * Replaces the cached list with a fresh extraction, then fills each element's line codes. Rows
	 * are walked bottom-up so each row can look at the row below it. The element's own column gets
	 * VERTICAL_AND_RIGHT if the row below is nonzero there, otherwise UP_AND_RIGHT, and each
	 * shallower column gets VERTICAL where the row below is nonzero. Example for R(0), A(1),
	 * A1(2), B(1): B gets [0,2,0], A1 [0,1,2], A [0,3,0] and R [2,0,0].
	 */
	public synchronized void buildTree() throws Exception {
		if(rootAccount == null) {
			log.error("rootAccount is null. Please specify root account.");
			return;
		}

		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try{
			this.treeElements = new ArrayList<Element>();
			this.treeElements.addAll(extractAccount(rootAccount, 0));

			int maxDepth = 0;
			for (int i = 0; i < treeElements.size(); i++) {
				Element elm = treeElements.get(i);
				if (elm.getDepth() > maxDepth) {
					maxDepth = elm.getDepth();
				}
			}

			// Each row has maxDepth+1 columns so index depth is valid for the deepest element;
			// this local maxDepth is the deepest depth found, not the field.
			int[][] depthStack = new int[treeElements.size()][maxDepth + 1];
			for (int j = 0; j < treeElements.size(); j++) {
				for (int i = 0; i < maxDepth; i++) {
					depthStack[j][i] = COL_IDEOGRAPHIC_SPACE;
				}
			}

			int[] prevStack = null;

			for (int j = treeElements.size() - 1; j >= 0; j--) {
				Element elm = treeElements.get(j);
				int depth = elm.getDepth();

				if (prevStack != null) {
					if (prevStack[depth] > 0) {
						depthStack[j][depth] = COL_VERTICAL_AND_RIGHT;
					}
					else {
						depthStack[j][depth] = COL_UP_AND_RIGHT;
					}
					for (int i = depth - 1; i >= 0; i--) {
						if (prevStack[i] > 0) {
							depthStack[j][i] = COL_VERTICAL;
						}
					}

				}
				else {
					// The last row has nothing below it, so its own column always closes the line.
					depthStack[j][depth] = COL_UP_AND_RIGHT;
				}

				prevStack = depthStack[j];
				elm.setLines(prevStack);
			}
		}finally{
			if (log.isTraceEnabled()) {
				log.trace("#rebuildTree() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	/**
	 * Returns a followed by its visible subtree in pre-order, with each child list sorted before
	 * visiting. Children are added at depth+1 only while maxDepth is 0 or depth+1 is below it.
	 * With maxDepth 2, the root (0) and its children (1) are listed and the children's calls stop.
	 * Type 1 subordinates follow the USER bit under any parent. Types 2, 3 and 4 follow the GROUP,
	 * PROJECT and GRADE bits, and only under a parent of type 2 or 4.
	 */
	private List<Element> extractAccount(Account a, int depth) throws Exception {
		long beginTime = 0;

		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
			log.trace("#extractAccount(accountId=" + String.valueOf(a.getId()) + ") starts.");
		}

		try {
			ArrayList<Element> buf = new ArrayList<Element>();

			// Add current element.
			buf.add(createNewElement(a, depth));

			depth ++;

			if (maxDepth == 0 || depth < maxDepth) {
				int myType = a.getType();
				// Only direct subordinates are fetched; deeper levels come from the recursion,
				// which applies the type and status checks again at each level.
				AccountList subList = a.getSubordinateAccountList(1);
				List<Account> subAccountList = subList.getObjectList();
				Collections.sort(subAccountList);

				for (Account sub: subAccountList) {
					int subType= sub.getType();

					if(sub.getStatus() == 8 && !showDisabled){
						continue;
					}

					if (subType == 1 && (displayTypes & USER) != 0) {
						buf.addAll(extractAccount(sub, depth));
					}

					if (myType == 2 || myType == 4) {
						if (subType == 2 && (displayTypes & GROUP) != 0) {
							buf.addAll(extractAccount(sub, depth));
						}

						if (subType == 3 && (displayTypes & PROJECT) != 0) {
							buf.addAll(extractAccount(sub, depth));
						}

						if (subType == 4 && (displayTypes & GRADE) != 0) {
							buf.addAll(extractAccount(sub, depth));
						}
					}

				}
			}

			return buf;
		}finally{
			if (log.isTraceEnabled()) {
				log.trace("#extractAccount(accountId=" + String.valueOf(a.getId()) + ") took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	private Element createNewElement(Account a, int depth){
		Element elm = new Element();
		elm.setAccount(a);
		elm.setDepth(depth);
		return elm;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AccountHierarchy)) {
			return false;
		}
		AccountHierarchy cmp = (AccountHierarchy) obj;
		// Two hierarchies are equal when root id, display types, depth limit and disabled setting
		// all match; the built tree is ignored.
		if (cmp.rootAccount.getId() != this.rootAccount.getId()) {
			return false;
		}
		if (cmp.displayTypes != this.displayTypes) {
			return false;
		}
		if (cmp.maxDepth != this.maxDepth) {
			return false;
		}

		if(cmp.showDisabled != this.showDisabled){
			return false;
		}

		return true;
	}

	public int hashCode() {
		// Built from the same four fields as equals, so equal objects hash alike.
		StringBuilder buf = new StringBuilder();
		buf.append(rootAccount.getId());
		buf.append("_");
		buf.append(displayTypes);
		buf.append("_");
		buf.append(maxDepth);

		buf.append("_");
		buf.append(showDisabled);

		return buf.toString().hashCode();
	}
}
