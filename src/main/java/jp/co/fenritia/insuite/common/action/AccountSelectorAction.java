/*
 * Serves every frame of the account selector dialog as one Struts action: execute checks the
 * session, stores the config flags for disabled and restricted accounts on the request, seeds the
 * working selected list when the frame view opens, then dispatches on the view value to a handler
 * that puts the form and its data on the request and forwards to a mapping of the same name. State
 * lives in the session under keys suffixed with the selector id: opened tree nodes, the working
 * selected list, and the last search hits. The result frame reads the search hits that the search
 * view stored, and its commit step copies the working list to a key equal to the selector id,
 * which the next frame request reads.
 */
package jp.co.fenritia.insuite.common.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.AccountSelectorForm;
import jp.co.fenritia.insuite.common.selector.OpenedAccounts;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.view.tree.TreeView;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * アカウント選択画面のアクションクラス
 *
 * 実装上の注意点：
 * 親ウィンドウにおいて管理すべき処理は2つ
 * 1.候補より選択済みリストへの追加
 * 2.選択済みリストの順序制御
 *
 * これらは、resultAction()に実装する。
 * 以降は、候補ツリーの作成と、選択済みリストの作成を行う。
 *
 */
public class AccountSelectorAction extends AbstractAccountSelectorAction {

    /**
     * Static so that the static configuration readers below can log through it as well.
     */
    private static Log log = LogFactory.getLog(AccountSelectorAction.class);

    /** デフォルトのアカウント選択ウィンドウID */
    protected static final String DEFAULT_SELECTOR = "accountSelector";

    /** 設定ファイルkey（旧） */
    private static final String CONF_DEFAULT_VIEW_OLD = "system.account.selector-default";

    /** 設定ファイルkey */
    private static final String CONF_DEFAULT_VIEW = "system.account.selector.default-view";

    /** 設定ファイルkey: JSアカウント選択に許可する最大人数 */
    protected static final String CONF_MAX_SELECTABLE_ACCOUNT_JS = "system.account.selector.js-selectable";

    /** 設定ファイルkey：アカウント選択での無効アカウント選択可能フラグ */
    protected static final String CONF_SELECT_DISABLED_ACCOUNTS = "system.account.selector.select-disabled";

    /** 設定ファイルkey：アカウント選択での制限アカウント選択可能 */
    protected static final String CONF_SELECT_RESTRICTED_ACCOUNTS = "system.account.selector.select-restricted";

    /** 開いているアカウントID */
    private static final String OPENED_ACCOUNTS = "openedAccounts";

    /** 選択済みアカウント */
    private static final String SELECTED_ACCOUNTS = "selectedAccounts";

    /** JSアカウント選択で選択可能な最大人数 */
    private Integer maxSelectableAccountForJS = null;

    /** JSアカウント選択のデフォルトの最大人数 */
    protected static final int DEFAULT_MAX_SELECTABLE_ACCOUNT_JS = 200;

    /** Request attribute：権限無効化アカウント選択可能フラグ */
    protected static final String REQ_CAN_SELECT_DISABLED = "canSelectDisabled";

    /** Request attribute：制限アカウント選択可能フラグ */
    protected static final String REQ_CAN_SELECT_RESTRICTED = "canSelectRestricted";

    /**
     * 組織ツリーで表示するためのエレメントを生成して返します。
     *
     * @param view ツリービュー
     * @param a アカウント
     * @param index ソート順序識別子 正数でソート順序、-1はソート順序を変えず既存データの上書きを行う
     * @return ツリーエレメント
     */
    protected TreeView.Element buildTreeElement(TreeView view,
                                                Account a, int index) throws Exception {
        // The new element is created before the lookup, but it is only discarded when index is -1
        // and the id is already in the view; in every other case a fresh element is returned even
        // if one exists, and the caller decides whether to add it.
        TreeView.Element element = new TreeView.Element();

        TreeView.Element exist = view.getElement(a.getId());

        if (exist != null && index == -1) {
            return exist;
        }

        element.setId(a.getId());
        element.setCaption(a.getName());
        element.setParentId(a.getPrimaryAssignedAccount());
        element.setSortOrder(index);
        // Icon type is the account type plus 4 for status 8, so a disabled user of type 1 gets
        // icon 5 and an active formal group of type 2 keeps icon 2.
        element.setIconType(a.getType() + (a.getStatus() == 8 ? 4 : 0)); //無効なアカウントは+4

        return element;
    }

    /**
     * ツリー表示：アカウント選択画面の組織目録ツリーフレーム用アクション
     */
    private ActionForward treeAction(ActionMapping mapping,
    		AccountSelectorForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)

