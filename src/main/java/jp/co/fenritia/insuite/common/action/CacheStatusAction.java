/*
 * Shows account cache statistics on a system admin page. execute rejects requests that are neither
 * API nor system-admin access, then looks for an InsuiteAccountManager, either as the
 * application's manager or inside an aggregate manager. It puts a key-sorted map of cache times
 * and sizes on the request before forwarding to "success".
 */
package jp.co.fenritia.insuite.common.action;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteFastCache;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.ApiAccessFilter;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CacheStatusAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm aForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The permission check runs before the session check, so unauthorised requests fail with
        // an access error.
        if (!ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
            throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
        }
        SessionValidator.verifySession(request);

        InsuiteAccountManager man = findInsuiteAccountManagerInstance();
        // With no Insuite manager, the page gets no accountCacheInfo attribute at all.
        if (man != null) {
            request.setAttribute("accountCacheInfo", getCacheInfo(man));
        }
        return mapping.findForward("success");
    }

    private InsuiteAccountManager findInsuiteAccountManagerInstance() {
        AccountManager man = Application.getHibikiApplication().getAccountManager();
        if (man instanceof InsuiteAccountManager) {
            return (InsuiteAccountManager) man;
        } else if (man instanceof AggregateAccountManager) {
            // TODO: 現概念において、複数のInsuiteAccountManagerの扱いをどうするのか
            return (InsuiteAccountManager) ((AggregateAccountManager) man).getAccountManager(InsuiteAccountManager.class);
        }
        // Any other manager type yields null.
        return null;
    }

    public TreeMap<String, Object> getCacheInfo(InsuiteAccountManager man) {
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        InsuiteFastCache fastCache = man.getFastCache();

        // A TreeMap keeps keys in alphabetical order, so the page iterates the figures in a stable
        // order.
        TreeMap<String, Object> prop = new TreeMap<String, Object>();
        prop.put("currentTime", fm.format(new Date()));
        if (fastCache != null) {
            prop.put("startTime", fm.format(new Date(fastCache.getBornTime())));
            // Expiry is birth time plus cache age, both in milliseconds: born at 10:00:00 with age
            // 600000 gives 10:10:00.
            prop.put("expireTime", fm.format(new Date(fastCache.getBornTime() + fastCache.getCacheAge())));
            prop.put("totalMember", fastCache.getUserMapSize());
            prop.put("totalGroup", fastCache.getGroupMapSize());
            prop.put("totalGroupMember", fastCache.getGroupUserMapSize());
            prop.put("totalGroupPath", fastCache.getGroupParentsMapSize());
        } else {
            prop.put("startTime", "-");
            prop.put("expireTime", "-");
            prop.put("totalMember", 0);
            prop.put("totalGroup", 0);
            prop.put("totalGroupMember", 0);
            prop.put("totalGroupPath", 0);
        }

        // get local account cache statistics
        prop.put("accountCacheSize", man.getAccountCacheSize());
        // The local account and list cache sizes are reported in both branches.
        prop.put("accountListCacheSize", man.getAccountListCacheSize());

        return prop;
    }

}
