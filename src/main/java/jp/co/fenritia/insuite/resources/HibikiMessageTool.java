package jp.co.fenritia.insuite.resources;

import java.util.Locale;

import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.struts.util.MessageResources;
import org.apache.velocity.tools.view.tools.ViewTool;

/**
 * <p>
 * カスタマイズを考慮した、Velocity Tool 用の Message Resource リーダー.<br />
 * </p>
 *
 */
public class HibikiMessageTool implements ViewTool {
    /**
     * Fetched once at construction, so the S2 container must already provide CustomResources when
     * the tool is created.
     */
    private CustomResources resources = null;

    private Locale locale = null;

    /**
     * Constructor, caches the CustomResources instance.
     */
    public HibikiMessageTool() {
        resources = CustomResources.getInstance();
    }

    /**
     * Constructor that uses the given locale.
     * 
     * @param locale
     *            Locale to get messages for.
     */
    public HibikiMessageTool(Locale locale) {
        resources = CustomResources.getInstance();
        this.locale = locale;
    }

    /**
     * <p>
     * ロケール設定 <br>
     * 直接設定されていればそれを返す、nullであればリクエストに応じたものを.<br>
     * </p>
     * 
     * @return ロケール
     */
    private Locale getLocale() {
        // A locale given to the constructor is used for every call. Otherwise the request locale
        // is taken anew on each call.
        return (locale != null ? locale : SessionValidator.getRequestLocale());
    }

    /**
     * 標準バンドルを取得
     * @param locale
     * @param key
     * @return
     */
    public String get(Locale locale, String key) {
        // The locale-taking overloads use the passed locale as is and ignore the tool's own
        // locale. A null bundle means the default bundle.
        MessageResources msg = resources.getMessageResources(null);
        return msg.getMessage(locale, key);
    }

    /**
     * ロケールは指定、指定バンドルから引っ張る
     * @param locale
     * @param key
     * @param bundle
     * @return
     */
    public String get(Locale locale, String key, String bundle) {
        // A null bundle behaves like get(locale, key).
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(locale, key);
    }

    /**
     * ロケールもバンドルも指定.
     * @param locale ロケール情報.
     * @param key    メッセージキー.
     * @param bundle バンドル名.
     * @param arg0   差し替え名称.
     * @return
     */
    public String get(Locale locale, String key, String bundle, Object arg0) {
        MessageResources msg = resources.getMessageResources(bundle);
        // The arguments fill the message's placeholders {0}, {1} and so on.
        return msg.getMessage(locale, key, arg0);
    }

    /**
     * ロケールもバンドルも指定.
     * @param locale
     * @param key
     * @param bundle
     * @param arg0
     * @param arg1
     * @return
     */
    public String get(Locale locale, String key, String bundle, Object arg0, Object arg1) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(locale, key, arg0, arg1);
    }

    /**
     * ロケールもバンドルも指定.
     * @param locale
     * @param key
     * @param bundle
     * @param arg0
     * @param arg1
     * @param arg2
     * @return
     */
    public String get(Locale locale, String key, String bundle, Object arg0, Object arg1,
            Object arg2) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(locale, key, arg0, arg1, arg2);
    }

    /**
     * ロケールもバンドルも指定.
     * @param locale
     * @param key
     * @param bundle
     * @param arg0
     * @param arg1
     * @param arg2
     * @param arg3
     * @return
     */
    public String get(Locale locale, String key, String bundle, Object arg0, Object arg1,
            Object arg2, Object arg3) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(locale, key, arg0, arg1, arg2, arg3);
    }

    /**
     * ロケールもバンドルも指定.
     * @param locale
     * @param key
     * @param bundle
     * @param args
     * @return
     */
    public String get(Locale locale, String key, String bundle, Object[] args) {
        MessageResources msg = resources.getMessageResources(bundle);
        // The array form allows any number of arguments beyond the fixed four.
        return msg.getMessage(locale, key, args);
    }

    /**
     * <p>
     * ビューツールとしての呼び出し.
     * </p>
     * 
     * @param key
     * @return
     */
    public String get(String key) {
        MessageResources msg = resources.getMessageResources(null);
        // These view-tool overloads resolve the locale per call through getLocale().
        return msg.getMessage(getLocale(), key);
    }

    /**
     * <p>バンドル呼び出し.</p>
     * @param key    メッセージキー.
     * @param bundle バンドル名.
     * @return
     */
    public String get(String key, String bundle) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(getLocale(), key);
    }

    public String get(String key, String bundle, Object arg0) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(getLocale(), key, arg0);
    }

    public String get(String key, String bundle, Object arg0, Object arg1) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(getLocale(), key, arg0, arg1);
    }

    public String get(String key, String bundle, Object arg0, Object arg1, Object arg2) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(getLocale(), key, arg0, arg1, arg2);
    }

    public String get(String key, String bundle, Object arg0, Object arg1, Object arg2, Object arg3) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(getLocale(), key, arg0, arg1, arg2, arg3);
    }

    public String get(String key, String bundle, Object[] args) {
        MessageResources msg = resources.getMessageResources(bundle);
        return msg.getMessage(getLocale(), key, args);
    }

    /**
     * Nothing to set up: the tool keeps no state from initData.
     */
    public void init(Object initData) {
    }

    /**
     * <p>
     * メッセージリソースを直接使用する場合に呼び出す.
     * </p>
     *
     * @return
     */
    public MessageResources getMessageResources() {
        // Each call returns a new wrapper that falls back to the built-in bundle when no custom
        // value exists.
        return resources.getMessageResources(null);
    }

    public MessageResources getMessageResources(String bundle) {
        return resources.getMessageResources(bundle);
    }
}
