/*
 * Serves a Struts dispatch action behind a mobile-style account picker: it renders an account
 * tree, a role list and a keyword search, and keeps the picked accounts in the session between
 * requests. Every page handler first runs actionInitial, then reads the picked list from the
 * session under "selectedAccounts_" plus the selector name, so that one list per selector name
 * survives across calls. Tree and role pages build AccountTreeData from AccountData nodes for the
 * view. updateCandidate and commitCandidate change or save that list and answer with JSON written
 * straight to the response. Both run the size check for "js" selectors.
 */
package jp.co.fenritia.insuite.common.action;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.action.params.Params;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.SPAccountSelectorForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * アカウントセレクター
 */
public class SPAccountSelectorAction extends HibikiDispatchAction {

  private static final String SELECTED_ACCOUNTS = "selectedAccounts";
  private static final String CANDIDATE_LIST = "candidateList";
  /**
   * Lazily loaded upper bound for "js" selectors, read once from the system configuration by
   * getMaxSelectableAccountForJS and shared by every request this action instance serves.
   */
  private Integer maxSelectableAccountForJS = null;
  
  @Override
  public String defaultFunctionName() {
    // Requests that name no dispatch method go to custom, which shows the tree page.
    return "custom";
  }

  public ActionForward custom(ActionMapping mapping, ActionForm baseForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return tree(mapping, baseForm, request, response);
  }

  /**
   * Must run before a page handler reads the form's selector name: it fills the extra parameters,
   * exposes the disabled/restricted settings to the view and defaults an empty selector name to
   * "accountSelector". That name is part of the session key for the picked list.
   */
  private void actionInitial(ActionMapping mapping, SPAccountSelectorForm actionForm,
      HttpServletRequest request, HttpServletResponse response) {
    parseExtraParams(mapping, actionForm, request, response);
    setConfigSettingToRequest(request);

    if (StringUtils.isEmpty(actionForm.getSelectorName())) {
      actionForm.setSelectorName("accountSelector");
    }
  }

  /**
   * Shows roles under the role root that belongs to the viewer's root account. With context
   * "refresh" and a non-root current id it renders that account's subtree as the "_tree" fragment.
   * Otherwise it lists the top-level type-4 accounts.
   */
  public ActionForward role(ActionMapping mapping, ActionForm baseForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    SPAccountSelectorForm actionForm = (SPAccountSelectorForm)baseForm;
    request.setAttribute("actionForm", actionForm);
    AccountManager accountManager = getAccountManager(actionForm);
    Locale locale = SessionValidator.getRequestLocale();
    Account viewer = SessionValidator.getRequestAccount();
    boolean canSelectRestricted  = AccountSelectorAction.canSelectRestrictedAccounts();

    actionInitial(mapping, actionForm, request, response);
    AccountList candidate = getCurrentSelectedCandidateList(request, actionForm);
    request.setAttribute(CANDIDATE_LIST, candidate);

    // 閲覧者のルートアカウントに対応するロールのルートを求める
    int [] rootAccounts = accountManager.getRootAccounts();
    // Stays 0 when no entry of getRootAccounts equals the viewer's root account. In that case the
    // role root id used below is 0.
    int roleParentId = 0;
    for (int rootAccount : rootAccounts) {
      if (viewer.getRootAccount() == rootAccount) {
        roleParentId = accountManager.getRoleRootAccount(rootAccount);
      }
    }

    if (StringUtils.equals(actionForm.getContext(), "refresh") && actionForm.getCurrentAccountId() != roleParentId) {
          Account rootAccount = accountManager.getAccountInstance(actionForm.getCurrentAccountId());
          AccountList crumbList = accountManager.createAccountList();
          // For a type-4 account the role root is handed in as a fallback crumb. generateTreeData
          // uses it only when walking up from this account yields no ancestors.
          if (rootAccount.getType() == 4) {
            crumbList.add(accountManager.getAccountInstance(roleParentId));
          }
    
          // 選択から発生した場合の処理
          if (rootAccount.canSeeSubordinate(viewer)) {
            AccountTreeData treeData = generateTreeData(rootAccount, candidate, actionForm, crumbList);
            request.setAttribute("treeData", treeData);
          }
    } else {
          // Resets the form so the page treats the role root as the current position.
          actionForm.setCurrentAccountId(roleParentId);
          AccountList gradeList = accountManager.findByType(4);
          // The role root itself is dropped so only the accounts under it are listed. Unless
          // disabled accounts are to be shown, only status-0 accounts are kept.
          gradeList.removeId(roleParentId);
          if (!actionForm.getDisplayDisabledAccount()) {
            gradeList = filterAccountByStatus(accountManager, gradeList, 0);
          }
          AccountTreeData treeData = new AccountTreeData();
          for (Account a : gradeList.getObjectList()) {
            AccountData ad = toAccountData(a, actionForm.getType(), locale);
            if (a.getType() != 1) {
              // Asks for this account's direct subordinates only to decide whether the view should
              // show an expand marker.
              AccountList childList = getTreeChildrenForAccount(a, true, 0, 1, actionForm.getDisplayDisabledAccount(), canSelectRestricted);
              ad.hasChildren = !childList.isEmpty();
            } else {
              ad.hasChildren = false;
            }
            if (candidate.contains(a.getId())) {
              ad.selected = true;
            }
            treeData.addChild(ad);
          }
        request.setAttribute("treeData", treeData);
    }
    if (StringUtils.equals(actionForm.getContext(), "refresh")) {
      return mapping.findForward("_tree");
    }
    return mapping.findForward("role");
  }
  
