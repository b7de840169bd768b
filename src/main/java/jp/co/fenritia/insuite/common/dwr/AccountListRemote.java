/*
 * Builds the account-selector tree that DWR returns to the browser, one level at a time.
 * getOrganizeTree parses a query string, then either emits the root node or expands one node given
 * by its path, turning each entry into a JSTreeData node. Paths have the form "names:ids", with
 * names joined by ";" and ids by "/". getTreeChildrenForAccount lists the filtered direct
 * subordinates of an account. It is used both to fill the expanded level and to decide whether
 * each emitted node shows an expander. The caller's account and session come from the
 * HibikiDirectWebRemoting base.
 */
package jp.co.fenritia.insuite.common.dwr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.action.InvisibleAccountFilter;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.util.StringUtil;

public class AccountListRemote extends HibikiDirectWebRemoting {

	private static final String DEFAULT_SELECTOR = "accountSelector";
	private static final String CONF_DEFAULT_VIEW_OLD = "system.account.selector-default";//パラメータ省略時の表示を示す定数
	private static final String CONF_DEFAULT_VIEW = "system.account.selector.default-view";//パラメータ省略時の表示を示す定数
	protected static final String CONF_MAX_SELECTABLE_ACCOUNT_JS = "system.account.selector.js-selectable";
	protected static final String CONF_SELECT_DISABLED_ACCOUNTS = "system.account.selector.select-disabled";//無効になっているアカウント
	protected static final String CONF_SELECT_RESTRICTED_ACCOUNTS = "system.account.selector.select-restricted";//制限のかかっているアカウント
	private static final String OPENED_ACCOUNTS = "openedAccounts";
	private static final String SELECTED_ACCOUNTS ="selectedAccounts";
	private final Integer maxSelectableAccountForJS = null;
	protected static final int DEFAULT_MAX_SELECTABLE_ACCOUNT_JS = 200;//複数選択の場合の初期最大選択可能数
	protected static final String REQ_CAN_SELECT_DISABLED = "canSelectDisabled";
	protected static final String  REQ_CAN_SELECT_RESTRICTED = "canSelectRestricted";
	private static final int ROOT_EXECUTIVE = 2000002;
	private static final Log log = LogFactory.getLog(AccountListRemote.class);

