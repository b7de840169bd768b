/*
 * Keeps one account's commonly used groups as an in-memory list of group ids, backed by an XML
 * file at the account base directory plus /group/commonlyUsedGroup.xml. The constructor loads the
 * file at once, and when parsing throws IOException the list becomes the account's default groups
 * instead. addGroup, removeGroup and setGroupAccountList change only memory, while save writes
 * whatever list it is given under the account's lock. load, rebuildList and save synchronize on
 * the instance.
 */
package jp.co.fenritia.insuite.common.group;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonlyUsedGroupList {

    private static Log log = LogFactory.getLog(CommonlyUsedGroupList.class);

    private Account account = null;
    /**
     * Filled by rebuildList or getDefaultGroups; getGroupAccountList hands out this same instance,
     * so changes made through it are shared.
     */
    private AccountList groupList = new AccountList();
    private final String xmlDirName = "/group";
    private final String xmlFileName = "/commonlyUsedGroup.xml";

    /**
     * Used only by getDefaultGroups to create the default list.
     */
    transient AccountManager accountManager = null;

    /**
     * Any exception from load is logged and not thrown; with a null account load returns at once
     * and the list stays empty.
     */
    public CommonlyUsedGroupList(AccountManager accountManager, Account account) {
        try {
            this.accountManager = accountManager;
            this.account = account;
            load(account);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Builds a new list with the primary assigned account first, then
     * getSuperordinateAccountList(0); needs account and accountManager set.
     */
    public AccountList getDefaultGroups() throws Exception {
        AccountList defaultList = accountManager.createAccountList();
        defaultList.add(account.getPrimaryAssignedAccount());
        defaultList.addAll(account.getSuperordinateAccountList(0));
        return defaultList;
    }

    private synchronized void load(Account account) throws Exception {
        if (account == null) {
            return;
        }
        // Creates the /group directory up front so a later save can open the file.
        dirCheck(account);
        Document dom = null;

        String fileName = account.getBaseDirectory() + xmlDirName
                + xmlFileName;

        try {
            // Only IOException selects the defaults; other parse failures reach the constructor,
            // which logs them.
            dom = XmlTools.parse(fileName);
            rebuildList(dom);
        } catch (IOException e) {
            groupList = getDefaultGroups();
        }
    }

    /**
     * DOMからメモリ上のオブジェクトを再構築
     *
     * @param Document
     *            dom
     * @throws Exception
     */
    private synchronized void rebuildList(Document dom) throws Exception {
        // Cleared first so a rebuild replaces the list rather than appending to it.
        groupList.clear();
        Element top = dom.getDocumentElement(); // root node
        NodeList elements = top.getChildNodes();
        int k = 0;
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // Only direct children of the root named group count; for example <group id="12"/>
                // adds 12, while an id failing isDecimalNumberString is skipped.
                if (node.getNodeName().equals("group")) {
                    String gid = ((Element) node).getAttribute("id");
                    if (gid != null && StringUtil.isDecimalNumberString(gid)) {
                        groupList.add(Integer.parseInt(gid));
                        k++;
                    }
                }
            }
        }
    }

    /**
     * Writes gList, not the in-memory list, as a new document with root approval-group and one
     * group element per id in getIdList order; only a null account throws, and other failures are
     * logged.
     */
    public synchronized void save(AccountList gList, Account account)
            throws Exception {
        if (account == null) {
            throw new Exception();
        }
        dirCheck(account);
        try {
            // The lock spans building and writing the file and is released in finally.
            account.lock();
            Element template = null;
            Document document = null;

            String filename = account.getBaseDirectory() + xmlDirName
                    + xmlFileName;
            DocumentBuilderFactory domFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder domBuilder = (DocumentBuilder) domFactory
                    .newDocumentBuilder();
            document = domBuilder.newDocument();
            Element root = document.createElement("approval-group");
            document.appendChild(root);
            for (Integer id : gList.getIdList()) {
                template = document.createElement("group");
                template.setAttribute("id", id.toString());
                root.appendChild(template);
            }
            // ドキュメントをファイルへ書き出す
            FileOutputStream fout = new FileOutputStream(filename);
            try {
                XmlTools.marshalize(fout, document);
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            account.unlock();
        }
    }

    public void addGroup(int gid) throws Exception {
        // Skips ids already present; persisting the change needs a separate save.
        if (!groupList.contains(gid)) {
            groupList.add(gid);
        }
    }

    public void removeGroup(int gid) throws Exception {
        groupList.removeId(gid);
    }

    public AccountList getGroupAccountList() {
        return groupList;
    }

    /**
     * Keeps only groups for which canSeeSubordinate(user) is true; a group whose check throws is
     * logged and left out.
     */
    public AccountList getGroupAccountsWithVisibleSubordinatesList(Account user) {
        AccountList g = new AccountList();
        Account acc;
        for (int i = 0; i < groupList.size(); i++) {
            acc = (Account) groupList.get(i);
            try {
                if (acc.canSeeSubordinate(user)) {
                    g.add(acc);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
        return g;
    }

    public void setGroupAccountList(AccountList groupList) {
        this.groupList = groupList;
    }

    public String getXmlFilename(Account account) {
        // Same path that load and save use.
        return account.getBaseDirectory() + xmlDirName + xmlFileName;
    }

    /**
     * mkdirs also creates missing parents; failures are logged, not thrown, so they surface later
     * when the file is opened.
     */
    private void dirCheck(Account account) {
        if (account == null) {
            return;
        }
        try {
            String dirName = account.getBaseDirectory() + xmlDirName;
            File f = new File(dirName);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
}
