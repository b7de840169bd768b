/*
 * Renders an account picker form widget and holds its selected accounts in one AccountList. The
 * list is filled by the setters, or by setValues from request parameters sent under the picker's
 * name. toString emits a container with a span, an optional select button and a script. The script
 * creates a Widget.AccountSelector and adds each selected account to it. jsIncludes and
 * jsIncludeConstants emit the AccountSelector.js include and the localized caption strings set on
 * its prototype. toString and getClearJS both derive the same global script variable name from the
 * name's hash code.
 */
package jp.co.fenritia.insuite.common.form;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

/**
 * アカウントリストスクロールテキストを処理する
 */
public class HtmlAccountListPicker implements Serializable
{
    private static final long serialVersionUID = 8745474014566124506L;
    private final String name;

    /**
     * The single final list is cleared and refilled by every set method, and getValues returns
     * this same instance, so a caller's changes to it show up in later output.
     */
    private final AccountList list = new AccountList();

    /**
     * 
     * @param name
     */
    public HtmlAccountListPicker(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * 選択されたアカウントIDを追加する
     * 
     * @param accountId
     * @return
     */
    public HtmlAccountListPicker addAccount(int accountId)
    {
        // Appends without clearing, unlike the set methods, which replace the current selection.
        list.add(accountId);
        return this;
    }

    /**
     * 選択されたアカウントをセットする
     * 
     * @param account
     * @return
     */
    public HtmlAccountListPicker setAccount(Account account)
    {
        list.clear();
        list.add(account);
        return this;
    }

    /**
     * 選択されたアカウントIDをセットする
     * 
     * @param accountId
     * @return
     */
    public HtmlAccountListPicker setAccount(int accountId)
    {
        list.clear();
        list.add(accountId);
        return this;
    }

    /**
     * 選択されたアカウントIDのリストをセットする
     * 
     * @param accounts
     *            選択されたアカウントIDのリスト
     * @return
     */
    public HtmlAccountListPicker setAccounts(AccountList accounts)
    {
        list.clear();
        list.addAll(accounts);
        return this;
    }

    /**
     * 選択されたアカウントIDのリストをセットする
     * 
     * @param accountIds
     *            選択されたアカウントIDのリスト
     * @return
     */
    public HtmlAccountListPicker setAccounts(int[] accountIds)
    {
        list.clear();
        for (int i = 0; i < accountIds.length; i++)
        {
            list.add(accountIds[i]);
        }

        return this;
    }

    /**
     * HttpServletRequestから選択されたアカウントIDを追加する
     * 
     * @param request
     *            HttpServletRequest
     * @return
     */
    public HtmlAccountListPicker setValues(HttpServletRequest request)
    {
        // Clearing first means a request without this parameter leaves the picker empty, not
        // holding earlier values.
        list.clear();

        String[] s = request.getParameterValues(name);
        if (s == null)
            return this;
        for (int i = 0; i < s.length; i++)
        {
            try
            {
                // Non-numeric entries are skipped silently; for example, the values "12", "x" and
                // "7" select accounts 12 and 7.
                list.add(Integer.parseInt(s[i]));
            }
            catch (final NumberFormatException e)
            {
                // 数値に変換できないのでスキップ
            }
        }
        return this;
    }

    /**
     * 選択されたアカウントIDのリストを返す
     * 
     * @return
     */
    public AccountList getValues()
    {
        return list;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<div class='AccountListPicker'><span id='").append(name).append(
                "'></span>");

        // The hash is widened to long before Math.abs so Integer.MIN_VALUE does not stay negative;
        // a hash of -5 gives accountSelectorInstance_5. getClearJS builds the same name, so both
        // must change together.
        String jsName = "accountSelectorInstance_"
                + Math.abs((long) name.hashCode());

        // 選択ボタン (表示タイプ 3, 4 では出力しない)
        if (displayType != 3
                && displayType != 4)
        {
            // Argument order in the popup call is selectorType, maxSelected, minSelected, with max
            // before min.
            sb.append(HtmlAnchorElement.getHibikiButton("#", jsName
                    + ".openSelectorPopup(" + selectorType + "," + maxSelected
                    + "," + minSelected + ");return false", "button.select"));
        }

        // The instance is stored under the global jsName so that the button's onclick and the
        // script from getClearJS can reach it later.
        sb.append("</div><script>var s = new Widget.AccountSelector('").append(
                name).append("'); ").append(jsName).append(" = s;");

        // 表示タイプ 0, 3 では削除ボタンを使用しない
        if (displayType == 0
                || displayType == 3)
        {
            // setUseDelButtonが定義されていなければ何もしない
            sb.append("if (typeof(s.setUseDelButton) == 'function') s.setUseDelButton(false);");
        }

        // Each account is passed as id, name, type and status, and only the name is escaped as a
        // script string inside single quotes.
        for (final Account element : list.getObjectList())
        {
            sb.append("s.add(").append(element.getId()).append(",'").append(
                    StringFormatter.escapeJSString(element.getName())).append(
                    "',").append(element.getType()).append(",").append(
                    element.getStatus()).append(");");
        }
        sb.append("</script>");
        return sb.toString();
    }