        throws Exception {

        // The session and account come from SessionValidator's request-bound values, which execute
        // established through verifySession before dispatching here.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        String context = request.getParameter("context");
        // The toggle request is handled entirely by toggleDisabledAction, which rebuilds the open
        // state from the request parameter instead of the session.
        if (StringUtils.equals("toggleDisabled", context)) {
        	return toggleDisabledAction(mapping, actionForm, request, response);
        }

        // The key carries the selector id, so two selectors in one session, for example
        // "openedAccounts_accountSelector" and another id, keep separate open states.
        String openedAccounts = OPENED_ACCOUNTS + "_" + actionForm.getSelector();

        AccountManager accountManager = getAccountManager(actionForm);

        // 開いているリストと追加済みの情報をクリアする
        // ユーザがページを新規に開いた場合はクリアする
        // FIXME AccountManagerがキャッシュをもっている場合は古い情報が使い回される
        // Ajaxで組織情報を更新している場合おかしくなるかもしれない
        // 開くや閉じるのときに最新の情報を使う対応
        if (actionForm.getRefresh() == 0) {
            // A refresh value of 0 marks a freshly opened page; dropping the stored state forces
            // the block below to rebuild the open path from the viewer's position.
            session.removeAttribute(openedAccounts);
        }

        // ルートアカウントのみリロードする (他のは開くや閉じるのときに再ロード)
        Account rootAccount =
            accountManager.getAccountInstance(account.getRootAccount());

        // openIds stays empty when open state is already stored, so the view only receives an
        // explicit path on a fresh build.
        OpenedAccounts opened = (OpenedAccounts)session.getAttribute(openedAccounts);
        List<Integer> openIds = new ArrayList<Integer>();
        if (opened == null) {
            opened = new OpenedAccounts();
            opened.addOpenedId(rootAccount.getId());

            // Walks up from the viewer's primary assigned account to the root. Example: viewer in
            // group 30, whose parent is 20, whose parent is root 10: openIds becomes [30, 20, 10]
            // and opened holds 10, 30 and 20.
            int primary = account.getPrimaryAssignedAccount();
            Account primaryAssignedAccount = accountManager.getAccountInstance(primary);
            if (primaryAssignedAccount != null) {
                Account c = primaryAssignedAccount;
                openIds.add(c.getId());
                while (true) {
                    opened.addOpenedId(c.getId());
                    int pid = c.getPrimaryAssignedAccount();
                    if (pid != 0) {
                        // A parent id of 0 ends the walk without being recorded; the root id is
                        // recorded in openIds just before the loop stops on it.
                        openIds.add(pid);
                    }
                    if (pid == 0 || pid == rootAccount.getId()) {
                        break;
                    }

                    // Each step loads the parent through the account manager, so the chain is read
                    // from it on every fresh build.
                    c = accountManager.getAccountInstance(pid);
                }
            }
        }

        // Group 0 means nothing is chosen yet, so the viewer's own primary group becomes the
        // selected group.
        if (actionForm.getGroup() == 0) {
            actionForm.setGroup(account.getPrimaryAssignedAccount());
        }

        // Stored back so later requests with a nonzero refresh reuse this open state.
        session.setAttribute(openedAccounts, opened);
        request.setAttribute("accountSelectorForm", actionForm);
        request.setAttribute("selectedGroup", accountManager.getAccountInstance(actionForm.getGroup()));
        request.setAttribute("rootAccount", rootAccount.getId());
        request.setAttribute("openIds", openIds);

        return mapping.findForward("tree");
    }

    /**
     * ツリー表示 -- 無効アカウント表示切り替え.
     */
    private ActionForward toggleDisabledAction(ActionMapping mapping,
    		AccountSelectorForm form,
            HttpServletRequest request,
            HttpServletResponse response)

        throws Exception {

        // Same request-bound session and account as treeAction, which forwards here before
        // touching any open state.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        String openedAccounts = OPENED_ACCOUNTS + "_" + form.getSelector();
        AccountManager accountManager = getAccountManager(form);

        // セッション上のOpenedAccountsはクリアしておく、ツリーのトグル状態は状態をもたせない
        session.removeAttribute(openedAccounts);

        // Only the company root is loaded here; the tree view itself loads the other nodes.
        Account rootAccount =
            accountManager.getAccountInstance(account.getRootAccount());

        // ツリーのトグル状態は状態をもたせず、現在開いているツリーのIDはリクエストパラメータで受け渡し
        OpenedAccounts opened = new OpenedAccounts();
        // The set starts with the root id so the root is always open whatever the parameter holds.
        opened.addOpenedId(rootAccount.getId());//ルートは開いておく
        // A hash set collapses ids that repeat in the parameter or match the root.
        Set<Integer> openIds = Sets.newHashSet(opened.iterator());
        // The openIds parameter is a comma-separated id list sent by the client, e.g. "12,abc,34"
        // yields the root plus 12 and 34.
        String openIdString = request.getParameter("openIds");
        if(StringUtils.isNotBlank(openIdString)) {
	        String[] arr = openIdString.split(",");
	        for(String s : arr) {
	        	// Tokens with any non-digit are skipped; digit-only tokens too large for an int
	        	// throw NumberFormatException, which is swallowed so the rest still load.
	        	if(StringUtils.isNumeric(s)) {
		        	try {
		        		openIds.add(Integer.valueOf(s));
		        	} catch(NumberFormatException e) {
		        		// nop
		        	}
	        	}
	        }
        }

        // Nothing is written back to the session here, so the open state exists only in this
        // request and the next parameter.
        request.setAttribute("accountSelectorForm", form);
        request.setAttribute("selectedGroup", accountManager.getAccountInstance(form.getGroup()));
        request.setAttribute("rootAccount", rootAccount.getId());
        request.setAttribute("openIds", openIds);

        return mapping.findForward("tree");
    }

    /**
     * 権限ツリー表示用アクション
     */
    private ActionForward roleAction(ActionMapping mapping,
    		AccountSelectorForm form,
            HttpServletRequest request,
            HttpServletResponse response)

