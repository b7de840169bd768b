package jp.co.fenritia.insuite.system.velocity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.HtmlAbstractSelectElement;
import jp.co.fenritia.insuite.common.form.HtmlAccountListPicker;
import jp.co.fenritia.insuite.common.form.HtmlCheckboxGroup;
import jp.co.fenritia.insuite.common.form.HtmlCssElement;
import jp.co.fenritia.insuite.common.form.HtmlImageElement;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlRadioButtonGroup;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.form.HtmlUnifiedButtonBuilder;
import jp.co.fenritia.insuite.common.form.HtmlUnifiedIconBuilder;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.utils.ImageUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.velocity.tools.struts.MessageTool;
import org.apache.velocity.tools.view.context.ViewContext;
import org.apache.velocity.tools.view.tools.ViewTool;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * HTMLタグと国際化のためのリソースへの変換を提供します。
 */
public class HtmlTool implements ViewTool {

	/**
	 * Bound in init. Builders skip request-based presets while it is null, but isSmartDevice
	 * requires it.
	 */
	private HttpServletRequest request;
	/**
	 * Shared by all instances. The deprecated overloads ignore their MessageTool argument and use
	 * this one.
	 */
	private final static HibikiMessageTool text = new HibikiMessageTool();
	/**
	 * Build hash shared by every instance: 0 means not yet loaded and -1 means the lookup failed.
	 * See getBuildNumberHash.
	 */
	private static int buildNumberHash = 0;
	private String dui_Base;

	/**
	 * initData must be a ViewContext. The dui base is computed once per tool instance from its
	 * request.
	 */
	public void init(Object initData) {
		ViewContext context = (ViewContext) initData;
		request = context.getRequest();
		dui_Base = getDuiBase(request);
	}

	/**
	 * Default is the context path plus "/dui", for example "/app/dui", unless the system default
	 * "dui.path" overrides it. Any error while reading the setting keeps the default.
	 */
	public static String getDuiBase(HttpServletRequest request) {
		String duiBase = request.getContextPath() + "/dui";
		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		if (conf != null) {
			try {
				duiBase = conf.getString("dui.path", duiBase);
			}
			catch (Exception e) {
			}
		}
		return duiBase;
	}

	/**
	 * セレクトボックスを作成します。
	 * 
	 * @param name セレクトボックスの名前
	 * @param options 選択肢のリスト
	 * @return セレクトボックス
	 */
	public HtmlSelectElement select(String name, List<?> options) {
		HtmlSelectElement result = new HtmlSelectElement();
		result.setName(name);
		result.addOptions(options);
		if (request != null)
			result.setValue(request);
		return result;
	}

	/**
	 * セレクトボックスを作成します。選択肢（オプション）はリソースから取得されます。
	 * 
	 * @param text 画面にリスト表示される、国際化されたテキストのリソース
	 * @param bundle リソースのプレフィックス
	 * @param name　セレクトボックスの名前
	 * @param options リソースのキー　リスト
	 * @return セレクトボックス
	 * @deprecated {@link #localizedSelect(String, String, List)}の使用が推奨されます.
	 */
	@Deprecated
	public HtmlSelectElement localizedSelect(final MessageTool text, String bundle, String name,
			List<String> options) {
		return localizedSelect(bundle, name, options);
	}

	/**
	 * セレクトボックスを作成します。選択肢（オプション）はリソースから取得されます。
	 * 
	 * @param bundle
	 *            リソースのプレフィックス
	 * @param name
	 *            セレクトボックスの名前
	 * @param options
	 *            リソースのキー　リスト
	 * @return セレクトボックス
	 * 
	 */
	public HtmlSelectElement localizedSelect(String bundle, String name, List<String> options) {
		// Each resource key becomes an option value paired with its localized label. A null key
		// list throws.
		List<Object[]> localized = new ArrayList<Object[]>();
		for (String key : options)
			localized.add(new Object[] { key, text.get(key, bundle) });
		return select(name, localized);
	}

	/**
	 * セレクトボックスを作成します。
	 * 
	 * @param name セレクトボックスの名前
	 * 
	 * @return セレクトボックス
	 */
	public HtmlSelectElement select(String name) {
		HtmlSelectElement result = new HtmlSelectElement();
		result.setName(name);
		if (request != null)
			result.setValue(request);
		return result;
	}