    /**
     * Defaults before any setter is called: selectorType 1 and displayType 1, which shows the
     * select button and keeps delete buttons, and minSelected and maxSelected both 0.
     */
    private int selectorType = 1;

    public HtmlAccountListPicker setSelectorType(int type)
    {
        this.selectorType = type;
        return this;
    }

    private int displayType = 1;

    public HtmlAccountListPicker setDisplayType(int type)
    {
        this.displayType = type;
        return this;
    }

    private int minSelected = 0;

    public HtmlAccountListPicker setMinSelected(int min)
    {
        this.minSelected = min;
        return this;
    }

    private int maxSelected = 0;

    public HtmlAccountListPicker setMaxSelected(int max)
    {
        this.maxSelected = max;
        return this;
    }

    /**
     * HtmlTool ツールボックスが使用できないときに使用
     * 
     * @return
     */
    public String jsIncludes()
    {
        return jsIncludes(null);
    }

    public String jsIncludes(HtmlTool html)
    {
        // Captions are resolved in the current request's locale.
        HibikiMessageTool text = new HibikiMessageTool(
                SessionValidator.getRequestLocale());
        StringBuilder sb = new StringBuilder(500);
        // With an HtmlTool the include tag comes from its script method, and without one a literal
        // script tag with a relative src is written.
        if (html != null)
        {
            sb.append(html.script("js/Widget/AccountSelector.js"));
        }
        else
        {
            sb.append(
                    "<script src='js/Widget/AccountSelector.js'></script>\n");
        }
        sb.append("<script language='JavaScript'><!--\n");
        jsIncludeConstants(text, sb);
        sb.append("//--></script>");
        return sb.toString();
    }

    private void jsIncludeConstants(HibikiMessageTool text, StringBuilder sb)
    {
        // カテゴリ名選択表示
        sb.append(String.format(
                "Widget.AccountSelector.prototype.captionNormalUser = '%s';\n",
                text.get("account.caption.normalUser")));
        sb.append(
                String.format(
                        "Widget.AccountSelector.prototype.captionProject = '%s';\n",
                        text.get("account.caption.project")));
        sb.append(
                String.format(
                        "Widget.AccountSelector.prototype.captionExecutive = '%s';\n",
                        text.get("account.caption.role")));
        sb.append(
                String.format(
                        "Widget.AccountSelector.prototype.captionGroup = '%s';\n",
                        text.get("account.caption.group")));

        // 削除ボタン
        sb.append("Widget.AccountSelector.prototype.captionButtonDelete = '");
        sb.append(text.get("button.delete")).append("';\n");

        // 制限アカウント名選択表示
        sb.append(String
                .format(
                        "Widget.AccountSelector.prototype.captionRestrictUser = '%s';\n",
                        text.get("account.caption.restrictUser")));

        // 無効アカウント名選択表示
        sb.append(String
                .format(
                        "Widget.AccountSelector.prototype.captionDisableUser = '%s';\n",
                        text.get("account.caption.disableUser")));
        sb
                .append(String
                        .format(
                                "Widget.AccountSelector.prototype.captionDisableProject = '%s';\n",
                                text.get("account.caption.disableProject")));
        sb
                .append(String
                        .format(
                                "Widget.AccountSelector.prototype.captionDisableExecutive = '%s';\n",
                                text.get("account.caption.disableRole")));
        sb
                .append(String
                        .format(
                                "Widget.AccountSelector.prototype.captionDisableGroup = '%s';\n",
                                text.get("account.caption.disableGroup")));

        // 無効化アカウント名選択表示
        sb.append(String
                .format(
                        "Widget.AccountSelector.prototype.captionInvalidate= '%s';\n",
                        text.get("account.caption.invalidate")));
    }

    /**
     * Returns only the caption assignments, without any script tags, so it can be embedded in a
     * script block the caller already owns.
     */
    public String jsIncludeConstants()
    {
        HibikiMessageTool text = new HibikiMessageTool(
                SessionValidator.getRequestLocale());
        StringBuilder sb = new StringBuilder();
        jsIncludeConstants(text, sb);
        return sb.toString();
    }

    public String getClearJS()
    {
        StringBuilder sb = new StringBuilder();
        String jsName = "accountSelectorInstance_"
                + Math.abs((long) name.hashCode());
        // Yields a bare statement such as accountSelectorInstance_5.clear(); for use in the page's
        // own script or handlers.
        sb.append(jsName + ".clear();");
        return sb.toString();
    }
}