        throws Exception {

        // Unlike the other tree handlers, the session and account are read from the
        // "hibikiSession" and "hibikiAccount" request attributes.
        Session session = (Session)request.getAttribute("hibikiSession");
        Account account = (Account)request.getAttribute("hibikiAccount");

        String openedAccounts = OPENED_ACCOUNTS + "_" + form.getSelector();
        AccountManager accountManager = getAccountManager(form);

        // Refresh 0 drops the stored open state, so the block below recreates it with only the
        // role root opened.
        if (form.getRefresh() == 0) {
            session.removeAttribute(openedAccounts);
        }

        // TODO Role configurationに応じたAccountListを作成
        AccountList result = getAccountManager(form).createAccountList();

        // すべての権限グループを取得する
        result.addAll(accountManager.findByType(4));

        // ルートアカウントは企業の子アカウントのRole直下と限らないので
        // ルート組織のRole直下を取得する
        // RootAccountも同じセッションに1企業のみの制限
        int[] rootAccounts = accountManager.getRootAccounts();
        // Stays 0 when the viewer's root is not among the root accounts; the loop has no break, so
        // the last match would win.
        int roleParentId = 0;
        for (int rootAccount : rootAccounts) {
            if (account.getRootAccount() == rootAccount) {
                roleParentId = accountManager.getRoleRootAccount(rootAccount);
            }
        }

        // Open and close ids from the form only change an existing state; when none is stored, the
        // new state opens only the role root and that request's open or close id is ignored.
        OpenedAccounts opened = (OpenedAccounts)session.getAttribute(openedAccounts);
        if (form.getGroup() == 0) {
            form.setGroup(account.getPrimaryAssignedAccount());
        }
        // Opening is skipped when the id is already open, so an id is never added twice.
        if (form.getOpenElementId() > 0 && opened != null  && !opened.isOpened(form.getOpenElementId())) {
            //開くだけの場合は、IDがチェック場合だけにする
            opened.addOpenedId(form.getOpenElementId());
        }
        if (form.getCloseElementId() > 0 && opened != null && opened.isOpened(form.getCloseElementId())) {
            //キャンセルだけの場合は、IDのチェックを外すになる
            opened.removeOpenedId(form.getCloseElementId());
        }
        // Created after the open and close steps, so those steps never act on this fresh state.
        if (opened == null) {
            opened = new OpenedAccounts();
            opened.addOpenedId(roleParentId);
        }
        session.setAttribute(openedAccounts, opened);
        // The view is rebuilt on every request from the role group list; only the open state
        // persists between requests.
        TreeView treeView = new TreeView();

        // Index 0 becomes the opened top node without passing canAdd; it is marked as having
        // children whenever the list holds more than one entry.
        for (int i = 0; i < result.size(); i++) {
            Account oa = (Account)result.get(i);
            // Roleのトップ用のパスノードを作成
            if (oa != null) {
                // Each element's sort order is its position in the result list, passed as the
                // index to buildTreeElement.
                if (i == 0) {
                    TreeView.Element elm = buildTreeElement(treeView, oa, i);
                    elm.setOpened(true);
                    treeView.addElement(elm);

                    // このグループは明示的に開いている場合は子が有ることとする
                    if (result.size() > 1) {
                        elm.setHasChild(true);
                    }
                } else {
                    // Workaround: 最初に含まれるべきルートアカウントの親のRoleは除く
                    // ユーザアカウントはRoleの配下に置くのでRoleでフィルタするので、他のタイプのアカウントは表示しない
                    if (i > 0 && !treeView.contains(oa.getId()) && oa.getType() == 4 && canAdd(oa, form, request)) {
                            TreeView.Element celm = buildTreeElement(treeView, oa, i);
                            celm.setOpened(false);
                            treeView.addElement(celm);
                    }
                }
            }
        }

        // 現在参照ユーザにとって意味のあるアカウントだけ残す
        treeView.setRootId(roleParentId);
        // The selected id is set before filtering so the filter works on the complete tree.
        treeView.setSelectedId(form.getGroup());
        // Hidden accounts for this viewer are removed before buildViewableList, so the visible
        // list never includes them.
        InvisibleAccountFilterUtil.filterAccountTree(treeView, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_ROLE, account);
        treeView.buildViewableList();

        request.setAttribute("treeView", treeView);
        request.setAttribute("accountSelectorForm", form);
        request.setAttribute("selectedGroup", accountManager.getAccountInstance(form.getGroup()));
        // The view receives the role parent id as its root, which is 0 when no matching root
        // account was found.
        request.setAttribute("rootAccount", roleParentId);

        return mapping.findForward("role");
    }

    /**
     * カスタムビューアクション
     */
    private ActionForward customAction(ActionMapping mapping,
    		AccountSelectorForm form,
            HttpServletRequest request,
            HttpServletResponse response)

        throws Exception {

        // Works like treeAction, but the tree is rooted at the viewer's primary assigned account
        // rather than the company root.
        Session session = SessionValidator.getRequestSession();
        Account account = SessionValidator.getRequestAccount();

        String openedAccounts = OPENED_ACCOUNTS + "_" + form.getSelector();
        AccountManager accountManager = getAccountManager(form);

        // 開いているリストと追加済みの情報をクリアする
        // ユーザがページを新規に開いた場合はクリアする
        // FIXME AccountManagerがキャッシュをもっている場合は古い情報が使い回される
        // Ajaxで組織情報を更新している場合おかしくなるかもしれない
        // 開くや閉じるのときに最新の情報を使う対応
        if (form.getRefresh() == 0) {
            // Refresh 0 discards the stored open state; a new one with only that primary account
            // opened is made below.
            session.removeAttribute(openedAccounts);
        }

        // ルートアカウントのみリロードする (他のは開くや閉じるのときに再ロード)
        Account rootAccount =
            accountManager.getAccountInstance(account.getPrimaryAssignedAccount());

        // Stored open ids are copied into a separate set, so ids from the request parameter reach
        // the view but never the session state.
        OpenedAccounts opened = (OpenedAccounts)session.getAttribute(openedAccounts);
        if (opened == null) {
            opened = new OpenedAccounts();
            opened.addOpenedId(rootAccount.getId());
        }
        Set<Integer> openIds = Sets.newHashSet(opened.iterator());
        String openIdString = request.getParameter("openIds");
        // Same parsing as toggleDisabledAction: non-numeric tokens are skipped and overflowing
        // ones are swallowed.
        if(StringUtils.isNotBlank(openIdString)) {
	        String[] arr = openIdString.split(",");
	        for(String s : arr) {
	        	if(StringUtils.isNumeric(s)) {
		        	try {
		        		openIds.add(Integer.valueOf(s));
		        	} catch(NumberFormatException e) {
		        		// nop
		        	}
	        	}
	        }
        }

        // Group 0 falls back to the viewer's primary assigned account, the same default as in the
        // tree handler.
        if (form.getGroup() == 0) {
          form.setGroup(account.getPrimaryAssignedAccount());
        }

        // Only the stored open state is saved; the merged set lives only on the request.
        session.setAttribute(openedAccounts, opened);
        request.setAttribute("accountSelectorForm", form);
        request.setAttribute("selectedGroup", accountManager.getAccountInstance(form.getGroup()));
        request.setAttribute("rootAccount", rootAccount.getId());
        request.setAttribute("openIds", openIds);

        return mapping.findForward("custom");
    }

    /**
     * Session key for one selector's search hits, written by searchAction and read by resultAction
     * when no group is chosen.
     */
    private String getSearchResultName(String selector) {
        return "searchResult_" + selector;
    }

