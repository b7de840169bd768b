/*
 * Administers type-1 accounts for system administrators. list searches for or loads them, drops
 * those with ids below 11001001, then sorts and pages them. edit loads one account for display on
 * GET and saves or deletes it on POST, and add creates one on a valid POST. Every handler first
 * rejects callers who are not system administrators. A save runs isValidParameters, which records
 * a message in the request's ActionMessages for each failing field, then setAccountProperties
 * copies the form onto the account before updateAccount. All data access goes through a
 * StandaloneAccountManager that is resolved once and cached in a static field.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class EditAccountAction extends HibikiDispatchAction {
    private static Log log = LogFactory.getLog(EditAccountAction.class);

    private static final String NUM_PAGES = "numOfPages";
    private static final String ACCOUNT_LIST = "accountList";
    /**
     * Filled lazily by getAccountManager and shared by every instance of this action; it stays
     * null while no standalone manager can be found.
     */
    private static StandaloneAccountManager accountManager = null;

    /**
     * Page size for list; the page-count arithmetic also uses it.
     */
    private static final int numPerPage = 20;
    
    /**
     * If the application's manager is an aggregate, the standalone manager is taken from it; if
     * the manager is itself standalone, it is used directly; otherwise the field stays null and
     * the lookup is tried again on the next call.
     */
    private synchronized StandaloneAccountManager getAccountManager() {
        if(accountManager == null) {
            AccountManager systemAccountManager = Application.getHibikiApplication().getAccountManager();
            if(systemAccountManager instanceof AggregateAccountManager) {
                accountManager = (StandaloneAccountManager) ((AggregateAccountManager) systemAccountManager).getAccountManager(StandaloneAccountManager.class);
            } else if(systemAccountManager instanceof StandaloneAccountManager) {
                accountManager = (StandaloneAccountManager) systemAccountManager;
            }
        }
        return accountManager;
    }

    public String defaultFunctionName() {
        return "list";
    }
    
    public ActionForward list(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        if(! account.isSystemAdministrator()) {
            throw new ActionErrorException("EditAccount.message.noRightToAccess", "HBK");
        }

        EditAccountForm actionForm = (EditAccountForm) _actionForm; 
        AccountList accountList = null; 
        // A null search key lists every type-1 account; a non-null key goes through findByName,
        // even when it is empty.
        if(actionForm.getSearchKey() != null) {
            // Splits on ASCII spaces and on ideographic spaces (U+3000), so "a b" typed with
            // either kind of space gives the two keywords a and b.
            String[] keywords = actionForm.getSearchKey().split("[ \u3000]");
            accountList = getAccountManager().findByName(keywords, 0, 1);
        } else {
            accountList = getAccountManager().findByType(1);
        }
        
        // Applied after both search paths, so accounts with ids below 11001001 never appear in the
        // listing.
        accountList = filterSystemAccounts(accountList);
        
        // ソート
        SortBean sort = actionForm.getSort();
        // With no sort key, the defaults (loginId, order 1) are written back to the form, and the
        // list keeps the order the manager returned for this request.
        if(sort.getKey() == null || sort.getKey().length() == 0) {
            sort.setKey("loginId");
            sort.setOrder(1);
        } else {
            // Any order other than 1 means descending; an unknown key leaves the list unsorted.
            if("loginId".equals(sort.getKey())) {
                accountList = sortByLoginId(accountList, sort.getOrder());
            } else if("name".equals(sort.getKey())) {
                accountList = sortByName(accountList, sort.getOrder());
            }
        }
        
        // ページング機能の実装 
        int numOfPages = 0;
        // Ceiling division with at least one page: 0 accounts give 1 page, 40 give 2, 41 give 3.
        if(accountList.size() > 0 && accountList.size() % numPerPage == 0) {
            numOfPages = accountList.size()/numPerPage;
        } else {
            numOfPages = (accountList.size()/numPerPage)+1;
        }
        
        // The form's page number is reduced by one before pagedList, so form page 1 is passed as
        // 0.
        AccountList pagedList = accountList.pagedList(actionForm.getPage() - 1, numPerPage);
        
        // The page count and the current page of accounts travel to the forward target as request
        // attributes.
        request.setAttribute(NUM_PAGES, numOfPages);
        request.setAttribute(ACCOUNT_LIST, pagedList);
        
        return mapping.findForward("list");
    }

    /**
     * システム管理用アカウントを取り除く。
     */
    private AccountList filterSystemAccounts(AccountList orgList) {
        // A null input returns null, not an empty list.
        if(orgList == null) {
            return null;
        }
        
        AccountList filtered = new AccountList();
        List<Account> objList = orgList.getObjectList();
        for(int i=0; i<objList.size(); i++) {
            Account account = objList.get(i);
            // Keeps ids at or above 11001001; for example 11001000 is dropped and 11001001 is
            // kept.
            if(account.getId() >= 11001001) {
                filtered.add(account);
            }
        }
        
        return filtered;
    }

    /**
     * Sorts the manager's object list in place, ascending by login id, reverses it for any order
     * other than 1, and wraps it in a new AccountList.
     */
    private AccountList sortByLoginId(AccountList accounts, int order) {
        List<Account> objList = accounts.getObjectList();
        Collections.sort(objList, loginIdComparator);
         
        if(order != 1) {
            Collections.reverse(objList);
        }
         
        return new AccountList(objList);
    }
    /**
     * Works like sortByLoginId but orders by name.
     */
    private AccountList sortByName(AccountList accounts, int order) {
        List<Account> objList = accounts.getObjectList();
        Collections.sort(objList, nameComparator);
        
        if(order != 1) {
            Collections.reverse(objList);
        }
        
        return new AccountList(objList);
    }
    
    /**
     * Compares login ids with String.compareTo; an account with a null login id is placed before
     * one that has a login id.
     */
    private static Comparator<Account> loginIdComparator = new Comparator<Account>() {
        public int compare(Account first, Account second) {
            if(first.getLoginId() == null || second.getLoginId() == null) {
                if(first.getLoginId() != null) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                return first.getLoginId().compareTo(second.getLoginId());
            }
        }
    };
    
    /**
     * Uses plain String.compareTo on names, so the order is case-sensitive and follows UTF-16 code
     * units.
     */
    private static Comparator<Account> nameComparator = new Comparator<Account>() {
        public int compare(Account first, Account second) {
            return first.getName().compareTo(second.getName());
        }
    };
    
    /**
     * GET fills the form from the stored account. POST with action commit saves the account if the
     * input is valid, and POST with action delete removes it. Every other case, including a commit
     * that fails validation, shows the editAccount page again with the messages recorded.
     */
    public ActionForward edit(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(! SessionValidator.getRequestAccount().isSystemAdministrator()) {
            throw new ActionErrorException("EditAccount.message.noRightToAccess", "HBK");
        }

        EditAccountForm actionForm = (EditAccountForm) _actionForm;
        StandaloneAccount account = (StandaloneAccount) getAccountManager().getAccountInstance(actionForm.getAccountId());
               
        // Only existing type-1 accounts may be edited; a missing id or any other type gives
        // noSuchAccount.
        if(account == null || account.getType() != 1) {
            throw new ActionErrorException("EditAccount.message.noSuchAccount", "HBK");
        }
        
        if("GET".equals(request.getMethod())) {
            copyToActionForm(actionForm, account);
        } else if("POST".equals(request.getMethod())) {
            if("commit".equals(actionForm.getAction())) {
                ActionForward forward = doCommit(mapping, actionForm, request, response, account);
                // A null forward means validation failed, so control falls through and the form is
                // shown again with its messages.
                if(forward != null) {
                    return forward;
                }
            }
            if("delete".equals(actionForm.getAction())) {
                return doDelete(mapping, actionForm, request, response, account);
            }
        }
        return mapping.findForward("editAccount");
    }
    
    /**
     * Returns null on invalid input so that edit can show the form again. On success it copies the
     * form onto the account, saves it with updateAccount and sends the caller to returnToSummary.
     */
    private ActionForward doCommit(ActionMapping mapping, EditAccountForm actionForm, HttpServletRequest request, HttpServletResponse response, StandaloneAccount account) throws Exception {
        if(isValidParameters(actionForm, getActionMessages(request), account)) {
            setAccountProperties(account, actionForm);
            getAccountManager().updateAccount(account);
            if(log.isInfoEnabled()) {
                log.info("Update account(accountId="+ account.getId() + ")");
            }
            return mapping.findForward("returnToSummary");
        } else {
            return null;
        }
    }
    
    /**
     * Deletes with no checks beyond the permission and type tests already made in edit.
     */
    private ActionForward doDelete(ActionMapping mapping, EditAccountForm actionForm, HttpServletRequest request, HttpServletResponse response, StandaloneAccount account) throws Exception {
        getAccountManager().delete(account);
        if(log.isInfoEnabled()) {
            log.info("Delete account(accountId="+ account.getId() + ")");
        }
        return mapping.findForward("returnToSummary");
    }

    public ActionForward add(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Account account = SessionValidator.getRequestAccount();

        if(! account.isSystemAdministrator()) {
            throw new ActionErrorException("EditAccount.message.noRightToAccess", "HBK");
        }

        EditAccountForm actionForm = (EditAccountForm) _actionForm;
        // All three conditions must hold, and isValidParameters is evaluated last, so messages are
        // recorded only for a committed POST. Passing null as the account makes the login id
        // uniqueness check always run.
        if("POST".equals(request.getMethod()) && "commit".equals(actionForm.getAction()) && isValidParameters(actionForm, getActionMessages(request), null)) {
            // The account from newAccount(0) takes its fields from the form and is saved with
            // updateAccount; the log line is the same one edits write.
            StandaloneAccount newAccount = getAccountManager().newAccount(0);
            setAccountProperties(newAccount, actionForm);
            getAccountManager().updateAccount(newAccount);
            if(log.isInfoEnabled()) {
                log.info("Update account(accountId="+ newAccount.getId() + ")");
            }
            return mapping.findForward("returnToSummary");
        }
        
        // A GET and a failed commit both end here and show the add form.
        return mapping.findForward("addNewAccount");
    }

    /**
     * The checks are combined with &= rather than &&, so every validator runs and each bad field
     * gets its own message, not only the first. Any exception, for example from the login id
     * lookup, is logged and makes the whole form invalid.
     */
    private boolean isValidParameters(EditAccountForm actionForm, ActionMessages actionMessages, StandaloneAccount account) {
        boolean valid = true;
        
        try {
            valid &= isValidLoginId(actionForm, actionMessages, account);
            valid &= isValidPassword(actionForm, actionMessages, account);
            valid &= isValidName(actionForm, actionMessages, account);
            valid &= isValidMemo(actionForm, actionMessages, account);
            valid &= isValidEmail(actionForm, actionMessages, account);
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            valid = false;
        }

        return valid;
    }

    private boolean isValidLoginId(EditAccountForm actionForm, ActionMessages actionMessages, StandaloneAccount account) throws Exception {
        boolean valid = true;
        if(actionForm.getLoginId() == null || actionForm.getLoginId().length() == 0) {
            actionMessages.add("loginId", new ActionMessage("EditAccount.message.noLoginId"));
            valid = false;
        } else {
            // The id is converted with KanaConverter.hankakuConvert and written back to the form,
            // so the length check, the uniqueness check and the save all use the converted value.
            String loginId = KanaConverter.hankakuConvert(actionForm.getLoginId());
            actionForm.setLoginId(loginId);

            // The limit is 120, as measured by StringUtil.getUtf8Length.
            if(StringUtil.getUtf8Length(actionForm.getLoginId()) > 120) {
                actionMessages.add("loginId", new ActionMessage("EditAccount.message.tooLongString"));
                valid = false;
            }
            
            // Uniqueness is checked only for a new account or a changed id, so keeping your own id
            // is not reported as taken. The check also runs only when the length check passed,
            // which avoids a lookup for an id already rejected.
            if((account == null || (! actionForm.getLoginId().equals(account.getLoginId()))) && valid) {
                if(getAccountManager().findByLoginId(actionForm.getLoginId()) != null) {
                    actionMessages.add("loginId", new ActionMessage("EditAccount.message.loginIdAlreadyExist"));
                    valid = false;
                }
            }
        }
        
        return valid;
    }

    private boolean isValidPassword(EditAccountForm actionForm, ActionMessages actionMessages, StandaloneAccount account) throws Exception {
        boolean valid = true;

        // A blank password is valid here; setAccountProperties then leaves the stored password
        // unchanged.
        if(actionForm.getPassword() != null && actionForm.getPassword().length() > 0) {
            if(StringUtil.getUtf8Length(actionForm.getPassword()) > 480) {
                actionMessages.add("password", new ActionMessage("EditAccount.message.tooLongString"));
                valid = false;
            }
        }

        return valid;
    }

    private boolean isValidName(EditAccountForm actionForm, ActionMessages actionMessages, StandaloneAccount account) {
        boolean valid = true;

        // Name is required and limited to 480; phonetic name is optional with the same limit, and
        // both failures can be reported together.
        if(actionForm.getName() == null || actionForm.getName().length() == 0) {
            actionMessages.add("name", new ActionMessage("EditAccount.message.noName"));
            valid = false;
        } else {
            if(StringUtil.getUtf8Length(actionForm.getName()) > 480) {
                actionMessages.add("name", new ActionMessage("EditAccount.message.tooLongString"));
                valid = false;
            }
        }

        if(actionForm.getPhoneticName() != null && actionForm.getPhoneticName().length() > 0) {
            if(StringUtil.getUtf8Length(actionForm.getPhoneticName()) > 480) {
                actionMessages.add("phoneticName", new ActionMessage("EditAccount.message.tooLongString"));
                valid = false;
            }
        }

        return valid;
    }

    private boolean isValidMemo(EditAccountForm actionForm, ActionMessages actionMessages, StandaloneAccount account) {
        boolean valid = true;

        // Optional description, limited to 2000 as measured by StringUtil.getUtf8Length.
        if(actionForm.getDescription() != null && actionForm.getDescription().length() > 0) {
            if(StringUtil.getUtf8Length(actionForm.getDescription()) > 2000) {
                actionMessages.add("description", new ActionMessage("EditAccount.message.tooLongString"));
                valid = false;
            }
        }

        return valid;
    }

    private boolean isValidEmail(EditAccountForm actionForm, ActionMessages actionMessages, StandaloneAccount account) {
        boolean valid = true;

        // Optional email, limited to 120; its format is not checked.
        if(actionForm.getEmail() != null && actionForm.getEmail().length() > 0) {
            if(StringUtil.getUtf8Length(actionForm.getEmail()) > 120) {
                actionMessages.add("email", new ActionMessage("EditAccount.message.tooLongString"));
                valid = false;
            }
        }
        
        return valid;
    }
    
    /**
     * Every save forces type 1 and resets time zone and locale to the system defaults. The locale
     * must be set first, because name, phonetic name and description are stored under
     * account.getLocale(). Name and phonetic name are also stored through setNameKanji and
     * setNameKana.
     */
    private void setAccountProperties(StandaloneAccount account, EditAccountForm actionForm) {
        account.setType(1);
        account.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
        account.setLocale(Application.getHibikiApplication().getSystemLocale());
        account.setLoginId(actionForm.getLoginId());
        account.setName(account.getLocale(), actionForm.getName());
        account.setNameKanji(actionForm.getName());
        account.setPhoneticName(account.getLocale(), actionForm.getPhoneticName());
        account.setNameKana(actionForm.getPhoneticName());
        account.setDescription(account.getLocale(), actionForm.getDescription());
        account.setEmail(actionForm.getEmail());
        
        if((actionForm.getPassword() != null) && (actionForm.getPassword().length() > 0)) {
            account.setPassword(actionForm.getPassword());
        }
    }

    /**
     * Copies only the fields the edit page shows; the password is not copied back to the form.
     */
    private void copyToActionForm(EditAccountForm actionForm, StandaloneAccount account) {
        actionForm.setLoginId(account.getLoginId());
        actionForm.setName(account.getName());
        actionForm.setPhoneticName(account.getPhoneticName());
        actionForm.setDescription(account.getDescription());
        actionForm.setEmail(account.getEmail());
    }
    
}