	/**
	 * ドロップダウンリストに選択肢を追加します。
	 * 
	 * @param target セレクトボックス
	 * @param value 選択肢に表示するテキスト
	 */
	public void addOption(HtmlAbstractSelectElement target, String value) {
		target.addOption(value);
	}

	/**
	 * ドロップダウンリストに選択肢を追加します。
	 * 
	 * @param target セレクトボックス
	 * @param value 選択肢の値
	 * @param label 表示ラベル
	 */
	public void addOption(HtmlAbstractSelectElement target, String value, String label) {
		target.addOption(new Object[] { value, label });
	}

	/**
	 * ドロップダウンリストに国際化された選択肢を追加します。
	 * 
	 * @param text 画面にリスト表示される、国際化されたテキストのリソース
	 * @param bundle リソースのプレフィックス
	 * @param target セレクトボックス
	 * @param key リソースのキー
	 * @deprecated {@link #addLocalizedOption(String, HtmlAbstractSelectElement, String)}の使用が推奨されます。
	 */
	@Deprecated
	public void addLocalizedOption(MessageTool text, String bundle, HtmlAbstractSelectElement target,
			String key) {
		// Qualified with the class name because the ignored parameter of the same name shadows the
		// static field.
		target.addOption(new Object[] { key, HtmlTool.text.get(key, bundle) });
	}

	/**
	 * ドロップダウンリストに国際化された選択肢を追加します。
	 * 
	 * @param bundle
	 *            リソースのプレフィックス
	 * @param target
	 *            セレクトボックス
	 * @param key
	 *            リソースのキー
	 */
	public void addLocalizedOption(String bundle, HtmlAbstractSelectElement target, String key) {
		target.addOption(new Object[] { key, text.get(key, bundle) });
	}

	/**
	 * ラジオボタンを作成します。
	 * 
	 * @param name　ラジオボタンの名前
	 * @param options ラジオボタンの選択肢
	 * @return ラジオボタン
	 */
	public HtmlRadioButtonGroup radioGroup(String name, List<?> options) {
		HtmlRadioButtonGroup result = new HtmlRadioButtonGroup();
		result.setName(name);
		result.addOptions(options);
		if (request != null)
			result.setValue(request);
		return result;
	}

	/**
	 * ラジオボタンを作成します。ラジオボタンの選択肢はリソースから取得されます。
	 * 
	 * @param text
	 *            画面にリスト表示される、国際化されたテキストのリソース
	 * @param bundle
	 *            リソースのプレフィックス
	 * @param name
	 *            ラジオボタンの名前
	 * @param options
	 *            ラジオボタンの選択肢
	 * @return ラジオボタン
	 * @deprecated {@link #localizedRadioGroup(String, String, List)}の使用が推奨されます。
	 */
	@Deprecated
	public HtmlRadioButtonGroup localizedRadioGroup(final MessageTool text, String bundle,
			String name, List<String> options) {
		return localizedRadioGroup(bundle, name, options);
	}

	/**
	 * ラジオボタンを作成します。ラジオボタンの選択肢はリソースから取得されます。
	 * 
	 * @param bundle
	 *            リソースのプレフィックス
	 * @param name
	 *            ラジオボタンの名前
	 * @param resourceKeys
	 *            ラジオボタンの選択肢のキー リスト
	 * @return ラジオボタン
	 */
	public HtmlRadioButtonGroup localizedRadioGroup(String bundle, String name,
			List<String> resourceKeys) {
		List<Object[]> localized = new ArrayList<Object[]>();
		for (String key : resourceKeys)
			localized.add(new Object[] { key, text.get(key, bundle) });
		return radioGroup(name, localized);
	}

	/**
	 * チェックボックスを作成します。 値がリクエストからの値と一致する場合、このチェックボックスはデフォルトでオンになります。
	 * 
	 * @param name　チェックボックスの名前
	 * @param value チェックボックスの値
	 * @param label　チェックボックスのラベル
	 * @return　チェックボックス
	 */
	public HtmlInputElement checkbox(String name, String value, String label) {
		// Built with a null form so no bean lookup happens; the check state comes from the request
		// instead. Only the first value of the parameter is compared, with an exact case-sensitive
		// match.
		HtmlInputElement result = checkbox(null, name, value, label);
		if (name != null && value != null && request != null)
			result.setChecked(value.equals(request.getParameter(name)));
		return result;
	}