	/**
	 * アカウントリストを計算して返します。
	 *
	 */
	public JSTreeData getOrganizeTree(String search) throws Exception {
		JSTreeData jtd = new JSTreeData();
		int generationId = 0;

		try {

			//search取り出して、必要な情報（tree,selectedId等）にフォーマット
			HashMap<String,String> hm = new HashMap<String, String>();
			// Keys are upper-cased, so every lookup below upper-cases its key. A pair without "="
			// gets an empty value, and a repeated key keeps its last value.
			String[] data = search.split("&");

			for (String element: data) {
				int index = element.indexOf("=");
				String key;
				String value;
				if (index == -1) {
					key = element.trim().toUpperCase();
					value = "";
				} else {
					key = element.substring(0, index).trim().toUpperCase();
					value = element.substring(index+1).trim();
				}
				hm.put(key, value);
			}

			String strNodeTemp = null;
			String strValueTemp = null;
			String strNode = null;
			String strValue = null;
			String strNodeValue = null;

			// ツリーを展開していく親ノードのパスを取得
			String treePath = hm.get("tree".toUpperCase());

			// Without a tree parameter this is the first load, so only the root is emitted.
			if (treePath == null) {
				treePath ="";
				strNode = "";
				strValue = "";
			} else {
				// E.g. "Root;Sales:1/5" gives strNode "Root;Sales" and strValue "1/5". A path with
				// no colon returns an empty tree.
				int indx = treePath.lastIndexOf(':');
				if(indx < 0) return jtd;
				strNode = treePath.substring(0, indx);
				strValue = treePath.substring(indx+1);
			}

			// 選択されているパスを取得
			String selectedId = hm.get("selectedId".toUpperCase());
			// "@@@" marks no selection and is replaced by the root id once the root is known.
			if (StringUtil.isEmpty(selectedId)) selectedId = "@@@";

			// Only the exact value "true" enables these.
			boolean canSelectDisabled = "true".equals(hm.get(REQ_CAN_SELECT_DISABLED.toUpperCase()));
			boolean canSelectRestricted = "true".equals(hm.get(REQ_CAN_SELECT_RESTRICTED.toUpperCase()));

			List<String> label = new ArrayList<String>();
			List<String> value = new ArrayList<String>();
			List<String> valueList = new ArrayList<String>();
			List<Boolean> requirePlus = new ArrayList<Boolean>();
			List<String> partsType = new ArrayList<String>();
			List<String> partsName = new ArrayList<String>();

			boolean user = false;
			Account rootAccount = null;

			if (hm.get("generationId".toUpperCase()) != null) {
				// A non-numeric value throws, and the outer catch then returns an empty tree.
				generationId = Integer.parseInt(hm.get("generationId".toUpperCase()));
			}
			AccountManager accountManager = getAccountManager(generationId);
			int rootLayer = 0;

			int level = 0;

			String rootId =hm.get("rootAccount".toUpperCase());

			if (StringUtils.isEmpty(rootId)) {
				// Without a rootAccount parameter, the tree starts at the caller's own root
				// account.
				rootAccount = accountManager.getAccountInstance(account.getRootAccount());
			} else {
				rootAccount = accountManager.getAccountInstance(Integer.parseInt(rootId));
			}
			rootLayer = rootAccount.getId();

			int depth = 0;

			Locale locale = session.getLocale();

			// The root level is a single always-expanded node whose value is "rootName:rootId".
			if ("".equals(strValue.trim())) {

				 strNode = rootAccount.getName();
				 strValue = String.valueOf(rootLayer);
				 strNodeValue = strNode + ":" + strValue;
				 label.add(strNode);
				 value.add(strNodeValue);
				 valueList.add(strValue);

				 partsType.add("company");
				 partsName.add("");
				 requirePlus.add(true);
				 depth = 0;

			} else {

				//アカウント：スタイルの場合、2では階層数は2つ、3では3つ、・・・となる。
				 String[] strDepth = strValue.split("/");
				 // Depth is the number of ids in the path, e.g. "1/5/9" gives depth 3 and expands
				 // account 9.
				 depth = strDepth.length;

				//現在のアカウントを
				int curAccount = Integer.valueOf(strDepth[depth - 1]);
				Account now = accountManager.getAccountInstance(curAccount);
				// If the caller may not see this account's subordinates, no nodes are added.
				if (now.canSeeSubordinate(account)) {
					AccountList l = getTreeChildrenForAccount(accountManager, now, user, level, depth, canSelectDisabled, canSelectRestricted);

					// 不可視対象をフィルタリングする
					if (l != null && l.size() > 0) {
						InvisibleAccountFilterUtil.filterAccounts(l,
											InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE,
											this.account);
					}
					for (Object _element: l){
						Account element = (Account) _element;
						String userName = element.getName(locale);
						String loginId = element.getLoginId();

						if(userName == null || "".equals(userName)){
							userName = loginId;
						}

						int id = element.getId();
						// Each child extends the parent's path, e.g. child 9 "Team" under
						// "Root;Sales:1/5" gives "Root;Sales;Team:1/5/9".
						strNodeTemp = strNode + ";" + userName;
						strValueTemp = strValue +  "/" + String.valueOf(id);
						strNodeValue = strNodeTemp + ":" + strValueTemp;
						label.add(userName);
						value.add(strNodeValue);
						valueList.add(String.valueOf(id));

						Account ac = accountManager.getAccountInstance(id);

						// Both lists get the same value from the child's type and status.
						partsType.add(getPartsType(ac.getType(),ac.getStatus()));
						partsName.add(getPartsType(ac.getType(),ac.getStatus()));

					}

				}
			}

			if ("@@@".equals(selectedId)) {
				selectedId = String.valueOf(rootLayer);
			}

			// A non-null placeholder marks a node as expandable without sending its real children,
			// which are fetched when it is opened.
			String[][] dummy = {{null}, {null}};

			for (int idx = 0; idx<label.size(); idx = idx + 1){

				String sLabel = label.get(idx);
				String sValue = value.get(idx);
				String strVal = valueList.get(idx);
				String strPartsType = partsType.get(idx);
				String strPartsName = partsName.get(idx);

				boolean expanded = false;
				Object children[][] = null;

				if (depth == 0) {
					expanded = true;
				}

				//検索対象のアカウントの配下にアカウントが存在するか判定
				AccountList childList = getTreeChildrenForAccount(accountManager, accountManager.getAccountInstance(Integer.valueOf(strVal)), user, level, depth, canSelectDisabled, canSelectRestricted);

				if (childList != null && childList.size() > 0) {
					// 不可視対象をフィルタリングする
					InvisibleAccountFilterUtil.filterAccounts(childList,
										InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_TREE,
										this.account);
					if (childList.size() > 0) {
						children = dummy;
					}
				}

				// Expands nodes on the selected path, e.g. selectedId "1/5/9" expands 1 and 5 but
				// not 9.
				if(isUpperAccount(selectedId,strVal,depth)){
					expanded = true;
				}

				//rootAccountがExecutiveの場合は初期ツリーの表示を全開
				if( rootLayer == ROOT_EXECUTIVE ){
					expanded = true;
				}

				jtd.addTopLevelNode(jtd.makeNodeData(sLabel, expanded, children, JSTreeData.PROP_NODE_VALUE, sValue, JSTreeData.PROP_NODE_PARTS_TYPE, strPartsType, JSTreeData.PROP_NODE_PARTS_NAME, strPartsName));

			}

			jtd.setDefaultNodeType("Widget.CAB_AccountNode");

		} catch (Exception e) {
			// Errors are logged rather than thrown, so the caller gets whatever nodes were built
			// so far.
			log.error("failed to calculate organaize tree", e);
		}

		return jtd;
	}

