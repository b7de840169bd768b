package jp.co.fenritia.insuite.common.menu;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * Items sort by sort order, lower first; in MenuItemImpl, ties are broken by default title.
 */
public interface MenuItem extends Comparable<MenuItem> {
    /**
     * Sort order for items that do not set one.
     */
    public static final int DEFAULT_SORT_ORDER = 100;

    /**
     * メニューにユニークなIDを取得します。
     * menuId が設定されていればそれを、無い場合は linkUrl を返します。
     * @return どちらも無い場合はnull
     */
    public String getMenuId();

    /**
     * メニューにユニークなIDを設定します。
     * @param menuId ユニークなメニューID
     */
    public void setMenuId(String menuId);

    public String getLinkUrl();

    /**
     * 指定したパラメータを付加したリンクURLを返します。
     * @return リンク先URL (絶対URLとは限らない)
     */
    public String getLinkUrl(Map<String, String> parameterMap);

    /**
     * 複数のリンクを一元管理するために,対比するpathのクエリパラメータと,自身の
     * クエリパラメータをマージした結果を返します.
     * @param currentPath 対比するパス
     * @return リンク先URL (絶対URLとは限らない)
     * @throws UnsupportedEncodingException
     */
    public String getLinkUrl(String currentPath) throws UnsupportedEncodingException;

    /**
     * When merge mode is off, behaves like getLinkUrl(Map). Otherwise the query of currentPath is
     * merged with this link's own, and entries in parameterMap win over both.
     */
    public String getLinkUrl(String currentPath, Map<String, String> parameterMap) throws UnsupportedEncodingException;

    /**
     * 対比するpathからクエリパラメータを引き継ぐ設定
     * このプロパティにtrueを設定すると,リンクを表示するページのクエリパラメータを引き継ぎます.
     * @param mode trueの場合マージする
     */
    public void setQueryParameterMergeMode(boolean mode);

    public boolean getQueryParameterMergeMode();

    /**
     * MenuItemImpl also reads the query of the new URL into its own parameters, which the merge
     * overloads use.
     */
    public void setLinkUrl(String linkUrl);

    /**
     * Old name for the link JS accessors; MenuItemImpl stores both in the same field.
     */
    @Deprecated
    public String getActionJS();

    @Deprecated
    public void setActionJS(String js);

    public String getLinkJS();

    public void setLinkJS(String jscode);

    /**
     * 表示順を取得します。メニュー列挙表示の際に用いられます。
     * @return ソート順（小さいほうが上方に表示）
     */
    public int getSortOrder();

    public void setSortOrder(int sortOrder);

    /**
     * タイトル文字列を取得します。指定した locale に適したメッセージ
     * を取得します。
     * @param locale
     * @return タイトル文字列
     */
    public String getTitle(Locale locale);

    /**
     * タイトル文字列を取得します。
     * 現在のシステムデフォルトの locale に適したメッセージを取得します。
     * 定義が無い場合は setTitle(String) で設定された default line が使われます。
     * @return
     */
    public String getTitle();

    /**
     * タイトルを文字列で設定します。
     * default line は存在しない場合に使われるため、必ず一つは存在するべき。
     * （getTitle(Locale)で対応する locale が見つからない場合、このメソッドで
     * 設定されたテキストが返される）
     * @param title
     */
    public void setTitle(String title);

    /**
     * タイトルを文字列で設定します。
     * @param locale
     * @param title タイトル文字列
     */
    public void setTitle(Locale locale, String title);

    /**
     * In MenuItemImpl, a non-null resource name makes getTitle(Locale) return null instead of a
     * fixed title.
     */
    public String getResourceName();

    public void setResourceName(String resourceName);

    public String getResourceBundle();

    public void setResourceBundle(String resourceBundle);

    /**
     * このメニュー項目の表示に必要な権限を取得します。
     * @return
     */
    public PermissionChecker getRequiredPermission();
}
