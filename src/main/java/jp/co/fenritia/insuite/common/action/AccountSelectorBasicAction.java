/*
 * Runs a multi-view account selector as one Struts action. execute verifies the session and, for
 * the frame view or no view, copies the committed selection (stored under the selector name) into
 * a working list stored under "selectedAccounts_" plus the selector name. It then dispatches on
 * the view name to the result, frame, group or title handler. The result handler edits the working
 * list by releasing, adding or committing accounts, and builds candidates from the chosen group's
 * subordinates. It filters both lists and puts them on the request for the page. The group handler
 * fills the pulldown from the viewer's commonly used groups.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.utils.InvisibleAccountFilterUtil;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.AccountSelectorBasicForm;
import jp.co.fenritia.insuite.common.group.CommonlyUsedGroupList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class AccountSelectorBasicAction extends AbstractAccountSelectorAction{
    private static Log log =
            LogFactory.getLog(AccountSelectorBasicAction.class);
    /**
     * Prefix of the session key for the working list, joined as "selectedAccounts_" plus the
     * selector name; the committed list uses the bare selector name as its key.
     */
    private static final String SELECTED_ACCOUNTS = "selectedAccounts";
    /**
     * Cap for "js" selectors, loaded on the first call to getMaxSelectableAccountForJS; Struts
     * shares one action instance across requests, so every request sees this value.
     */
    private Integer maxSelectableAccountForJS = null;

    /**
     * 選択済みメンバーの取得、選択処理、選択解除処理、候補メンバーの取得を行う。
     */
    private ActionForward resultAction(
            ActionMapping mapping, AccountSelectorBasicForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Session session = (Session) request.getAttribute("hibikiSession");
        // アカウントセレクタを呼び出した元のユーザ（セッションでのログインユーザ）
        Account account =
                (Account) request.getAttribute("hibikiAccount");
        // AccountManager。現在はデフォルトのものだけなので取得するだけ
        AccountManager accountManager = getAccountManager(form);

        // Working list seeded by a frame request; it is null when none ran for this selector, and
        // then editing starts from an empty list.
        AccountList selected = (AccountList) session
                .getAttribute(SELECTED_ACCOUNTS + "_"
                        + form.getSelector());
        if (selected == null) {
            selected = accountManager.createAccountList();
        } else {
            selected.purgeInvalidAccount();
        }

        // 確定ボタンを押下後に選択したアカウント数が制限範囲内かを確認。
        Boolean commitOK = true;

        /*
         * 選択されたユーザを Session に保存するフラグ。
         */
        boolean saveToSession = false;
        // A null selectAction only displays the lists: nothing is edited and saveToSession stays
        // false.
        String selectAction = form.getSelectAction();
        if (selectAction != null) {
            if (selectAction.equals("release")) {
                // 選択済みメンバーリストの選択済みアカウントの選択解除を行う。
                String[] target = form.getSelectedList();
                if (target != null) {
                    for (String element : target) {
                        try {
                            // Non-numeric ids are skipped, so NumberFormatException can only come
                            // from digit strings too long for an int, such as "99999999999"; it is
                            // logged and the loop continues.
                            if (element.matches("[0-9]+")) {
                                int removeTarget = Integer.parseInt(element);
                                // Release stops once the list is down to getMinSelected: with min
                                // 1 and list [5, 7] both released, 5 is removed (size 2 > 1) and 7
                                // stays (size 1 is not > 1).
                                if (selected.size() > form.getMinSelected()) {
                                    selected.removeId(removeTarget);
                                }
                            }
                        } catch (NumberFormatException e) {
                            log.fatal(e.getMessage(), e);
                        }
                    }
                    // Saved whenever a release array was sent, even if every id was skipped or
                    // kept by the minimum.
                    saveToSession = true;
                }
            } else if (selectAction.equals("select")) {
                // 候補メンバーリストに選択済みアカウントを追加
                String[] target = form.getCandidateList();
                if (target != null) {
                    for (String element : target) {
                        if (!element.matches("[0-9]+")) {
                            continue;
                        }
                        // Ids with no account instance are logged and never added.
                        Account act = accountManager.getAccountInstance(
                                Integer.parseInt(element));
                        if (act != null) {
                            // The form type limits which account types may be added: 0 accepts any
                            // type, 1 only type 1, 2 types 2 to 4, and 3 only type 2; any other
                            // form type adds nothing.
                            switch (form.getType()) {
                            case 0:
                                selected.add(Integer.parseInt(element));
                                break;
                            case 1:
                                if (act.getType() == 1) {
                                    selected.add(Integer.parseInt(element));
                                }
                                break;
                            case 2:
                                if (act.getType() == 2
                                        || act.getType() == 3
                                        || act.getType() == 4) {
                                    selected.add(Integer.parseInt(element));
                                }
                                break;
                            case 3:
                                if (act.getType() == 2) {
                                    selected.add(Integer.parseInt(element));
                                }
                                break;
                            }
                        } else {
                            log.error("Selected account is null?");
                        }
                    }
                    saveToSession = true;
                    // A zero or negative maximum means no cap; otherwise entries are dropped from
                    // index 0 until the size fits, so with max 3 and size 5 the first two entries
                    // are removed.
                    if (form.getMaxSelected() > 0) {
                        int maxSelected = form.getMaxSelected();
                        while (selected.size() > maxSelected) {
                            selected.remove(0);
                        }
                    }
                }
            } else if (selectAction.equals("commit")) {
                // Commit stores the working list under the selector name alone, which is the key
                // execute reads when the frame reopens. A clone is stored there, not the same
                // list object.
                Object result = session
                        .getAttribute(SELECTED_ACCOUNTS + "_"
                                + form.getSelector());
                // Commit leaves saveToSession false, so the working list is not written back at
                // the end of this request.
                session.setAttribute(form.getSelector(),
                        result == null ? null : ((AccountList) result).clone());
            }
        }

        // 候補メンバーの取得
        Account group = null;
        boolean treeView = false;
        AccountList candidate = accountManager.createAccountList();
        // グループが指定されている場合、それを用いる。
        group = getGroup(account, null, form);
        // Candidates stay empty when no group resolves or the viewer may not see its subordinates.
        if (group != null && group.canSeeSubordinate(account)) {
            AccountList sub =
                    group.getSubordinateAccountList(1);
            for (Account acct:sub.getObjectList()) {
                // The contains check keeps an account listed twice in the subordinate list from
                // appearing twice.
                if (acct != null && !candidate.contains(acct)) {
                    candidate.add(acct);
                }
            }
        }
        // treeView is set unconditionally, so candidateView is always "tree".
        treeView = true;
        // Filtering returns a new, sorted list; the pane-specific filter below then edits that
        // copy in place.
        candidate = filterInvisibleAccount(candidate, form, request);
        
        // 画面に表示する内部予約アカウントを消す
        InvisibleAccountFilterUtil.filterAccounts(candidate,
                InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_RESULT, account);

        // 選択済みメンバーの表示対象にフィルタをかける。
        selected = filterInvisibleAccount(selected, form, request);

        // Validation and saving both use the filtered copy of the working list, so accounts hidden
        // by the filter are dropped from the stored list. An over-limit list is still saved; only
        // commitOK turns false.
        if (!validationCheckForJS(form, request, selected)) {
            commitOK = false;
        }

        if (saveToSession) {
            session.setAttribute(SELECTED_ACCOUNTS + "_" + form.getSelector(),
                    selected);
        }

        List<Account> lCandidate = candidate.getObjectList();
        List<Account> lSelected = selected.getObjectList();
        // A second sort of the selected list only when configured; the candidate order comes from
        // the filter.
        if (AccountSelectorAction.isSortSelectedList()) {
            Collections.sort(lSelected);
        }

        request.setAttribute("accountSelectorBasicForm", form);
        request.setAttribute("candidateGroup", group);
        request.setAttribute("candidateView", (treeView) ? "tree" : "");
        request.setAttribute("candidateAccounts", lCandidate);
        request.setAttribute("candidateSize", lCandidate.size());
        request.setAttribute("selectedAccounts", lSelected);
        request.setAttribute("accountManager", accountManager);
        request.setAttribute("commitOK", commitOK); // 確定ボタンを押下可能か否かを保持。

        return mapping.findForward("result");
    }

    /**
     * Resolves the displayed group in three cases. If cug contains the form's group id, that id is
     * used. If cug is present but lacks it, the first id in cug is used. Without cug, the form's
     * id is used as given: with cug holding [10, 20], id 20 gives 20 and id 30 gives 10.
     */
    protected Account getGroup(Account account, CommonlyUsedGroupList cug, 
            AccountSelectorBasicForm form) throws Exception {
        int groupId = form.getGroup();
        Account group = null;
        
        AccountManager accountManager = getAccountManager(form);
        
        // 選択されたグループがよくつかうグループに含まれるか？
        if (cug != null
                && cug.getGroupAccountList().contains(groupId)) {
            group = accountManager.getAccountInstance(groupId);
        } else if (cug != null){
            group = accountManager.getAccountInstance(
                    cug.getGroupAccountList().getId(0));
        } else {
            group = accountManager.getAccountInstance(groupId);
        }

        return group;
    }
    /**
     * グループのセレクションボックスのリストを返す。
     */
    protected ActionForward groupAction(
            ActionMapping mapping, AccountSelectorBasicForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The viewer comes from SessionValidator here, while the result view reads the
        // "hibikiAccount" request attribute.
        Account account = SessionValidator.getRequestAccount();
        AccountManager accountManager = getAccountManager(form);
        CommonlyUsedGroupList cug =
                new CommonlyUsedGroupList(accountManager, account);

        Account group = null;
        // A group id of zero or less leaves the "group" attribute null.
        if (form.getGroup() > 0) {
            group = getGroup(account, cug, form);
        }

        // The pulldown lists cug's groups after the same visibility filter and sort used for
        // candidates.
        AccountList accountList = filterInvisibleAccount(
                cug.getGroupAccountList(), form, request);

        // 画面に表示する内部予約アカウントを消す
        InvisibleAccountFilterUtil.filterAccounts(accountList,
                InvisibleAccountFilter.AccountPane.ACCOUNT_SELECTOR_PULLDOWN, account);

        request.setAttribute("accountSelectorBasicForm", form);
        request.setAttribute("group", group);
        request.setAttribute("groupList", accountList);

        return mapping.findForward("group");
    }

    /**
     * アカウント選択処理中のフレームを表示する。
     */
    private ActionForward frameAction(
            ActionMapping mapping, AccountSelectorBasicForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The form put on the request carries view "group" rather than "frame".
        form.setView("group");

        request.setAttribute("accountSelectorBasicForm", form);
        return mapping.findForward("frame");
    }

    /**
     * ヘッダとしてタイトルを表示する。
     */
    private ActionForward titleAction(
            ActionMapping mapping, AccountSelectorBasicForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        request.setAttribute("accountSelectorBasicForm", form);
        return mapping.findForward("title");
    }

    /*
     * (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(
     *                org.apache.struts.action.ActionMapping,
     *                org.apache.struts.action.ActionForm,
     *                javax.servlet.http.HttpServletRequest,
     *                javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(
            ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Without a valid session, the request forwards to whatever name startLiaison returns.
        Session session = SessionValidator.verifySession(request);
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }

        AccountSelectorBasicForm selectorForm =
                (AccountSelectorBasicForm) form;
        parseExtraParams(mapping, selectorForm, request, response);

        AccountSelectorAction.setSelectableAccountType(request);

        setLocale(request, session.getLocale());

        // A missing view is treated as "frame", which reseeds the working list before the frame is
        // shown.
        String view = selectorForm.getView();
        if (view == null || view.equals("frame")) {
            view = "frame";

            String action = selectorForm.getSelectAction();
            String keyword = null;
            // "basic" reseeds from the current working list instead of the committed one. The
            // action is then cleared, so the form passed on carries no selectAction.
            if (action != null && action.equals("basic")) {
                keyword = SELECTED_ACCOUNTS + "_"
                        + selectorForm.getSelector();
                selectorForm.setSelectAction(null);
            } else {
                keyword = selectorForm.getSelector();
            }
            AccountList original =
                    (AccountList) session.getAttribute(keyword);
            AccountList selected;
            if (original == null) {
                selected =
                        getAccountManager(selectorForm).createAccountList();
            } else {
                // A clone lets edits in the working list leave the committed list untouched until
                // a commit stores a new clone.
                selected = original.clone();
            }

            // Any working list already in the session is replaced, discarding edits made since the
            // last commit.
            session.setAttribute(
                    SELECTED_ACCOUNTS + "_" + selectorForm.getSelector(),
                    selected);
        }

        if (view.equals("result")) {
            return resultAction(mapping, selectorForm, request, response);
        } else if (view.equals("frame")) {
            return frameAction(mapping, selectorForm, request, response);
        } else if (view.equals("group")) {
            return groupAction(mapping, selectorForm, request, response);
        } else if (view.equals("title")) {
            return titleAction(mapping, selectorForm, request, response);
        } else {
            // An unknown view name returns no forward.
            return null;
        }
    }

    /**
     * 確定する前にメンバー選択数の制限をJSのセレクタについてのみ行う
     */
    protected boolean validationCheckForJS(AccountSelectorBasicForm actionForm, HttpServletRequest request,
            AccountList selected) {
        // The limit applies only when the selector type is "js", in any letter case. With a cap of
        // 200, a list of 201 saves a tooManyAccounts message with 201 and 200 and returns false.
        if ("js".equalsIgnoreCase(actionForm.getSelectorType())) {
            if (selected.size() > getMaxSelectableAccountForJS()) {
                ActionMessages messages = new ActionMessages();
                messages.add("error",
                        new ActionMessage("accountSelector.message.tooManyAccounts",
                                selected.size(), getMaxSelectableAccountForJS()));
                saveMessages(request, messages);

                return false;
            }
        }
        return true;
    }

    /**
     * Double-checked lazy load under the instance lock. If reading the configuration throws, the
     * field stays null and 200 is returned, so the next call tries the load again.
     */
    private Integer getMaxSelectableAccountForJS() {
        if (maxSelectableAccountForJS == null) {
            synchronized (this) {
                if (maxSelectableAccountForJS == null) {
                    try {
                        Configuration config = Application.getHibikiApplication().getSystemDefault();
                        maxSelectableAccountForJS = config.getInteger(
                                "system.account.selector.js-selectable",
                                Integer.valueOf(200));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
        return maxSelectableAccountForJS != null ? maxSelectableAccountForJS : 200;
    }

    protected AccountList filterInvisibleAccount(AccountList orgList, AccountSelectorBasicForm form,
            HttpServletRequest request, boolean sort) {
        // A null input list yields null rather than an empty list.
        if (orgList == null) {
            return null;
        }

        // Both flags default to true only when there is no request; otherwise they take the
        // request attributes named by the constants at the end of the class.
        Boolean canSelectDisabled = true;
        Boolean canSelectRestricted = true;
        if (request != null) {
            canSelectDisabled = (Boolean) request.getAttribute("canSelectDisabled");
            canSelectRestricted = (Boolean) request.getAttribute("canSelectRestricted");
        }

        List<Account> tmpResult = new ArrayList<Account>(orgList.size());

        for (Account account : orgList.getObjectList()) {
            // Invisible accounts are always dropped. Status 8 or 9 is dropped when disabled
            // accounts may not be selected, and status 1 when restricted accounts may not be
            // selected.
            if (account.isInvisible()
                    // 利用不可のメンバーを除外
                    || (!canSelectDisabled &&
                            (account.getStatus() == 8
                                    || account.getStatus() == 9))
                    // 利用制限のメンバーを除外
                    || (!canSelectRestricted &&
                            account.getStatus() == 1)) {
                continue;
            }
            tmpResult.add(account);
        }

        if (sort) {
            Collections.sort(tmpResult);
        }

        // The result is a new list from the account manager, so orgList itself is never modified;
        // the result is flagged as sorted.
        AccountList result = getAccountManager(form).createAccountList();
        result.addAll(tmpResult);
        result.setSorted(true);
        return result;
    }

    protected AccountList filterInvisibleAccount(AccountList orgList, AccountSelectorBasicForm form,
            HttpServletRequest request) {
		// Every caller using this overload gets its result sorted.
		return filterInvisibleAccount(orgList, form, request, true);
    }

    protected AccountManager getAccountManager(AccountSelectorBasicForm form) {
        // The form argument is not used; the application's account manager is always returned.
        return Application.getHibikiApplication().getAccountManager();
    }
    
    /**
     * Same name as the request attribute read in filterInvisibleAccount.
     */
    protected static final String REQ_CAN_SELECT_DISABLED =
            "canSelectDisabled";
    
    protected static final String REQ_CAN_SELECT_RESTRICTED =
            "canSelectRestricted";
}