	/**
	 * チェックボックスを作成します。 nameとactionFormのプロパティが一致する場合、そのオプションがデフォルトでオンになります。
	 * 
	 * @param actionForm 設定値を持つ{@link ActionForm}オブジェクト
	 * @param name チェックボックスの名前
	 * @param value チェックボックスの値
	 * @param label　チェックボックスのラベル
	 * @return チェックボックス
	 */
	public HtmlInputElement checkbox(ActionForm actionForm, String name, String value, String label) {
		HtmlInputElement result = new HtmlInputElement();
		result.setType("checkbox");
		result.setName(name);
		result.setLabel(label);
		result.setValue(value);
		if (name != null && value != null && actionForm != null)
			result.setCheckedValueFromBean(actionForm);
		return result;
	}

	/**
	 * チェックボックスを作成します。
	 * 
	 * @param name チェックボックスの名前
	 * @param options　チェックボックスの選択肢
	 * @return　チェックボックス
	 */
	public HtmlCheckboxGroup checkboxGroup(String name, List<?> options) {
		HtmlCheckboxGroup result = new HtmlCheckboxGroup();
		result.setName(name);
		result.addOptions(options);
		if (request != null)
			result.setValue(request);
		return result;
	}

	/**
	 * 国際化されたチェックボックスを作成します。
	 * @param text 画面にリスト表示される、国際化されたテキストのリソース
	 * @param bundle リソースのプレフィックス
	 * @param name チェックボックスの名前
	 * @param value　チェックボックスの値
	 * @param labelKey チェックボックスのラベルのキー
	 * @return　チェックボックス
	 * 
	 * @deprecated {@link #localizedCheckbox(String, String, String, String)}の使用が推奨されます。
	 */
	@Deprecated
	public HtmlInputElement localizedCheckbox(final MessageTool text, String bundle, String name,
			String value, String labelKey) {
		// Qualified with the class name because the ignored parameter shadows the static field.
		return checkbox(name, value, HtmlTool.text.get(labelKey, bundle));
	}

	/**
	 * 国際化されたチェックボックスを作成します。
	 * 
	 * @param bundle
	 *            リソースのプレフィックス
	 * @param name
	 *            チェックボックスの名前
	 * @param value
	 *            チェックボックスの値
	 * @param labelKey
	 *            チェックボックスのラベルのキー
	 * @return チェックボックス
	 */
	public HtmlInputElement localizedCheckbox(String bundle, String name, String value,
			String labelKey) {
		return checkbox(name, value, text.get(labelKey, bundle));
	}

	/**
	 * 国際化されたチェックボックスグループを作成します。
	 * 
	 * @param bundle
	 *            リソースのプレフィックス
	 * @param name
	 *            チェックボックスの名前
	 * @param resourceKeys
	 *            チェックボックスのラベルのキー　リスト
	 * @return　チェックボックス
	 */
	public HtmlCheckboxGroup localizedCheckboxGroup(String bundle, String name,
			List<String> resourceKeys) {
		List<Object[]> localized = new ArrayList<Object[]>();
		for (String key : resourceKeys)
			localized.add(new Object[] { key, text.get(key, bundle) });
		return checkboxGroup(name, localized);
	}

	/**
	 * ラジオボタンを作成します。 値がリクエストからの値と一致する場合、このラジオボタンはデフォルトでオンになります。
	 * 
	 * @param name　ラジオボタンの名前
	 * @param value ラジオボタンの値
	 * @param label ラジオボタンのラベル
	 * @return ラジオボタン
	 */
	public HtmlInputElement radio(String name, String value, String label) {
		HtmlInputElement result = new HtmlInputElement();
		result.setType("radio");
		result.setName(name);
		result.setLabel(label);
		result.setValue(value);
		// Checked only when the first request value for name equals value exactly.
		if (name != null && value != null && request != null)
			result.setChecked(value.equals(request.getParameter(name)));
		return result;
	}