	/**
	 * Tests whether value is a whole id in selectedId up to and including its last "/". For example,
	 * "10/20/30" gives "10/20/", so "20" is true. An id with no "/" gives an empty prefix and is
	 * always false.
	 */
	private boolean isUpperAccount(String selectedId, String value,int depth) throws Exception {
		String parentPath = selectedId.substring(0,selectedId.lastIndexOf('/')+1);
        // The leading "/" lets the first id match as a whole, so "1" matches "/1/5/" while "15"
        // does not.
        int indx = ("/" + parentPath).indexOf("/" + value + "/");

		return (indx >= 0) ? true: false;

	}

	/**
	 * Maps account types 1 to 4 to widget part names, using the "userx" and "_rpl" variants when
	 * status is 9 or 8. E.g. type 3 with status 8 gives "project_rpl", and any other type gives
	 * "organization".
	 */
	private String getPartsType(int type,int status) {

		String ret = "organization";

		if (status == 9 || status == 8) {
			switch (type) {
				case 1 :
					ret = "userx";
					break;
				case 2:
					ret = "organization_rpl";
					break;
				case 3:
					ret = "project_rpl";
					break;
				case 4:
					ret = "executive_rpl";
					break;
				default:
			}
		} else {
			switch (type) {
				case 1 :
					ret = "user";
					break;
				case 2:
					ret = "organization";
					break;
				case 3:
					ret = "project";
					break;
				case 4:
					ret = "executive";
					break;
				default:
			}
		}

		return ret;
	}

