/*
 * Presents several account managers as one: init reads a configuration file listing manager
 * classes, builds each one through its public no-argument constructor and registers it with the
 * stored data directory and servlet context. Calls are then routed in registration order in one of
 * three ways: by the ID ranges each manager reports, by the first manager that claims the account
 * or answers non-null, or by asking every manager and merging the answers. The combined range list
 * is the concatenation of every registered manager's ranges.
 */
package jp.co.fenritia.insuite.common.account.aggregate;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * アカウント集約するマネージャクラスです。
 *
 */
public class AggregateAccountManager implements AccountManager {

    /**
     * Logger for this class
     */
    private static Log log = LogFactory.getLog(AggregateAccountManager.class);

    /**
     * 設定ファイル名
     */
    private static final String CONF_XML = "aggregate-account-manager.xml";

    /**
     * マネージャリスト
     */
    private final List<AccountManager> managerList;

    /**
     * アカウントID範囲
     */
    private final List<int[]> idRange;

    /**
     * データディレクトリ
     */
    private String dataDir;

    /**
     * サーブレットコンテキスト
     */
    private ServletContext servletContext;

    /**
     * dataDir and servletContext stay null until init, so a manager added through
     * addAccountManager before init is initialised with nulls.
     */
    public AggregateAccountManager() {
        this.managerList = new ArrayList<AccountManager>(5);
        this.idRange = new ArrayList<int[]>();
        this.dataDir = null;
        this.servletContext = null;
    }

    /**
     * Ranges are inclusive at both ends: with a range {100, 199}, IDs 100 and 199 belong to the
     * manager and 200 does not; a manager with several ranges matches if any one of them does.
     */
    private boolean containAccount(AccountManager accountManager, int accountId) {
        for (int[] range : accountManager.getIdRange()) {
            if (range[0] <= accountId && accountId <= range[1]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Account getAccountInstance(int accountId) throws SQLException {
        // The first manager in registration order whose ranges cover the ID answers; an ID covered
        // by no range yields null without asking any manager.
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            if (containAccount(accountManager, accountId)) {
                return accountManager.getAccountInstance(accountId);
            }
        }
        return null;
    }

    @Override
    public int[] getRootAccounts() throws Exception {
        // Roots are concatenated in manager order, e.g. managers returning {1, 2} and {50} give
        // {1, 2, 50}; duplicates are kept.
        List<Integer> rootAccounts = new ArrayList<>();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            int[] r = accountManager.getRootAccounts();
            for (int j : r) {
                rootAccounts.add(Integer.valueOf(j));
            }
        }
        int[] result = new int[rootAccounts.size()];
        for (int i = 0; i < rootAccounts.size(); i++) {
            result[i] = rootAccounts.get(i);
        }
        return result;
    }

    @Override
    public int getRoleRootAccount(int rootAccountId) throws Exception {
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            if (containAccount(accountManager, rootAccountId)) {
                return accountManager.getRoleRootAccount(rootAccountId);
            }
        }
        // 0 is returned when no manager's range covers the ID.
        return 0;
    }

    @Override
    public void init(String dataDir, ServletContext servletContext) throws Exception {
        InputStream confStream = null;
        // Without a servlet context the file is looked up through the system class loader;
        // otherwise it is read from the class-path root relative to Application.
        if (servletContext == null) {
            confStream = ClassLoader.getSystemResourceAsStream(CONF_XML);
        } else {
            confStream = Application.class.getResourceAsStream("/" + CONF_XML);
        }
        // These are stored before any manager is built because addAccountManager passes these
        // fields to each manager's init.
        this.dataDir = dataDir;
        this.servletContext = servletContext;

        Document dom = XmlTools.parse(confStream);
        Element root = dom.getDocumentElement();
        NodeList nodeList = root.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only direct child elements named manager that carry a class attribute are used, in
            // document order, which sets the routing priority of every loop below.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String name = element.getNodeName();
                if ("manager".equals(name) && element.hasAttribute("class")) {
                    final String className = element.getAttribute("class");
                    try {
                        final Class<?> managerClass = Class.forName(className);
                        final Constructor<?> constructor = managerClass.getConstructor();
                        final AccountManager accountManager = (AccountManager)constructor.newInstance();
                        addAccountManager(accountManager);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * The manager's ranges are copied into idRange before its init runs, so getIdRange must
     * already answer on a freshly constructed manager; init receives whatever dataDir and
     * servletContext this object holds at that moment.
     */
    public void addAccountManager(AccountManager accountManager) throws Exception {
        this.managerList.add(accountManager);
        this.idRange.addAll(accountManager.getIdRange());
        accountManager.init(this.dataDir, this.servletContext);
    }

    /**
     * The backing list is returned without copying, so it reflects managers added later.
     */
    public Collection<AccountManager> getAccountManagers() {
        return this.managerList;
    }

    @Override
    public void terminate() {
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            accountManager.terminate();
        }
    }

    @Override
    public AccountList findByName(String[] keywords, int condition, int type) throws Exception {
        AccountList result = new AccountList();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            result.merge(accountManager.findByName(keywords, condition, type));
        }
        // Results from all managers are merged, marked unsorted and sorted again as one list; the
        // four-argument overload and findByType return the merged list without this step.
        result.setSorted(false);
        AccountList.sort(result, true);
        return result;
    }

    @Override
    public AccountList findByName(String[] keywords, int condition, int type, int searchMethod) throws Exception {
        AccountList result = new AccountList();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            result.merge(accountManager.findByName(keywords, condition, type, searchMethod));
        }
        return result;
    }

