/*
 * Administers type-2 group accounts for system administrators: list searches for or loads groups,
 * then sorts and pages them, while add and edit share editGroup. editGroup keeps the group's
 * member list in the HTTP session between requests. A GET seeds the list, empty for a new group or
 * the stored members otherwise; each response that shows the page stores it under
 * HBK_ACCOUNT_GROUP_MEMBERS; and the next POST reads it back. A valid commit writes the group and
 * its members in one database transaction. The standalone account manager is resolved once and
 * cached in a static field.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.util.UUID;

public class EditGroupAction extends HibikiDispatchAction {
    private static Log log = LogFactory.getLog(EditGroupAction.class);

    /**
     * Shared by every instance; getAccountManager fills it lazily.
     */
    private static StandaloneAccountManager accountManager = null;

    private static final String NUM_PAGES = "numOfPages";
    private static final String REQ_GROUPS = "accountGroups";
    private static final int numPerPage = 20;

    /**
     * Takes the standalone manager out of an aggregate manager, or uses the application's manager
     * directly when it is standalone; otherwise it returns null and tries again on the next call.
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
        Account viewer = SessionValidator.getRequestAccount();

        if(! viewer.isSystemAdministrator()) {
            throw new ActionErrorException("EditAccount.message.noRightToAccess", "HBK");
        }

        EditGroupForm actionForm = (EditGroupForm) _actionForm; 

        AccountList groups = null; 
        // Unlike the account list, the search key is split only on ASCII spaces, so a full-width
        // space stays inside a keyword.
        if(actionForm.getSearchKey() != null) {
            String[] keywords = actionForm.getSearchKey().split(" ");
            groups = getAccountManager().findByName(keywords, 0, 2);
        } else {
            groups = getAccountManager().findByType(2);
        }
        
        // ソート
        SortBean sort = actionForm.getSort();
        // An empty sort key defaults to name with order 1, and the check below then sorts by it in
        // the same request.
        if(sort.getKey() == null || sort.getKey().length() == 0) {
            sort.setKey("name");
            sort.setOrder(1);
        } 
        
        // Name is the only sort key used; any order other than 1 means descending.
        if("name".equals(sort.getKey())) {
            groups = sortByName(groups, sort.getOrder());
        }
        
        // ページング機能の実装 
        int numOfPages = 0;
        // Same page count as the account list: 0 groups give 1 page, 20 give 1, 21 give 2.
        if(groups.size() > 0 && groups.size() % numPerPage == 0) {
            numOfPages = groups.size()/numPerPage;
        } else {
            numOfPages = (groups.size()/numPerPage)+1;
        }
        
        // The form's page number is reduced by one before pagedList, so page 1 becomes 0.
        AccountList pagedList = groups.pagedList(actionForm.getPage() - 1, numPerPage);

        request.setAttribute(NUM_PAGES, numOfPages);
        request.setAttribute(REQ_GROUPS, pagedList);
        
        return mapping.findForward("list");
    }

    /**
     * Sorts the manager's list in place by name and reverses it when order is not 1.
     */
    private AccountList sortByName(AccountList groups, int order) {
        List<Account> objList = groups.getObjectList();
        Collections.sort(objList, nameComparator);
        
        if(order != 1) {
            Collections.reverse(objList);
        }
        
        return new AccountList(objList);
    }

    /**
     * Case-sensitive String.compareTo on group names.
     */
    private static Comparator<Account> nameComparator = new Comparator<Account>() {
        public int compare(Account first, Account second) {
            return first.getName().compareTo(second.getName());
        }
    };
    
    public ActionForward add(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return editGroup(mapping, _actionForm, request, response, true);
    }
    
    public ActionForward edit(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return editGroup(mapping, _actionForm, request, response, false);
    }
    
    /**
     * Session key under which editGroup keeps the member list between requests.
     */
    private static final String HBK_ACCOUNT_GROUP_MEMBERS = "HBK_ACCOUNT_GROUP_MEMBERS";
    public ActionForward editGroup(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response, boolean add) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        Session session = SessionValidator.getRequestSession();

        if(! account.isSystemAdministrator()) {
            throw new ActionErrorException("EditAccount.message.noRightToAccess", "HBK");
        }

        EditGroupForm actionForm = (EditGroupForm) _actionForm;
        
        StandaloneAccount group = null;
        // Only edit loads the stored group; for add it stays null until a valid commit creates it.
        if(! add) {
            group = (StandaloneAccount) getAccountManager().getAccountInstance(actionForm.getAccountId());
        }
         
        AccountList members = null;
        // On GET the member list starts fresh: empty for add, or the group's subordinate accounts
        // from getSubordinateAccountList(1) for edit.
        if("GET".equals(request.getMethod())) {
            if(add) {
                members = new AccountList();
            } else {
                copyToActionForm(actionForm, group);
                members = group.getSubordinateAccountList(1);
            }
        } else {
            // Any request that is not a GET depends on an earlier response in the same session
            // having stored the list under HBK_ACCOUNT_GROUP_MEMBERS. The group itself is removed
            // so it cannot be saved as its own member.
            members = (AccountList) session.getAttribute(HBK_ACCOUNT_GROUP_MEMBERS);
            if(group != null && members.contains(group)) {
                members.remove(group);
            }
        }
        // From here on, members are read from the form, not from this local.
        actionForm.setMembers(members);
        
        if("POST".equals(request.getMethod())) {
            if("commit".equals(actionForm.getAction())) {
                // Validation is given null as the group; the group rules do not use it.
                if(isValidParameters(actionForm, getActionMessages(request), null)) {
                    if(add) {
                        group = getAccountManager().newAccount(0);
                    }
                    // Runs before the transaction, so every form that passes validation overwrites
                    // the type, login id, locale and texts.
                    setGroupProperties(group, actionForm);
                    DatabaseSession db = null;
                    try {
                        db = Application.getHibikiApplication().getDatabaseSession();
                        // updateAccount and setMembers share one transaction, so a failure in
                        // either rolls back both. The exception is rethrown after rollback, and
                        // the database session is closed in finally.
                        db.beginTransaction();
                        
                        getAccountManager().updateAccount(db, group);
                        getAccountManager().setMembers(db, group, actionForm.getMembers());
                        
                        db.commit();
                    } catch(Exception e) {
                        if(db != null) {
                            db.rollback();
                        }
                        throw e;
                    } finally {
                        if(db != null) {
                            db.close();
                        }
                    }
                    if(log.isInfoEnabled()) {
                        log.info("Update group account(accountId="+ group.getId() + ")");
                    }
                    return mapping.findForward("returnToSummary");
                }
            } else if("delete".equals(actionForm.getAction())) {
                // Delete uses the group loaded for edit and runs without validation.
                getAccountManager().delete(group);
                if(log.isInfoEnabled()) {
                    log.info("Delete group account(accountId="+ group.getId() + ")");
                }
                return mapping.findForward("returnToSummary");
            }
        }
        
        // Reached on GET, on a failed commit and on any other action; storing the members here
        // lets the next POST pick them up.
        session.setAttribute(HBK_ACCOUNT_GROUP_MEMBERS, actionForm.getMembers());

        if(add) {
            return mapping.findForward("addNewGroup");
        }
        return mapping.findForward("editGroup");
    }

    /**
     * Copies only the texts; members are handled separately through the session.
     */
    private void copyToActionForm(EditGroupForm actionForm, StandaloneAccount group) {
        actionForm.setName(group.getName());
        actionForm.setPhoneticName(group.getPhoneticName());
        actionForm.setDescription(group.getDescription());
    }

    /**
     * Each save sets type 2, the system locale and time zone, and a fresh random UUID as login id,
     * so an edited group gets a new login id every time. Name and description are stored both
     * plainly and under the locale; phonetic name is stored only under the locale.
     */
    private void setGroupProperties(StandaloneAccount group, EditGroupForm actionForm) {
        Locale locale = Application.getHibikiApplication().getSystemLocale();
        TimeZone timeZone = Application.getHibikiApplication().getSystemTimeZone();
        
        group.setType(2);
        group.setLoginId(new UUID().toString());
        group.setLocale(locale);
        group.setTimeZone(timeZone);
        group.setName(actionForm.getName());
        group.setName(locale, actionForm.getName());
        group.setPhoneticName(locale, actionForm.getPhoneticName());
        group.setDescription(actionForm.getDescription());
        group.setDescription(locale, actionForm.getDescription());
    }

    /**
     * Name is required, at most 480 as measured by StringUtil.getUtf8Length; description is
     * optional up to 2000, and phonetic name is optional up to 480. All checks run, so every
     * failing field gets its message.
     */
    private boolean isValidParameters(EditGroupForm actionForm, ActionMessages actionMessages, StandaloneAccount group) {
        boolean valid = true;
        if(actionForm.getName() == null || actionForm.getName().length() == 0) {
            actionMessages.add("name", new ActionMessage("EditStoreGroup.message.noName"));
            valid = false;
        } else {
            if(StringUtil.getUtf8Length(actionForm.getName()) > 480) {
                actionMessages.add("name", new ActionMessage("EditStoreGroup.message.tooLongString"));
                valid = false;
            }
        }

        if(actionForm.getDescription() != null && actionForm.getDescription().length() > 0) {
            if(StringUtil.getUtf8Length(actionForm.getDescription()) > 2000) {
                actionMessages.add("description", new ActionMessage("EditStoreAccount.message.tooLongString"));
                valid = false;
            }
        }

        if(actionForm.getPhoneticName() != null && actionForm.getPhoneticName().length() > 0) {
            if(StringUtil.getUtf8Length(actionForm.getPhoneticName()) > 480) {
                actionMessages.add("phoneticName", new ActionMessage("EditStoreGroup.message.tooLongString"));
                valid = false;
            }
        }

        return valid;
    }

}