	/**
	 * ラジオボタンを作成します。 nameとactionFormのプロパティが一致する場合、そのオプションがデフォルトでオンになります。
	 * 
	 * @param actionForm　設定値を持つ{@link ActionForm}オブジェクト
	 * @param name ラジオボタンの名前
	 * @param value ラジオボタンの値
	 * @param label　ラジオボタンのラベル
	 * @return ラジオボタン
	 */
	public HtmlInputElement radio(ActionForm actionForm, String name, String value, String label) {
		HtmlInputElement result = new HtmlInputElement();
		result.setType("radio");
		result.setName(name);
		result.setLabel(label);
		result.setValue(value);
		if (name != null && value != null && actionForm != null)
			result.setCheckedValueFromBean(actionForm);
		return result;
	}

	/**
	 * アカウントリストピッカーを作成します。
	 * 
	 * @param text メッセージツール
	 * @param name アカウントリストピッカーの名前
	 * @return アカウントリストピッカー
	 * @deprecated {@link #accountListPicker(String)}の使用が推奨されます。
	 */
	@Deprecated
	public HtmlAccountListPicker accountListPicker(final MessageTool text, String name) {
		return accountListPicker(name);
	}

	/**
	 * アカウントリストピッカーを作成します。
	 * 
	 * @param name アカウントリストピッカーの名前
	 * 
	 * @return アカウントリストピッカー
	 */
	public HtmlAccountListPicker accountListPicker(String name) {
		HtmlAccountListPicker result = new HtmlAccountListPicker(name);
		if (request != null)
			result.setValues(request);
		return result;
	}

	/**
	 * アカウントリストピッカーのjsインクルードを作成します。
	 * 
	 * @param text メッセージツール
	 * @return アカウントリストピッカーのjsインクルード
	 * @deprecated {@link #includeAccountListPickerConstants()}の使用が推奨されます。
	 */
	@Deprecated
	public String includeAccountListPicker(final MessageTool text) {
		// A picker with a null name is built only to render its include markup.
		return accountListPicker(null).jsIncludes();
	}

	/**
	 * アカウントリストピッカーのJS定数のインクルードを作成します。
	 * 
	 * @return アカウントリストピッカーのJS定数のインクルード
	 */
	public String includeAccountListPickerConstants() {
		return accountListPicker(null).jsIncludeConstants();
	}

	/**
	 * 隠し属性フィールドを作成します。
	 * 
	 * @param actionForm 設定値を持つ{@link ActionForm}オブジェクト
	 * @param name hiddenフィールドの名前
	 * @return 隠し属性フィールド
	 */
	public HtmlInputElement hidden(ActionForm actionForm, String name) {
		HtmlInputElement result = new HtmlInputElement();
		result.setType("hidden");
		result.setName(name);
		// Without a form the value is left unset.
		if (actionForm != null)
			result.setValueFromBean(actionForm);
		return result;
	}

	/**
	 * 隠し属性フィールドを作成します。
	 * 
	 * @param name hiddenフィールドの名前
	 * @param value 値
	 * @return 隠し属性フィールド
	 */
	public HtmlInputElement hidden(String name, String value) {
		HtmlInputElement result = new HtmlInputElement();
		result.setType("hidden");
		result.setName(name);
		// An explicit value wins; only a null value falls back to the request.
		if (value != null)
			result.setValue(value);
		else if (request != null)
			result.setValue(request);
		return result;
	}

	/**
	 * inputフィールドを作成します。
	 * 
	 * @param name inputフィールドの名前
	 * @return inputフィールド
	 */
	public HtmlInputElement input(String name) {
		return new HtmlInputElement().setName(name);
	}

	/**
	 * 数字のリストを作成します。
	 * 
	 * @param start 開始数字
	 * @param end　終わり数字
	 * @param step 間隔
	 * @param padding 0詰めの桁数
	 * @return　数字リスト
	 */
	public List<String> getIncreasingNumber(int start, int end, int step, int padding) {
		// end is inclusive and step must be positive, or the loop does not end while start <= end.
		// padding is a minimum width and longer numbers are not cut. Example: (1, 12, 1, 2) gives
		// "01" to "12". Negative numbers pad before the sign, so -5 with width 3 gives "0-5".
		List<String> result = new ArrayList<String>();
		for (int i = start; i <= end; i += step) {
			String val = StringUtils.leftPad(i + "", padding, "0");
			result.add(val);
		}
		return result;
	}