    @Override
    public Account findByLoginId(String loginId) throws Exception {
        // Managers are asked in order and the first non-null account wins; null means no manager
        // knows the login ID.
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Account account = accountManager.findByLoginId(loginId);
            if (account != null) {
                return account;
            }
        }
        return null;
    }

    @Override
    public AccountList findByType(int type) throws Exception {
        AccountList result = new AccountList();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            result.merge(accountManager.findByType(type));
        }
        return result;
    }

    @Override
    public List<int[]> getIdRange() {
        // This is the live combined list of every added manager's ranges, in registration order.
        return this.idRange;
    }

    @Override
    public String getInfoUrl(int accountId) {
        // The first non-null URL wins, relying on managers returning null for accounts they do not
        // handle.
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            String location = accountManager.getInfoUrl(accountId);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    public AccountManager getAccountManager(Class<? extends AccountManager> accountManagerClass) {
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            // Only an exact class match counts; an instance of a subclass of the requested class
            // is not returned.
            if (accountManager.getClass().equals(accountManagerClass)) {
                return accountManager;
            }
        }
        return null;
    }

    @Override
    public boolean isMine(Account target) {
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            if (accountManager.isMine(target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void changePassword(Account target, String password) throws Exception {
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            // Only the first manager that claims the account changes the password; if none claims
            // it, the call does nothing.
            if (accountManager.isMine(target)) {
                accountManager.changePassword(target, password);
                break;
            }
        }
    }

    @Override
    public void clearCache(int accountId) {
        // Every manager is told to drop the ID, not only the one whose range covers it.
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            accountManager.clearCache(accountId);
        }
    }

    @Override
    public AccountList createAccountList() {
        return new AccountList();
    }

    @Override
    public Account verifyPassword(String loginId, String password) throws Exception {
        Account user = null;
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            user = accountManager.verifyPassword(loginId, password);
            // 最初に検証に成功したマネージャの結果を採用する
            if (user != null) {
                break;
            }
        }
        // null when every manager rejects the login ID and password.
        return user;
    }

    @Override
    public Map<Integer, String[]> getUserInfoInfo(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        // Entries from all managers go into one map; a later manager's entry replaces an earlier
        // one for the same ID, and a null map from a manager is skipped. The other info and group
        // lookups below merge the same way.
        Map<Integer, String[]> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Map<Integer, String[]> m = accountManager.getUserInfoInfo(gids, locale, indices);
            if (m != null) {
                map.putAll(m);
            }
        }
        return map;
    }

    @Override
    public Map<Integer, String[]> getUserInfoProf(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        Map<Integer, String[]> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Map<Integer, String[]> m = accountManager.getUserInfoProf(gids, locale, indices);
            if (m != null) {
                map.putAll(m);
            }
        }
        return map;
    }

    @Override
    public Map<Integer, String[]> getGroupExtText(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        Map<Integer, String[]> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Map<Integer, String[]> m = accountManager.getGroupExtText(gids, locale, indices);
            if (m != null) {
                map.putAll(m);
            }
        }
        return map;
    }

    @Override
    public Map<Integer, String[]> getGroupExtOpt(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        Map<Integer, String[]> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Map<Integer, String[]> m = accountManager.getGroupExtOpt(gids, locale, indices);
            if (m != null) {
                map.putAll(m);
            }
        }
        return map;
    }

    @Override
    public Map<Integer, String[]> getGroupExtCheck(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        Map<Integer, String[]> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Map<Integer, String[]> m = accountManager.getGroupExtCheck(gids, locale, indices);
            if (m != null) {
                map.putAll(m);
            }
        }
        return map;
    }

    @Override
    public Map<Integer, String[]> getGroupExtTextarea(Collection<Integer> gids, Locale locale, int[] indices) throws SQLException {
        Map<Integer, String[]> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            Map<Integer, String[]> m = accountManager.getGroupExtTextarea(gids, locale, indices);
            if (m != null) {
                map.putAll(m);
            }
        }
        return map;
    }

    @Override
    public String getExternalKey(Account account) {
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            // Routing is by ID range rather than by isMine; an account whose ID lies in no range
            // gets null.
            if (containAccount(accountManager, account.getId())) {
                return accountManager.getExternalKey(account);
            }
        }
        return null;
    }

    @Override
    public Map<Integer, String> getExternalKey(List<Account> accountList) {
        Map<Integer, String> map = Maps.newHashMap();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            // Each manager receives only the accounts whose IDs fall in its ranges and is not
            // called when that subset is empty; accounts in no range get no entry in the result.
            List<Account> tmpList = new ArrayList<Account>();
            for (int j = 0; j < accountList.size(); j++) {
                if (containAccount(accountManager, accountList.get(j).getId())) {
                    tmpList.add(accountList.get(j));
                }
            }
            if (!tmpList.isEmpty()) {
                Map<Integer, String> m = accountManager.getExternalKey(tmpList);
                if (m != null) {
                    map.putAll(m);
                }
            }
        }
        return map;
    }

    @Override
    public AccountList find(int parentId, String[] keywords, int keywordCondition, int matchMode, List<Integer> status,
            List<Integer> types, int offset, Integer limit) throws Exception {

        AccountList result = new AccountList();
        for (int i = 0; i < this.managerList.size(); i++) {
            AccountManager accountManager = this.managerList.get(i);
            result.merge(accountManager.find(
                    parentId, keywords, keywordCondition, matchMode, status, types, offset, limit));
        }
        // offset and limit are passed unchanged to every manager, so they apply to each manager's
        // own results rather than to the merged list, which is then sorted again as a whole.
        result.setSorted(false);
        AccountList.sort(result, true);
        return result;
    }

    @Override
    public boolean isRobot(Account account) {
        // The robot check goes to the first manager that claims the account; an account no manager
        // claims is reported as not a robot.
        for (AccountManager accountManager : this.managerList) {
            if (accountManager.isMine(account)) {
                return accountManager.isRobot(account);
            }
        }
        return false;
    }
}