    /**
     * フィルター検索
     */
    private ActionForward filterAction(ActionMapping mapping,
    		AccountSelectorForm form,
            HttpServletRequest request,
            HttpServletResponse response)

        throws Exception {

        // A null search word becomes empty, which skips the lookup; filterAccounts and the request
        // attributes still run on the empty list.
        String filterWord = form.getSearchWord() == null ? "" : form.getSearchWord();

        List<TreeView.Element> filterResult = new ArrayList<TreeView.Element>();
        if (filterWord.length() > 0) {
            AccountManager manager = getAccountManager(form);
            // Looks up the word as a single term; the numeric arguments are passed to findByName
            // unchanged.
            AccountList all = manager.findByName(new String[] {filterWord}, 0, 2);

            for (Account account : all.getObjectList()) {
                // Unless disabled accounts are shown, every status other than 0 is dropped, which
                // removes restricted accounts as well as disabled ones.
                if (!form.isShowingDisabled() && account.getStatus() != 0) {
                    continue;
                }

                TreeView.Element element = new TreeView.Element();
                element.setId(account.getId());
                element.setCaption(account.getName());
                element.setParentId(account.getPrimaryAssignedAccount());
                // Same icon rule as buildTreeElement: type plus 4 when status is 8.
                element.setIconType(account.getType() + (account.getStatus() == 8 ? 4 : 0)); //無効なアカウントは+4
                filterResult.add(element);
            }
        }

        // The hits are trimmed in place by the visibility filter before they reach the view.
        filterAccounts(getAccountManager(form), filterResult);
        request.setAttribute("filterResult", filterResult);
        request.setAttribute("accountSelectorForm", form);
        return mapping.findForward("filter");
    }

    /**
     * Copies the element ids into an AccountList, runs the visibility filter for the current
     * viewer on the sanction delegation search pane, then removes every element whose id did not
     * survive; surviving elements keep their original order.
     */
    private void filterAccounts(AccountManager accountManager, List<TreeView.Element> list) throws Exception {
        AccountList accountList = accountManager.createAccountList();
        for (TreeView.Element elm : list) {
            accountList.add((int)elm.getId());
        }

        InvisibleAccountFilterUtil.filterAccounts(accountList, InvisibleAccountFilter.AccountPane.SANCTION_DELEGATION_SEARCH, SessionValidator.getRequestAccount());

        Iterator<TreeView.Element> it = list.iterator();
        while (it.hasNext()) {
            TreeView.Element run = it.next();
            // The id is cast to int to match the int ids that were added to the account list
            // above.
            if (!accountList.contains((int)(run.getId()))) {
                it.remove();
            }
        }
    }

    /**
     * 検索画面 -- 文字列と条件を指定して検索実行して結果をリクエストアトリビュートに積む.
     */
    private ActionForward searchAction(ActionMapping mapping, AccountSelectorForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reads the session from the request attribute, like roleAction, to store or clear the
        // search hits.
        Session session = (Session)request.getAttribute("hibikiSession");
        AccountManager accountManager = getAccountManager(form);

        // With no target checkboxes the search defaults to users only.
        if(form.getSearchTarget() == null) {
        	String[] def = {"user"}; //デフォルトはuserのみ
        	form.setSearchTarget(def);
        }

        if (form.getSearchWord() != null) {
        	String[] words = form.getSearchWord().split("[ \u3000]+"); //半角・全角スペースを分割キーとする
        	// Only the exact value "or" selects condition 1; any other value leaves 0.
        	int condition = 0;
            if (form.getSearchCondition().equals("or")) {
            	condition = 1;
            }
        	// Each checked target merges hits of its own account type: 2 formal groups, 3
        	// projects, 4 role groups, 1 users.
        	AccountList result = getAccountManager(form).createAccountList();
        	if(form.targetContains("group")) {
        		// 正式グループ
        		result.merge(accountManager.findByName(words, condition, 2, 2));
        	}
        	if(form.targetContains("project")) {
        		// プロジェクト
        		result.merge(accountManager.findByName(words, condition, 3, 2));
        	}
        	if(form.targetContains("role")) {
        		// 権限グループ
        		result.merge(accountManager.findByName(words, condition, 4, 2));
        	}
        	if(form.targetContains("user")) {
        		// ユーザ(正式ユーザのみ、無効ユーザは除く)
        		result.merge(accountManager.findByName(words, condition, 1, 2));
        	}

        	// 必ず正式アカウントのみに絞る
        	AccountList t = getAccountManager(form).createAccountList();
        	// Only status 0 hits are copied into a new list, so every disabled or restricted hit
        	// from the searches above is dropped here.
        	for(Account a : result.getObjectList()) {
        		if(a.getStatus() == 0) {
        			t.add(a);
        		}
        	}
        	result = t;


        	// The disabled and restricted searches run after the status filter, so their hits
        	// survive it.
        	if(form.targetContains("disabledGroup")) {
	        	// 無効なグループ またはプロジェクト or 権限を指定可能
        		result.merge(findDisabledGroups(accountManager, words, condition));
        	}
        	if(form.targetContains("restrictedUser")) {
	        	// 制限なユーザ
        		result.merge(findRestrictedUsers(accountManager, words, condition));
        	}
        	if(form.targetContains("disabledUser")) {
	        	// 無効なユーザ
        		result.merge(findDisabledUsers(accountManager, words, condition));
        	}

        	// Stored per selector for the result frame, which shows it as the candidate list when
        	// no group is selected.
        	session.setAttribute(getSearchResultName(form.getSelector()), result);
        } else {
        	// A null search word clears any earlier hits for this selector.
        	session.removeAttribute(getSearchResultName(form.getSelector()));
        }

        request.setAttribute("accountSelectorForm", form);

        return mapping.findForward("search");
    }

