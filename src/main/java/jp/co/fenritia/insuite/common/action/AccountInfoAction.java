/*
 * Handles account information requests in two ways. dispatch redirects the browser to the info URL
 * the account manager gives for an account ID, while info builds the account page itself. The info
 * path loads the account, keeps only the direct parent groups the requesting viewer may see, and
 * lists one level of subordinate groups when the viewer may see them. A lazily cached
 * configuration flag decides whether the view shows phonetic names.
 */
package jp.co.fenritia.insuite.common.action;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.AccountInfoForm;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AccountInfoAction extends HibikiDispatchAction {

    // 非ポップアップのアカウント情報表示を有効にするためのリクエスト属性名
    public static final String REQ_NON_POPUP_ACCOUNT_INFO = "nonPopupAccountInfo";

    public static final String REQ_DISPLAY_PHONETIC_NAME = "displayPhoneticName";

    @Override
    public String defaultFunctionName() {
        return "dispatch";
    }

    public static void enableNonPopupAccountInfo(final HttpServletRequest request) {
        request.setAttribute(REQ_NON_POPUP_ACCOUNT_INFO, Boolean.TRUE);
    }

    public ActionForward dispatch(
            final ActionMapping mapping, final ActionForm form,
            final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {

        AccountInfoForm actionForm = (AccountInfoForm)form;
        int accountId = actionForm.getAccountId();
        String location = null;
        // IDs of zero or below skip the lookup, so they end in the same not-found error as an
        // account with no info URL.
        if (accountId > 0) {
            location = Application.getHibikiApplication().getAccountManager().getInfoUrl(accountId);
        }
        if (location != null) {
            // The redirect fully handles the response, hence the null forward below.
            ResponseWrapper.sendAbsoluteRedirect(response, location);
        } else {
            throw new ActionErrorException("AccountInfo.message.notFound", "HBK");
        }

        return null;
    }

    public ActionForward info(
            final ActionMapping mapping, final ActionForm form,
            final HttpServletRequest request, final HttpServletResponse response)
            throws Exception {

        // アカウント情報の閲覧者
        Account viewer = SessionValidator.getRequestAccount();
        AccountManager accountManager =
                Application.getHibikiApplication().getAccountManager();

        AccountInfoForm actionForm = (AccountInfoForm)form;

        int accountId = actionForm.getAccountId();
        Account account = null;
        // The same rule as in dispatch applies: a non-positive ID or an unknown account raises the
        // not-found error.
        if (accountId > 0) {
            account = accountManager.getAccountInstance(accountId);
        }
        if (account == null) {
            throw new ActionErrorException("AccountInfo.message.notFound", "HBK");
        }
        actionForm.setAccount(account);

        // 所属グループの取得
        AccountList supOneLevel = account.getSuperordinateAccountList(1);
        List<Account> assignedGroups = supOneLevel.getObjectList();
        // A group is dropped when the viewer cannot see its subordinates. An account with no
        // groups at all passes with an empty list. If it has groups and every one is hidden,
        // access is refused; for example, two groups both invisible to the viewer give the
        // permission error.
        if (supOneLevel.size() != 0) {
            // 所属グループの閲覧権限に応じて絞り込み
            Iterator<Account> sup = assignedGroups.iterator();
            while (sup.hasNext()) {
                if (!sup.next().canSeeSubordinate(viewer)) {
                    sup.remove();
                }
            }
            if (assignedGroups.isEmpty()) {
                // 所属グループが非表示の場合は、アクセス不可
                throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
            }
            // Sorting uses the accounts' natural ordering.
            Collections.sort(assignedGroups);
        }
        request.setAttribute("assignedGroups", assignedGroups);

        // 下位グループの取得
        List<Account> subGroups;
        // Subordinate groups are listed only when the viewer may see this account's subordinates.
        // Otherwise an empty immutable list is set, so the view still finds the attribute.
        if (account.canSeeSubordinate(viewer)) {
            // 下位グループを取得（1階層分）
            AccountList subOneLevel = account.getSubordinateAccountList(1);
            subGroups = subOneLevel.getObjectList();
            Collections.sort(subGroups);
        } else {
            subGroups = Collections.emptyList();
        }
        request.setAttribute("subGroups", subGroups);

        request.setAttribute(REQ_DISPLAY_PHONETIC_NAME, canDisplayPhoneticName());

        return mapping.findForward("info");
    }

    private Boolean displayPhoneticName = null;

    /**
     * Reads the configuration once, using double-checked locking on this action instance, with a
     * default of false. If reading throws, the error is logged and the field stays null, so this
     * call returns null and a later call tries again.
     */
    protected Boolean canDisplayPhoneticName() {
        if (displayPhoneticName == null) {
            synchronized (this) {
                if (displayPhoneticName == null) {
                    Configuration config = Application.getHibikiApplication().getSystemDefault();
                    try {
                        displayPhoneticName = config.getBoolean(
                                "system.account.info-page.display-phonetic-name", Boolean.FALSE);
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
        return displayPhoneticName;
    }

}