    /**
     * Emits a script tag whose "?r=<build hash>" query makes browsers reload it after each build.
     * In debug mode the tag is wrapped in console.time/timeEnd calls, which must share the same
     * label. name is written as-is into the attribute and the timer label, so it must not contain
     * quotes.
     */
    public String script(String name) {
    		final int build = getBuildNumberHash();
        	StringBuilder sb = new StringBuilder(200);
        	String n = "load " + name;
        	if (isDebug()) {
        		sb.append("<script>console.time('");
        		sb.append(n);
        		sb.append("');</script>");
        	}
            sb.append("<script type='text/javascript' src='");
            sb.append(name);
            sb.append("?r=");
            sb.append(build);
            sb.append("'></script>");
        	if (isDebug()) {
        		sb.append("<script>console.timeEnd('");
        		sb.append(n);
        		sb.append("');</script>");
        	}
        	return sb.toString();
    }
    
    /**
     * Adds the separating slash when missing. Example: base "/app/dui" and "a/b.js" give
     * "/app/dui/a/b.js". name must not be null.
     */
    public String duiScript(String name) {
    	if (!name.startsWith("/"))
    		name = "/" + name;
    	return script(getDuiBase() + name);
    }
    
	/**
	 * Looked up lazily and cached in a static field shared by all instances, so 0 means "not
	 * looked up yet". A lookup failure is cached as -1 and never retried, so URLs then carry
	 * "?r=-1". Concurrent first callers may each do the lookup.
	 */
	public int getBuildNumberHash() {
		int build = buildNumberHash;
		if (build == 0) {
			try {
				ModuleRegistration r = (ModuleRegistration) SingletonS2ContainerFactory
						.getContainer().getComponent(ModuleRegistration.class);
				build = buildNumberHash = r.getBuildNumberHash();
			} catch (Exception e) {
				buildNumberHash = -1;
				build = -1;
			}
		}
		return build;
	}
    
    public String duiBase() {
    	return dui_Base;
    }

    /**
     * Both accessors return the value cached in init, which is null before init.
     */
    public String getDuiBase() {
    	return dui_Base;
    }

	public boolean isDebug() {
		return DefaultConfig.isDebug();
	}

	/**
	 * Trimmed and case-insensitive; null or blank gives no style. auto gives no style, number and
	 * ascii map to disabled, kana maps to active, and any other word passes through lowercased.
	 * Example: " Inactive " gives "ime-mode: inactive;".
	 */
	public String getIMEStyle(String mode) {
		mode = StringUtils.stripToNull(mode);
		if (mode == null)
			return "";
		mode = mode.toLowerCase();
		if ("auto".equals(mode)) {
			return "";
		}
		else if ("number".equals(mode)) {
			mode = "disabled";
		}
		else if ("kana".equals(mode)) {
			mode = "active";
		}
		else if ("ascii".equals(mode)) {
			mode = "disabled";
		}
		if ("disabled".equals(mode))
			return "ime-mode: disabled;";
		return "ime-mode: " + mode + ";";
	}

	/**
	 * 画像ファイルへのパスを取得します。
	 * 
	 * @param baseName　画像ファイルのファイル名
	 * @return　画像ファイルへのパス
	 */
	public String imageURL(String baseName) {
		return ImageUtil.imageURL(baseName);
	}

	/**
	 * 新UIを使用するか判別します。
	 * @return 新UIを使用する場合はtrue
	 */
	public boolean isUseNewUI() {
		return ImageUtil.isUseNewUI();
	}

	/**
	 * svg定義の一覧が記載されたファイルの名前を取得する。
	 * 
	 * @return ファイルの名前
	 */
	public String getSvgFileNames() {
		return ImageUtil.getSvgFileNames();
	}

	/**
	 * 統合UIを使用するかどうかをシステム設定から取得します。
	 * 
	 * @return isUseUnifiedUI
	 */
	public boolean isUseUnifiedUI() {
		// Unified UI is on unless "hibiki.unified-ui" is set otherwise.
		return Application
				.getHibikiApplication()
				.getSystemDefault()
				.defaultBoolean(
						"hibiki.unified-ui", true );
	}

    /**
	 * 統合UIの色々なアイコンを表すタグを作るビルダーを生成。
	 * @param className [Required] アイコンのクラス名。
	 * @param size [Required] アイコンのサイズ。
	 * @return アイコンのビルダー
	 */
	public static HtmlUnifiedIconBuilder newHtmlUnifiedIconBuilder(
			String className, int size) {
		return new HtmlUnifiedIconBuilder(className, size);
	}