    /**
     * 無効なグループアカウント（正式・プロジェクト・権限）を検索
     */
    private AccountList findDisabledGroups(AccountManager accountManager,
			String[] words, int condition) throws Exception {

		// Merges role, formal group and project hits and keeps only status 8; status 9 hits are
		// not included.
		AccountList result = accountManager.createAccountList();
        AccountList disabled = accountManager.createAccountList();

    	disabled.merge(accountManager.findByName(words, condition, 4, 2));
    	disabled.merge(accountManager.findByName(words, condition, 2, 2));
    	disabled.merge(accountManager.findByName(words, condition, 3, 2));

    	// INACTIVEのみに抽出
    	for(Account a : disabled.getObjectList()) {
    		if(a.getStatus() == 8) {
    			result.add(a);
    		}
    	}
		return result;
	}

    /**
     * 制限されたユーザ
     */
	private AccountList findRestrictedUsers(
			AccountManager accountManager, String[] words,
			int condition) throws Exception {
		// Searches users and keeps only status 1, the restricted ones.
		AccountList result = accountManager.createAccountList();
		AccountList restricted = accountManager.findByName(words, condition, 1, 2);


		for(Account a : restricted.getObjectList()) {
			if(a.getStatus() == 1) {
        		result.add(a);
        	}
    	}
		return result;
	}

	/**
	 * 無効なユーザ
	 */
	private AccountList findDisabledUsers(AccountManager accountManager,
			String[] words, int condition) throws Exception {
		// Searches users and keeps only status 8; users with status 9 are not returned.
		AccountList result = accountManager.createAccountList();
		AccountList restricted = accountManager.findByName(words, condition, 1, 2);
		for(Account a : restricted.getObjectList()) {
			if(a.getStatus() == 8) {
        		result.add(a);
        	}
    	}
		return result;
	}

	/**
	 * Reads both configuration flags and stores them as Boolean request attributes;
	 * filterInvisibleAccount and canAdd unbox these, so execute calls this before dispatching.
	 */
	protected static void setSelectableAccountType(HttpServletRequest request) {
		Boolean canSelectDisabled = canSelectDisabledAccounts();
		Boolean canSelectRestricted = canSelectRestrictedAccounts();
		request.setAttribute(REQ_CAN_SELECT_DISABLED, canSelectDisabled);
		request.setAttribute(REQ_CAN_SELECT_RESTRICTED, canSelectRestricted);
	}

	/**
     * アカウント選択結果画面のアクションクラス.
     */
    protected ActionForward resultAction(ActionMapping mapping,
            AccountSelectorForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)

        throws Exception {

        // Reads the session and viewer with the request-taking SessionValidator methods rather
        // than the request-bound ones.
        Session session = SessionValidator.getSession(request);
        Account viewer = SessionValidator.getAccount(request);

        // TODO JsonArray作成の部分は共通なのでここで作ってもよい
        AccountManager accountManager = getAccountManager(actionForm);

        /* このフラグはJS選択限定で使用し、上限を超える選択が常に１人以上存在しないと
         * 適用ボタンを押下できない問題に対応することを目的としている。
         * 選択人数がJSの上限を超えている場合にフレーム「右下」の適用ボタンを強制的に
         * 無効化するためのフラグ。
         */
        Boolean commitOK = true;

        // 選択済みのアカウント
        AccountList selected = (AccountList)session.getAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelector());
        // With no working list a new empty one is used; an existing one has purgeInvalidAccount
        // applied before any change.
        if (selected == null) {
            selected = accountManager.createAccountList();
        } else {
            selected.purgeInvalidAccount();
        }

        // Marked sorted before the add and remove steps below change it.
        selected.setSorted(true);

        // 選択済みリストを更新が必要かのフラグ
        boolean saveToSession = false;

        // 選択動作を取得
        String selectAction = actionForm.getSelectAction();