	/**
	 * 組織アカウント直下の選択可能なアカウントを返します。
	 */
	private AccountList getTreeChildrenForAccount(AccountManager accountManager, Account now, boolean user, int level, int depth, boolean canSelectDisabled, boolean canSelectRestricted) throws Exception {
		AccountList ret = accountManager.createAccountList();
		// Only type-2 accounts yield children, and any other account gives an empty list rather
		// than null.
		if (now.getType() == 2) {
			AccountList l = now.getSubordinateAccountList(1);
			for (Object _element: l) {
				Account element = (Account) _element;

				// The first matching rule skips the account. getOrganizeTree always passes
				// user=false and level=0, so type-1 accounts are always skipped and the depth rule
				// never applies.
				if (canSelectDisabled == false && (element.getStatus() == 9 || element.getStatus() == 8)) {
					//凍結,停止のアカウントは選択させない
				} else if (canSelectRestricted == false && element.getStatus() == 1) {
					//制限アカウントは選択させない
				} else if (user == false && element.getType() == 1) {
					//ユーザアカウントは選択させない
				} else if (level > 0 && depth > level) {
					//制限の階層を超えた階層は選択させない
				} else {
					ret.add(element);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the application-wide manager whatever generationId is, and subclasses may override
	 * it.
	 */
	protected AccountManager getAccountManager(int generationId) {
		return Application.getHibikiApplication().getAccountManager();
	}

	/**
	 * The node list and default widget type sent back to the browser. It is an inner class, so
	 * each instance belongs to an AccountListRemote.
	 */
	public class JSTreeData {
		/** ラベル属性 */
		public static final String PROP_LABEL = "label";

		/** ノード値属性 */
		public static final String PROP_NODE_VALUE = "nodeValue";

		/** パーツタイプ属性 */
		public static final String PROP_NODE_PARTS_TYPE = "nodePartsType";

		/** パーツ名属性 */
		public static final String PROP_NODE_PARTS_NAME = "nodePartsName";

		/** デフォルトノードタイプ */
		private String defaultNodeType;

		/** ノードデータ */
		private List<Object[]> nodeData = new ArrayList<Object[]>();

		/**
		 * デフォルトノードタイプを返します。
		 *
		 * @return デフォルトノードタイプ
		 */
		public String getDefaultNodeType() {
			return defaultNodeType;
		}

		/**
		 * デフォルトノードタイプを設定します。
		 *
		 * @param defaultNodeType
		 *            デフォルトノードタイプ
		 */
		public void setDefaultNodeType(String defaultNodeType) {
			this.defaultNodeType = defaultNodeType;
		}

		/**
		 * ノードデータを返します。
		 *
		 * @return ノードデータ
		 */
		public List<Object[]> getNodeData() {
			return nodeData;
		}

		/**
		 * ノードデータを設定します。
		 *
		 * @param nodeData
		 *            ノードデータ
		 */
		public void setNodeData(List<Object[]> nodeData) {
			this.nodeData = nodeData;
		}

		/**
		 * ノードを追加します。
		 *
		 * @param nodeData
		 *            ノードデータ
		 */
		public void addTopLevelNode(Object[] nodeData) {
			this.nodeData.add(nodeData);
		}

		/**
		 * ノードデータを作ります。
		 *
		 * @param label
		 *            ラベル値
		 * @param expanded
		 *            展開するかどうか
		 * @param children
		 *            子要素
		 * @param props
		 *            プロパティ（キーと値のペアで指定すること）
		 * @return ノードデータ
		 */
		public Object[] makeNodeData(String label, boolean expanded, Object[][] children, String... props) {
			// With no props, the first element is the bare label. Otherwise it is a map that also
			// holds "label", e.g. ("nodeValue", "Root:1") gives {label, nodeValue=Root:1}. props
			// must come in key-value pairs, or the loop reads past the end.
			Object _props = label;
			if (props.length > 0) {
				Map<String, String> __props = new HashMap<String, String>();
				__props.put(JSTreeData.PROP_LABEL, label);
				for (int i = 0; i < props.length; i += 2) {
					__props.put(props[i], props[i + 1]);
				}
				_props = __props;
			}
			// A two-element array is a leaf and a three-element array has children.
			if (children == null) {
				return new Object[] { _props, expanded };
			} else {
				return new Object[] { _props, expanded, children };
			}
		}
	}
}