    /**
	 * 統合UIを利用する色々なボタンを表すタグを出力するBuilderを生成。
	 * @return ボタンのビルダー
	 */
	public static HtmlUnifiedButtonBuilder newHtmlUnifiedButtonBuilder() {
		return new HtmlUnifiedButtonBuilder();
	}

	/**
     * Replaces every "images/xxx.gif" path in the given HTML with the URL
     * returned by {@link #imageURL(String)} for "xxx".
     * 
     * @param html HTML text
     * @return HTML text with replaced image URLs
     */
    public String fixImageURL(String html) {
        // Replaces each "images/<name>.gif" with imageURL(name), dropping the "images/" prefix and
        // ".gif" suffix, and recurses on the rest. One stack frame is used per match. Example:
        // "<img src='images/a.gif'>" gives "<img src='" + imageURL("a") + "'>".
        int pre = html.indexOf("images/");
        if (pre == -1)
            return html;
        // Search starts at the slash of "images/", so the name begins at pre + 7. A later
        // "images/" with no ".gif" after it is left unchanged.
        int post = html.indexOf(".gif", pre + 6);
        if (post == -1)
            return html;
        return html.substring(0, pre)
                + imageURL(html.substring(pre + 7, post))
                + fixImageURL(html.substring(post + 4));
    }

	/**
	 * PNG対応のCSSファイルへのパスをBuildNumberHash付きで取得します。
	 * 
	 * @param baseName　CSSファイルのパス
	 * @return　CSSファイルへのパス
	 */
	public String fixCssURL(String baseName) {
		return fixCssURL(baseName, true);
	}

	/**
	 * PNG対応のCSSファイルへのパスを取得します。
	 * 
	 * 例：fixCssURL("css/aa/bb.css", true) = "css/png/aa/bb.css?r=12345"
	 * 
	 * @param baseName
	 *            Baseとなるcssファイルのパス
	 * @param needBuildNumberHash
	 *            BuildNumberHashを付与する場合はtrue
	 * @return CSSファイルへのパス
	 */
	public String fixCssURL(String baseName, boolean needBuildNumberHash) {
		// Not a CSS path: returned unchanged
		int cssPos = baseName.indexOf("css/");
		// Quick exit before compiling the regex. A path holding "css/" but no ".css" still returns
		// unchanged at the match check below.
		if (cssPos == -1) {
			return baseName;
		}

		String url;

		// Greedy capture between the first "css/" and the last ".css". Anything before "css/" and
		// after ".css" is dropped. Example: "/app/css/aa/bb.css" gives "aa/bb", which becomes
		// "css/png/aa/bb.css".
		Pattern p = Pattern.compile("css\\/(.+)\\.css");
		Matcher m = p.matcher(baseName);
		if (!m.find()) {
			return baseName;
		}

		baseName = m.group(1);

		if (needBuildNumberHash) {
			url = cssURL(baseName);
		} else {
			url = String.format("css/png/%s.css", baseName);
		}
		return url;
	}

	public HtmlCssElement css(String baseName) {
		return new HtmlCssElement().setSrc(cssURL(baseName));
	}

	/**
	 * PNG対応のCSSファイルへのBuildNumberHashを付与したURLを返す。
	 * @param baseName CSSファイルのベース名
	 * @return CSSファイルへのURL
	 */
	private String cssURL(String baseName) {
		// The hash changes per build, so browsers fetch the stylesheet again after an upgrade.
		// Example: "aa/bb" gives "css/png/aa/bb.css?r=12345".
		return String.format("css/png/%s.css?r=%d", baseName, getBuildNumberHash());
	}

	/**
	 * 画像要素を作成します。
	 *
	 * @param baseName　画像ファイルのファイル名
	 * @return　画像要素
	 */
	public HtmlImageElement image(String baseName) {
		return new HtmlImageElement().setSrc(imageURL(baseName));
	}

	public boolean isSmartDevice(){
        // A missing header yields false, since StringUtils.contains accepts null. Matching is a
        // case-sensitive substring test.
        String ua = request.getHeader("User-Agent");
	    if ( StringUtils.contains(ua, "iPhone")
	        || StringUtils.contains(ua, "iPad")
	        || StringUtils.contains(ua, "Android")) {
	        return true;
	    }
            return false;
	}
}