        if (selectAction != null) {
            if (selectAction.equals("release")) {
                // リリース(選択済みの削除)
                String[] target = actionForm.getSelectedList();
                // Release removes each listed id only while the list is larger than the form's
                // minimum. Example: minimum 1, three selected, all three released: two are removed
                // and the last stays.
                if (target != null) {
                    for (String element : target) {
                        try {
                            if (!StringUtils.isEmpty(element)) {
                                // 選択済みから削除
                                int removeTarget = Integer.parseInt(element);
                                // The minimum is checked before every removal, so a release can
                                // never shrink the list below it.
                                if (selected.size() > actionForm.getMinSelected()) {
                                    selected.removeId(removeTarget);
                                }
                            }
                        } catch (NumberFormatException e) {
                            //MIDが数値に変更できない
                            log.fatal(e.getMessage(), e);
                        }
                    }
                    // The list is marked for saving whenever release ids were sent, even if none
                    // was removed.
                    saveToSession = true;
                }
            } else if (selectAction.equals("select")) {
                // 選択(選択済みに追加)
                String[] target = actionForm.getCandidateList();
                // Select ignores ids that are not digit-only, then adds an existing account only
                // if its type fits the form type: 0 any type, 1 users, 2 group types 2, 3 or 4, 3
                // formal groups only; any other form type adds nothing.
                if (target != null) {
                    for (String element : target) {
                        // 指定された種類以外のアカウントは除く
                        if (element.matches("[0-9]+")) {
                            Account act = accountManager.getAccountInstance(Integer.parseInt(element));
                            if (act != null) {
                                switch (actionForm.getType()) {
                                case 0:
                                    // すべてのユーザを選択する場合のみ全てのアカウントを追加できる
                                    selected.add(Integer.parseInt(element));
                                    break;
                                case 1:
                                    // ユーザだけを選択可能
                                    if (act.getType() == 1) {
                                        selected.add(Integer.parseInt(element));
                                    }
                                    break;
                                case 2:
                                    // グループだけの選択
                                    if ((act.getType() == 2) || (act.getType() == 3) || (act.getType() == 4)) {
                                        selected.add(Integer.parseInt(element));
                                    }
                                    break;
                                case 3:
                                    // 正式グループだけを選択可能
                                    if (act.getType() == 2) {
                                        selected.add(Integer.parseInt(element));
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                // An unknown id is logged and skipped rather than failing the
                                // whole selection.
                                log.error("Selected account is null?");
                            }
                        }
                    }
                    saveToSession = true;

                    // 選択済みの最大数オーバーは古い順に削除
                    if (actionForm.getMaxSelected() > 0) {
                        int maxSelected = actionForm.getMaxSelected();
                        while (selected.size() > maxSelected) {
                            selected.remove(0);
                        }
                    }
                }
            } else if (selectAction.equals("commit")) {
                // 親フレームと連携が取れてるかどうか？
                // もし呼び出し元のアカウント選択部品が選択動作を呼び出すためのふくすうのメソッドを提供している場合は対応が必要
                // showModalAccountSelectorのoptionsで対応
                Object result = session.getAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelector());
                // Commit copies a clone of the stored working list to the key equal to the
                // selector id, which the next frame request in execute reads; the clone keeps
                // later edits of the working list out of the committed one.
                session.setAttribute(actionForm.getSelector(),
                        result == null ? null : ((AccountList) result).clone());
            } else if (selectAction.equals("savelist")) {
                // Savelist parses every sent id and adds it to the stored working list, then
                // stores that list again under the same key.
                String[] target = actionForm.getSelectedList();
                AccountList saveList = (AccountList)session.getAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelector());
                if (target != null) {
                    for (String element : target) {
                        saveList.add(Integer.parseInt(element));
                    }
                }
                session.setAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelector(), saveList);
            }
        }

        //
        // 候補の組織ツリーから作成
        //
        Account group = null;
        // Set true only for the group branch below; the role root and search cases leave it false.
        boolean treeView = false;

        // Candidates start empty and are filled either from a group or from the stored search
        // hits.
        AccountList candidate = accountManager.createAccountList();

        // A positive group means the candidate list comes from that group; otherwise it comes from
        // the last search of this selector.
        if (actionForm.getGroup() > 0) {
            // 属するアカウントを一覧するグループを取得
            int[] rootAccounts = accountManager.getRootAccounts();
            // Here the loop stops at the first matching root, unlike the similar loop in
            // roleAction.
            int roleParentId = 0;
            for (int rootAccount : rootAccounts) {
                if (viewer.getRootAccount() == rootAccount) {
                    roleParentId = accountManager.getRoleRootAccount(rootAccount);
                    break;
                }
            }

            // Choosing the role root lists all role groups as candidates instead of one group's
            // members.
            if (actionForm.getGroup() == roleParentId) {
                candidate.merge(getAllRoleGroups(actionForm));

                // 権限ツリーの場合はTreeはグループとの連果なし
                treeView = false;
            } else {
                // A group's subordinates are listed only if the viewer may see them; otherwise
                // candidates stay empty.
                group = accountManager.getAccountInstance(actionForm.getGroup());

                if (group != null && group.canSeeSubordinate(viewer)) {

                    AccountList sub = group.getSubordinateAccountList(1);

                    for (Account acct : sub.getObjectList()) {
                        // FIXME サブ組織以下を含めるか?
                        if (acct != null && !candidate.contains(acct)) {
                            // Status 8 and 9 accounts appear only when the form shows disabled
                            // accounts.
                            if (actionForm.isShowingDisabled()
                                    || (acct.getStatus() != 8 && acct.getStatus() != 9)) {
                                candidate.add(acct);
                            }
                        }
                    }
                }

                // Set true even when the group is missing or not visible to the viewer.
                treeView = true;
            }

            // FIXME ここで無効な組織をフィルタよりも前に行わないと無効な組織が表示
            // 無効ユーザをフィルタ
            // TODO 制限ユーザの場合はどうするのがいいか
            for (Account a : candidate.getObjectList()) {
                // Users with status 8 are removed whatever the show-disabled flag says.
                if (a != null) {
                    if(a.getType() == 1 && a.getStatus() == 8) {
                        candidate.removeId(a.getId());
                    }
                }
            }
        } else {
            // テキストボックスを使ってアカウントを検索する
            candidate.addAll((AccountList)session.getAttribute(getSearchResultName(actionForm.getSelector())));
        }

        // 候補と選択済みから上限の見えない付加削除を行う
        // 権限制御
        candidate = filterInvisibleAccount(candidate, getAccountManager(actionForm), request);

        // 制限アカウントをフィルタ
        if (candidate != null && !candidate.isEmpty()) {
            // The pane filter runs only on a non-empty list.
            InvisibleAccountFilterUtil.filterAccounts(candidate, InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_RESULT, viewer);
        }

        // Selected accounts go through the same visibility rules; they are sorted only when
        // sort-selected is configured or the selector type is js.
        selected = filterInvisibleAccount(selected, actionForm, request, isSortSelectedList() || "js".equalsIgnoreCase(actionForm.getSelectorType()));

        // 警告表示を行うための基準値チェック
        // これは表示用の文言に人数情報を表示させるのに利用
        // 実際の警告表示処理は、JS側でselectedAccounts.sizeのチェックによって行う
        // basicとhybrid共通の処理
        if (!validationCheckForJS(actionForm, request, selected)) {
            // Exceeding the JS limit disables the apply button through the commitOK attribute
            // instead of rejecting the selection.
            commitOK = false;
        }

        // Only release and select write the filtered list back; otherwise the stored list stays as
        // it was.
        if (saveToSession) {
            session.setAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelector(), selected);
        }

        List<Account> lCandidate = candidate.getObjectList();
        List<Account> lSelected = selected.getObjectList();

        request.setAttribute("accountSelectorForm", actionForm);
        request.setAttribute("candidateGroup", group);
        // The tree flag reaches the view as the string "tree" or an empty string.
        request.setAttribute("candidateView", treeView ? "tree" : ""); //フラグ化しているのにグループみたく文字列にするのは意味ないのではないか
        request.setAttribute("candidateAccounts", lCandidate);
        request.setAttribute("candidateSize", lCandidate.size());
        request.setAttribute("selectedAccounts", lSelected);
        request.setAttribute("accountManager", accountManager);
        request.setAttribute("commitOK", commitOK);

        return mapping.findForward("result");
    }

    /**
     * Reads sort-selected with default true; any configuration failure is logged and also gives
     * true.
     */
    @Deprecated
    public static boolean isSortSelectedList() {
        Configuration config = Application.getHibikiApplication().getSystemDefault();
        try {
            return config.getBoolean("system.account.selector.sort-selected", true);
        } catch (Exception e) {
            log.error(null, e);
        }

        return true;
    }

    /**
     * Returns all type 4 accounts when disabled ones are shown, otherwise only status 0; a lookup
     * failure is logged and gives an empty list.
     */
    private AccountList getAllRoleGroups(AccountSelectorForm form) {
        boolean includeDisabled = form.isShowingDisabled();

        AccountManager accountManager = getAccountManager(form);
        try {
            AccountList gradeList = accountManager.findByType(4);
            if (includeDisabled) {
                return gradeList;
            } else {
                // FIXME 制限ユーザのときは0で返さない
                AccountList result = accountManager.createAccountList();
                for (Account grade :  gradeList.getObjectList()) {
                    if (grade.getStatus() == 0) {
                        result.add(grade);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            log.error(null, e);
            return accountManager.createAccountList();
        }
    }

    /**
     * 不可視アカウントと選択できないアカウントを除き、ソートしたリストを返します。
     */
    protected AccountList  filterInvisibleAccount(AccountList orgList,
                                                   AccountManager accountManager,
                                                   HttpServletRequest request) {
        // This overload always sorts.
        return filterInvisibleAccount(orgList, accountManager, request, true);
    }

    protected AccountList  filterInvisibleAccount(AccountList orgList,
            AccountSelectorForm form,
            HttpServletRequest request,
            boolean sort) {
        // Resolves the manager from the form, then uses the shared static implementation.
        return filterInvisibleAccount(orgList, getAccountManager(form), request, sort);
    }

    protected static AccountList  filterInvisibleAccount(AccountList orgList,
            AccountManager accountManager,
            HttpServletRequest request,
            boolean sort) {
        // Null in gives null out, so callers must accept a null list.
        if (orgList == null) {
            return null;
        }

    	// Without a request both kinds may be selected; with one, the values come from attributes
    	// set by setSelectableAccountType.
    	Boolean canSelectDisabled = true;
        Boolean canSelectRestricted = true;

        if (request != null) {
        	canSelectDisabled = (Boolean)request.getAttribute(REQ_CAN_SELECT_DISABLED);
        	canSelectRestricted = (Boolean)request.getAttribute(REQ_CAN_SELECT_RESTRICTED);
        }

        List<Account> tmpResult = new ArrayList<Account>(orgList.size());  // for sorting

        //
        // 候補と選択済みからアカウントの見える不可視フラグをチェック
        for (Account account : orgList.getObjectList()) {
        	// Invisible accounts are always dropped; status 8 or 9 is dropped when disabled
        	// accounts may not be selected, and status 1 when restricted ones may not be.
        	if(account.isInvisible()) {
        		continue;
        	}
        	else if(!canSelectDisabled && (
        			account.getStatus() == 8 || account.getStatus() == 9)
        		) {
        		continue;
        	}
        	else if(!canSelectRestricted && account.getStatus() == 1) {
        		continue;
        	}

            tmpResult.add(account);
        }

        if (sort) {
            // Sorts by Account's natural order, which it must provide through Comparable.
            Collections.sort(tmpResult);
        }

        AccountList result = accountManager.createAccountList();
        result.addAll(tmpResult);
        // The result is marked sorted even when sorting was turned off.
        result.setSorted(true);
        return result;
    }

    /**
     * 選択済みにJSアカウント選択上限チェックを追加
     * 警告表示を行うための基準値チェック
     * basicとhybrid共通の処理
     *
     * @param actionForm
     * @param request
     * @param selected
     * @return 上限以内ならtrue
     */
    protected boolean validationCheckForJS(AccountSelectorForm actionForm,
            HttpServletRequest request, AccountList selected) {
        // Applies only to the js selector type. Example: with the default limit 200 and 201
        // selected, an error message with 201 and 200 is saved and false is returned.
        if ("js".equalsIgnoreCase(actionForm.getSelectorType())
                && selected.size() > getMaxSelectableAccountForJS()) {
            ActionMessages messages = new ActionMessages();
            messages.add("error", new ActionMessage(
                    "accountSelector.message.tooManyAccounts",
                    selected.size(), getMaxSelectableAccountForJS()));
            // Saves the message on the request so the result page can display it.
            saveMessages(request, messages);
            return false;
        }
        return true;
    }

    /**
     * Loaded once per action instance with double-checked locking; if reading the config fails,
     * the field stays null, so the next call retries and this one returns 200.
     */
    private Integer getMaxSelectableAccountForJS() {
        if (maxSelectableAccountForJS == null) {
            synchronized (this) {
                if (maxSelectableAccountForJS == null) {
                    try {
                        Configuration config = Application.getHibikiApplication()
                                .getSystemDefault();
                        maxSelectableAccountForJS = config.getInteger(
                                CONF_MAX_SELECTABLE_ACCOUNT_JS,
                                DEFAULT_MAX_SELECTABLE_ACCOUNT_JS);
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
        return (maxSelectableAccountForJS != null) ? maxSelectableAccountForJS
                .intValue() : DEFAULT_MAX_SELECTABLE_ACCOUNT_JS;
    }

    /**
     * The frame page's inner view is taken from configuration, not from the request.
     */
    private ActionForward frameAction(ActionMapping mapping, AccountSelectorForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // フレーム用のviewは設定ファイルから取得
        form.setView(getDefaultView());
        request.setAttribute("accountSelectorForm", form);

        return mapping.findForward("frame");
    }

    /**
     * The new key wins; without it the old key is read with default "custom", and any failure also
     * gives "custom".
     */
    private String getDefaultView() {
        try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();

            String view = null;
            view = config.getString(CONF_DEFAULT_VIEW, null);

            if (view == null) {
                view = config.getString(CONF_DEFAULT_VIEW_OLD, "custom");
            }

            return view;
        } catch (Exception e) {
            log.error(null, e);
        }

        return "custom";
    }

    /**
     * Defaults to true when the key is absent or configuration cannot be read.
     */
    public static Boolean canSelectDisabledAccounts() {
    	try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            return config.getBoolean(CONF_SELECT_DISABLED_ACCOUNTS, true);
    	} catch (Exception e) {
			log.error(null, e);
		}
    	return true;
    }

    /**
     * Same rule as for disabled accounts: an absent key or a read failure allows restricted
     * accounts.
     */
    public static Boolean canSelectRestrictedAccounts() {
    	try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            return config.getBoolean(CONF_SELECT_RESTRICTED_ACCOUNTS, true);
    	} catch (Exception e) {
			log.error(null, e);
		}
    	return true;
    }

    /**
     * The title frame only needs the form on the request.
     */
    private ActionForward titleAction(ActionMapping mapping, AccountSelectorForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("accountSelectorForm", form);
        return mapping.findForward("title");
    }


    /**
     * HTTPリクエストを受け付けると実行されるメソッド
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     *
     * @exception Exception if the application business logic throws
     *  an exception
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)

        throws Exception {

        // Without a valid session the request is forwarded to the name returned by startLiaison,
        // and no handler runs.
        Session session = SessionValidator.verifySession(request);
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }

        AccountSelectorForm selectorForm = (AccountSelectorForm)form;

        // Runs before the defaults below, so they fill only what it left unset.
        parseExtraParams(mapping, selectorForm, request, response);

        // Must run before dispatch because the handlers read these attributes.
        setSelectableAccountType(request);

        // ロケールの設定
        setLocale(request, session.getLocale());

        // A missing selector id falls back to "accountSelector", which then suffixes every session
        // key.
        if (selectorForm.getSelector() == null) {
            selectorForm.setSelector(DEFAULT_SELECTOR);
        }

        String view = selectorForm.getView();
        // A null view is treated as the frame, the only view that initializes the working selected
        // list.
        if (view == null || view.equals("frame")) {//viewの初期値はnull
            view = "frame";
            // 選択済みリストの初期化
            String action = selectorForm.getSelectAction();
            String keyword = null;
            // Value "ex" reloads the working list itself and clears the select action on the form
            // so it is not applied again.
            if (action != null && action.equals("ex")) {
                // 親フレームで選択済みリストが編集された場合は親フレームで保存されている選択済みリストから上書き
                keyword = SELECTED_ACCOUNTS + "_" + selectorForm.getSelector();
                // 選択の処理は後続に責任があるのでここをクリア
                // panalの場合選択時に2回セッションに入るのは不要
                selectorForm.setSelectAction(null);
            } else {
                // Otherwise the list committed under the selector id is the starting point.
                keyword = selectorForm.getSelector();
            }
            String[] selectedAccounts = selectorForm.getSelectedMID();

            AccountList original = null;
            // Ids passed by the parent window replace any stored list and switch the selector type
            // to js.
            if (selectedAccounts != null) {
                original = getAccountManager(selectorForm).createAccountList();
                selectorForm.setSelectorType("js");
            } else {
                original = (AccountList)session.getAttribute(keyword);
            }

            AccountList selected;
            if (original == null) {
                selected = getAccountManager(selectorForm).createAccountList();
            } else {
                // Cloned so edits to the working list leave the source list untouched.
                selected = (AccountList)original.clone();
            }

            //
            // 表示元(親)ウィンドウより渡されてきた選択候補IDを登録
            if (selectedAccounts != null) {
                for (String selectedAccount : selectedAccounts) {
                    // Empty ids are skipped; unparsable ones are logged and skipped.
                    if (selectedAccount.length() != 0) {
                        try {
                            selected.add(Integer.parseInt(selectedAccount));
                        } catch (Exception e) {
                            log.error("failed to selected account for mid=" + selectedAccount, e);
                        }
                    }
                }
            }

            // Overwrites any previous working list for this selector on every frame request.
            session.setAttribute(SELECTED_ACCOUNTS + "_" + selectorForm.getSelector(), selected);

        }

        // 表示種別ごとのアクションへ振り分け
        if ("tree".equals(view)) {
            return treeAction(mapping, selectorForm, request, response);
        } else if ("role".equals(view)) {
            return roleAction(mapping, selectorForm, request, response);
        } else if ("custom".equals(view)) {
            return customAction(mapping, selectorForm, request, response);
        } else if ("search".equals(view)) {
            return searchAction(mapping, selectorForm, request, response);
        } else if ("filter".equals(view)) {
            return filterAction(mapping, selectorForm, request, response);
        } else if (view.equals("result")) {
            // 結果リストフレーム処理
            return resultAction(mapping, selectorForm, request, response);
        } else if (view.equals("frame")) {
            // 3つのフレームのベース
            return frameAction(mapping, selectorForm, request, response);
        } else if (view.equals("title")) {
            // タイトルフレーム処理
            return titleAction(mapping, selectorForm, request, response);
        }

        // An unknown view forwards nowhere.
        return null;
    }

    /**
     * Restricted status 1 follows the restricted flag; status 8 or 9 needs both the show-disabled
     * form flag and the disabled flag; every other status is allowed. Example: status 8 with
     * showing disabled off is rejected.
     */
    private boolean canAdd(Account account, AccountSelectorForm form, HttpServletRequest request) {
    	Boolean canSelectDisabled = (Boolean)request.getAttribute(REQ_CAN_SELECT_DISABLED);
        Boolean canSelectRestricted = (Boolean)request.getAttribute(REQ_CAN_SELECT_RESTRICTED);

		int status = account.getStatus();
		boolean visible = true;
		switch(status) {
		case 1:
			visible = canSelectRestricted;
			break;
		case 8:
		case 9:
			visible = form.isShowingDisabled() && canSelectDisabled;
			break;
		default:
			visible = true;
			break;
		}

		return visible;
	}

	/**
	 * Ignores the form and returns the application's account manager; being protected, subclasses
	 * can override it.
	 */
	protected AccountManager getAccountManager(AccountSelectorForm form) {
		return Application.getHibikiApplication().getAccountManager();
	}
}