  /**
   * Shows the search form, or with context "doSearch" runs the search and forwards to "result". An
   * empty keyword gives a result page without the "searchResult" attribute.
   */
  public ActionForward search(ActionMapping mapping, ActionForm baseForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    SPAccountSelectorForm actionForm = (SPAccountSelectorForm)baseForm;
    request.setAttribute("actionForm", actionForm);
    AccountManager accountManager = getAccountManager(actionForm);
    Locale locale = SessionValidator.getRequestLocale();

    actionInitial(mapping, actionForm, request, response);
    AccountList candidate = getCurrentSelectedCandidateList(request, actionForm);
    request.setAttribute(CANDIDATE_LIST, candidate);
    if (StringUtils.equals(actionForm.getContext(), "doSearch")) {
      AccountList result = accountManager.createAccountList();
      if (StringUtils.isNotEmpty(actionForm.getKeyword())) {
        String [] keywords = actionForm.getKeyword().split("[ 　]+");
        AccountList groupResult = null;
        AccountList projectResult = null;
        AccountList roleResult = null;
        // Each target maps to an account type passed to findByName: "group" 2, "project" 3, "role"
        // 4, users 1. Enabled entries are those with status 0.
        if (actionForm.hasSearchTarget("group")) {
          groupResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 2, 2);
          result.merge(filterAccountByStatus(accountManager, groupResult, 0)); 
        }
        if (actionForm.hasSearchTarget("project")) {
          projectResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 3, 2);
          result.merge(filterAccountByStatus(accountManager, projectResult, 0));    
        }
        if (actionForm.hasSearchTarget("role")) {
          roleResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 4, 2);
          result.merge(filterAccountByStatus(accountManager, roleResult, 0));    
        }        
        // The disabled-group target reuses any lookup already made above and fetches only the
        // missing ones. It then adds the status-8 entries of all three types, so disabled projects
        // and roles come along with disabled groups.
        if (actionForm.hasSearchTarget("disabledGroup")) {
          if(groupResult == null)
            groupResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 2, 2);
          if(projectResult == null)
            projectResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 3, 2);          
          if(roleResult == null)
            roleResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 4, 2);
          result.merge(filterAccountByStatus(accountManager, groupResult, 8)); 
          result.merge(filterAccountByStatus(accountManager, projectResult, 8));    
          result.merge(filterAccountByStatus(accountManager, roleResult, 8));            
        }
        if (actionForm.hasSearchTarget("user") || actionForm.hasSearchTarget("restrictedUser") || actionForm.hasSearchTarget("disabledUser")) {
          // One user lookup serves all three user targets. Each ticked target adds the entries
          // with its own status: 0 for users, 1 for restricted and 8 for disabled.
          AccountList userResult = accountManager.findByName(keywords, actionForm.getSearchCondition(), 1, 2);
          if (actionForm.hasSearchTarget("user"))  
            result.merge(filterAccountByStatus(accountManager, userResult, 0));                
          if (actionForm.hasSearchTarget("restrictedUser"))
            result.merge(filterAccountByStatus(accountManager, userResult, 1));
          if (actionForm.hasSearchTarget("disabledUser")) 
            result.merge(filterAccountByStatus(accountManager, userResult, 8)); 
        }
        
        // Each hit is flagged as selected when it is already in the session's picked list, so the
        // result page can show it as checked.
        List<AccountData> resultCandidate = Lists.newArrayList();
        for (Account a : result.getObjectList()) {
          AccountData ad = toAccountData(a, actionForm.getType(), locale);
          if (candidate.contains(a.getId())) {
            ad.selected = true;
          }
          resultCandidate.add(ad);
        }
        request.setAttribute("searchResult", resultCandidate);
      }      
      return mapping.findForward("result");
    } else {
      return mapping.findForward("search"); 
    }
  }
  
  //アカウントリストを条件で絞り込み
  private AccountList filterAccountByStatus(AccountManager accountManager, AccountList result, final int filterStatus) {
    AccountList list = accountManager.createAccountList();
    list.addAll((Collection) Collections2.filter(result.getObjectList(), new Predicate<Account>()
        {
          @Override
          public boolean apply(Account input) {
            return input.getStatus() == filterStatus;
          }
        }));
    return list;
  }

  /**
   * Applies only when the selector type is "js" (any case). A list larger than the configured
   * maximum saves a tooManyAccounts error message on the request and returns false.
   */
  protected boolean validationCheckForJS(SPAccountSelectorForm actionForm, HttpServletRequest request, AccountList selected) {
    if ("js".equalsIgnoreCase(actionForm.getSelectorType()) && selected.size() > getMaxSelectableAccountForJS()) {
      ActionMessages messages = new ActionMessages();
      messages.add("error", new ActionMessage("accountSelector.message.tooManyAccounts", selected.size(), getMaxSelectableAccountForJS()));
      saveMessages(request, messages);
      return false;
    }
    return true;
  }

  /**
   * Double-checked lazy load of the "system.account.selector.js-selectable" setting, which
   * defaults to 200. If reading the configuration throws, the error is logged, the field stays
   * null and 200 is returned, so the load is tried again on the next call.
   */
  private Integer getMaxSelectableAccountForJS() {
    if (maxSelectableAccountForJS == null) {
      synchronized(this) {
        if (maxSelectableAccountForJS == null) {
          try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            maxSelectableAccountForJS = config.getInteger("system.account.selector.js-selectable", 200);
          } catch (Exception e) {
            log.error(null, e);
          }
        }
      }
    }
    return maxSelectableAccountForJS != null ? maxSelectableAccountForJS : 200;
  }



  /**
   * 選択者の候補をコミットする
   * validationCheck が失敗の場合は JSON の validationCheck に false が返る
   */
  public ActionForward commitCandidate(ActionMapping mapping, ActionForm baseForm, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // The picked list is stored here under the bare selector name. That is a separate attribute
    // from the "selectedAccounts_" key that the other handlers read and write.
    Session session = SessionValidator.getSession(request);
    SPAccountSelectorForm actionForm = (SPAccountSelectorForm)baseForm;
    AccountList candidate = getCurrentSelectedCandidateList(request, actionForm);
    session.setAttribute(actionForm.getSelectorName(), candidate);

    boolean validationCheck = validationCheckForJS(actionForm, request, candidate);

    response.setContentType("application/json");
    JSONObject json = new JSONObject();
    json.put("validationCheck", validationCheck);
    if (!validationCheck) {
      json.put("errorMsg", getValidationCheckErrorMessage(candidate));
    }
    // The JSON goes straight to the response as UTF-8, and null is returned so that Struts
    // performs no forward.
    Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
    o.write(json.toString());
    o.flush();
    return null;
  }

  /**
   * Builds the same tooManyAccounts text for the JSON reply in the request locale, with the list
   * size and the limit as arguments. For example, with 250 picked and a limit of 200 the arguments
   * are 250 and 200.
   */
  private String getValidationCheckErrorMessage(AccountList candidate) {
    HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
    return text.get("accountSelector.message.tooManyAccounts", null, candidate.size(), getMaxSelectableAccountForJS());
  }

  //セッションから選択者リストを取り出す
  private AccountList getCurrentSelectedCandidateList(HttpServletRequest request,
      SPAccountSelectorForm actionForm) throws Exception {
    Session session = SessionValidator.getSession(request);
    AccountManager accountManager = getAccountManager(actionForm);

    AccountList candidate = (AccountList) session.getAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelectorName());
    if (candidate == null) {
      candidate = accountManager.createAccountList();
    }
    return candidate;
  }

  /**
   * Adds or removes one account id in the session's picked list and replies with the updated list
   * as JSON. Ids that were dropped go in "uncheckList" so the client can uncheck them.
   */
  public ActionForward updateCandidate(ActionMapping mapping, ActionForm baseForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    SPAccountSelectorForm actionForm = (SPAccountSelectorForm)baseForm;
    Session session = SessionValidator.getSession(request);
    AccountManager accountManager = getAccountManager(actionForm);
    setConfigSettingToRequest(request);

    //選択者リストをセッションから取得する
    AccountList candidate = getCurrentSelectedCandidateList(request, actionForm);

    JSONArray removeArr = new JSONArray();
    // An id of 0 or below changes nothing, but the list is still filtered, saved and returned
    // below.
    if (actionForm.getCandidateId() > 0) {
      if (StringUtils.equals(actionForm.getContext(), "add")) {
        candidate.add(actionForm.getCandidateId());
        if (actionForm.getMaxSelected() > 0) {
          // When a maximum is set, entries at position 0 are dropped until the size fits. For
          // example, with maxSelected 2, the list [5, 7] and an add of 9, the loop removes
          // whichever id sits at position 0 after the add and reports it in uncheckList.
          while (candidate.size() > actionForm.getMaxSelected()) {
            removeArr.put(new JSONObject().put("id", candidate.getId(0)));
            candidate.remove(0);
          }
        }
      } else {
        // Removal is refused while the list is at or below minSelected. The id then stays, and it
        // is not reported as removed.
        if (candidate.size() > actionForm.getMinSelected()) {
          candidate.removeId(actionForm.getCandidateId());
          removeArr.put(new JSONObject().put("id", actionForm.getCandidateId()));
        }
      }
    }

    // The list is sorted when the global setting asks for it or the selector is a "js" one.
    // Accounts the viewer may not see are filtered out before the list is saved and sent.
    boolean isNeedSort = AccountSelectorAction.isSortSelectedList() || 
        ("js".equalsIgnoreCase(actionForm.getSelectorType()));
    candidate = AccountSelectorAction.filterInvisibleAccount(candidate, accountManager, request, isNeedSort);

    session.setAttribute(SELECTED_ACCOUNTS + "_" + actionForm.getSelectorName(), candidate);
    request.setAttribute(CANDIDATE_LIST, candidate);

    boolean validationCheck = validationCheckForJS(actionForm, request, candidate);

    JSONObject json = new JSONObject();
    json.put("result", "OK");
    if (!candidate.isEmpty()) {
      JSONArray al = new JSONArray();
      for (Account a : candidate.getObjectList()) {
        al.put(new JSONObject().put("name", a.getName()).put("id", a.getId())
          .put("type", a.getType()).put("status", a.getStatus()));
      }
      json.put("candidate", al);
    }
    if (!removeArr.isEmpty()) {
      json.put("uncheckList", removeArr);
    }
    if (!validationCheck) {
      json.put("errorMsg", getValidationCheckErrorMessage(candidate));
    }
    response.setContentType("application/json");
    Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");
    o.write(json.toString());
    o.flush();
    return null;
  }

  /**
   * The form is ignored here. Subclasses may override this to pick another manager per form.
   */
  protected AccountManager getAccountManager(SPAccountSelectorForm form) {
    return Application.getHibikiApplication().getAccountManager();
  }

  /**
   * Renders the tree rooted at the form's current account, or at the viewer's primary assigned
   * account when the current id is 0. If the viewer cannot see that account's subordinates, no
   * "treeData" is set.
   */
  public ActionForward tree(ActionMapping mapping, ActionForm baseForm,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    SPAccountSelectorForm actionForm = (SPAccountSelectorForm)baseForm;
    request.setAttribute("actionForm", actionForm);
    actionInitial(mapping, actionForm, request, response);
    Account viewer = SessionValidator.getRequestAccount();

    AccountManager accountManager = getAccountManager(actionForm);

    AccountList candidate = getCurrentSelectedCandidateList(request, actionForm);
    boolean isNeedSort = AccountSelectorAction.isSortSelectedList() || 
        ("js".equalsIgnoreCase(actionForm.getSelectorType()));
    // Same visibility filtering and sort rule as updateCandidate, so the tree shows the same
    // picked list the JSON replies return.
    candidate = AccountSelectorAction.filterInvisibleAccount(candidate, accountManager, request, isNeedSort);
    request.setAttribute(CANDIDATE_LIST, candidate);

    Account rootAccount = null;
    if (actionForm.getCurrentAccountId() == 0) {
      rootAccount = accountManager.getAccountInstance(viewer.getPrimaryAssignedAccount());
    } else {
      rootAccount = accountManager.getAccountInstance(actionForm.getCurrentAccountId());
    }

    if (rootAccount.canSeeSubordinate(viewer)) {
      AccountTreeData treeData = generateTreeData(rootAccount, candidate, actionForm, null);
      request.setAttribute("treeData", treeData);
    }

    if (StringUtils.equals("refresh", actionForm.getContext())) {
      return mapping.findForward("_tree");
    }
    return mapping.findForward("tree");
  }

  /**
   * Copies only the request parameters whose names getExtraParamNames lists, skipping absent or
   * empty ones, into a new Params on the form.
   */
  protected void parseExtraParams(ActionMapping mapping, SPAccountSelectorForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    List<String> names = getExtraParamNames();
    Params extraParams = new Params();
    for (String name : names) {
      String[] values = request.getParameterValues(name);
      if (values != null && values.length > 0) {
        extraParams.setParameter(name, values);
      }
    }
    form.setExtraParams(extraParams);
  }

  /**
   * No extra parameters by default. Subclasses override this to pass more request values through
   * the form.
   */
  protected List<String> getExtraParamNames() {
    List<String> names = new ArrayList<String>();
    return names;
  }
  
  //現在のアカウントの階層構造を取得
  private AccountList getCrumbList(Account root, AccountManager am) throws Exception {
    AccountList crumbList = am.createAccountList();
    crumbList.setSorted(true);
    List<Integer> primaryGroupIds = Lists.newArrayList();
    int groupId = root.getId();
    int topRootId = root.getType() == 4 ? am.getRoleRootAccount(root.getId()) : root.getRootAccount();
    while (groupId != topRootId) {
      Account group = am.getAccountInstance(groupId);
      groupId = group.getPrimaryAssignedAccount();
      primaryGroupIds.add(groupId);
    }
    for (Integer id : Lists.reverse(primaryGroupIds)) {
      crumbList.add(id);
    }
    return crumbList;
  }

  private AccountTreeData generateTreeData(Account rootAccount, AccountList candidate,
      SPAccountSelectorForm actionForm, AccountList crumbList) throws Exception {
    AccountTreeData treeData = new AccountTreeData();
    Locale locale = SessionValidator.getRequestLocale();
    boolean canSelectRestricted  = AccountSelectorAction.canSelectRestrictedAccounts();
    AccountManager am = getAccountManager(actionForm);
    AccountList children = getTreeChildrenForAccount(rootAccount, true, 0, 1, actionForm.getDisplayDisabledAccount(), canSelectRestricted);
    AccountList parents = getCrumbList(rootAccount, am);
    // The caller's crumb list is used only when the walk found no ancestors.
    if (parents.isEmpty() && crumbList != null) {
      parents = crumbList;
    }

    // Crumbs, the root node and the children share the same locale and the same form type for
    // selectability.
    treeData.setCrumbList(parents, locale);

    treeData.root = toAccountData(rootAccount, actionForm.getType(), locale);
    if (candidate.contains(rootAccount.getId())) {
      treeData.root.selected = true;
    }
    //表示順を保障するためにStrictにする
    for (Account a : children.getObjectListStrict()) {
      AccountData ad = toAccountData(a, actionForm.getType(), locale);
      if (candidate.contains(a.getId())) {
        ad.selected = true;
      }
      if (a.getType() != 1) {
        AccountList childList = getTreeChildrenForAccount(a, true, 0, 1, actionForm.getDisplayDisabledAccount(), canSelectRestricted);
        ad.hasChildren = !childList.isEmpty();
      } else {
        ad.hasChildren = false;
      }
      treeData.addChild(ad);
    }
    return treeData;
  }

  /**
   * Sets selectable by mode. Mode 0 allows every type, 1 only type 1, 2 types 2, 3 and 4, and 3
   * only type 2. Any other mode or type leaves it false.
   */
  private void setSelectable(AccountData ad, int type) {
    switch (type) {
    case 0: ad.selectable = true; break;
    case 1:
      if (ad.type == 1) {
        ad.selectable = true;
      }
      break;
    case 2:
      switch (ad.type) {
      case 2:
      case 3:
      case 4:
        ad.selectable = true;
      }
      break;
    case 3:
      if (ad.type == 2) {
        ad.selectable = true;
      }
      break;
    }
  }

  /**
   * Reads the name in the given locale and copies type and status, then decides selectability from
   * the form's mode.
   */
  private AccountData toAccountData(Account a, int type, Locale locale) {
    AccountData ad = new AccountData(a.getId(), a.getName(locale));
    ad.type = a.getType();
    ad.status = a.getStatus();
    setSelectable(ad, type);
    return ad;
  }

  /**
   * Returns the direct subordinates of a type 2, 3 or 4 account after filtering, and an empty list
   * for any other type. Statuses 8 and 9 are dropped unless disabled accounts may be shown. Type-1
   * accounts with status 8 are always dropped, and status 1 is dropped unless restricted accounts
   * may be picked. Every caller passes level 0, so the level/depth test never skips anything.
   */
  private AccountList getTreeChildrenForAccount(Account now, boolean user, int level, int depth, boolean canSelectDisabled, boolean canSelectRestricted) throws Exception {
    AccountList ret = new AccountList();
    //アカウントがユーザーやObj以外の場合余計な処理をしないようにする（パフォーマンスに効いてくる）
    if (now.getType() == 2 || now.getType() == 3 || now.getType() == 4) {
      AccountList subordinates = now.getSubordinateAccountList(1);
      for (Object subordinate : subordinates) {
        Account element = (Account) subordinate;
        if (!canSelectDisabled && (element.getStatus() == 9 || element.getStatus() == 8)) {
          continue;
        }
        if (element.getType() == 1 && element.getStatus() == 8) {
          continue;
        }
        if (!canSelectRestricted && element.getStatus() == 1) {
          continue;
        }
        if (!user && element.getType() == 1) {
          continue;
        }
        if (level > 0 && depth > level) {
          continue;
        }
        ret.add(element);
      }
    }
    return ret;
  }

  private void setConfigSettingToRequest(HttpServletRequest request) {
    // The view reads these request attributes to decide which disabled or restricted entries it
    // may offer.
    request.setAttribute("canSelectDisabled", AccountSelectorAction.canSelectDisabledAccounts());
    request.setAttribute("canSelectRestricted", AccountSelectorAction.canSelectRestrictedAccounts());
  }

  /**
   * View model of one tree page: the node being shown, its direct children in display order, and
   * the path of ancestors above it.
   */
  public class AccountTreeData {
    AccountData root;
    List<AccountData> children = Lists.<AccountData>newArrayList();
    List<AccountData> crumbList =  Lists.<AccountData>newArrayList();

    public List<AccountData> getCrumbList() {
      return crumbList;
    }

    /**
     * Appends to any crumbs already held and leaves type-3 accounts out of the path. These crumb
     * nodes carry only id and name, so their type, status and flags stay at default values.
     */
    void setCrumbList(AccountList parents, Locale locale) {
      for (Account p : parents.getObjectList()) {
        if (p.getType() == 3) {
          continue;
        }
        crumbList.add(new AccountData(p.getId(), p.getName(locale)));
      }
    }

    void addChild(AccountData child) {
      children.add(child);
    }

    public AccountData getRoot() {
      return root;
    }

    public List<AccountData> getChildren() {
      return children;
    }
  }

  /**
   * View node for one account. The action fills its package-private fields directly, and pages
   * read them through the getters.
   */
  public class AccountData {
    int id;
    String name;
    boolean hasChildren;
    int type;
    int status;
    boolean selected;
    boolean selectable;

    public boolean isSelectable() {
      return selectable;
    }
    public boolean isSelected() {
      return selected;
    }
    AccountData(int id, String name) {
      this.id = id;
      this.name = name;
    }

    public int getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public boolean isHasChildren() {
      return hasChildren;
    }

    public int getType() {
      return type;
    }

    public int getStatus() {
      return status;
    }
  }
}
