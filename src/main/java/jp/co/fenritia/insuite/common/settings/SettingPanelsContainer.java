/*
 * Keeps the registry of setting-panel sets used by settings pages, loaded from the web
 * application's files, from classpath resources, or from module properties delivered through
 * update. Each load stores a SettingPanels by its id and also under the link URL of every panel it
 * holds. The static helpers reach the shared instance through getInstance, rebuild the current
 * request's path, match it to a set, and put that set on the request with the layout and a
 * permission context.
 */
package jp.co.fenritia.insuite.common.settings;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.PermissionChecker;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * ハイビキ上で利用可能なSettingPanelsをコンテナ的に保持するクラス.
 * このクラスは {@link jp.co.fenritia.insuite.system.ModuleRegistration ModuleRegistration}と協調してSettingPanelsの登録を行う機能も有する.
 *
 */
public class SettingPanelsContainer implements Observer {

	private static Log log = LogFactory.getLog(SettingPanelsContainer.class);

	// デフォルト用ファイルを置くディレクトリ
	private static final String DEF_FILE_ROOT = "/WEB-INF/setting-panels";

	/**
	 * Filled by the first getInstance call; the constructor never sets it, so the only instance
	 * cached here is the one the Seasar2 container hands out.
	 */
	private static SettingPanelsContainer container = null;

	//
	// ------- private member
	//

	/**
	 * SettingPanelsをIDで検索するためのMap
	 * SettingPanelsのSetIDをキーにされる。
	 */
	private final Map<String, SettingPanels> settingPanelsMap = new HashMap<String, SettingPanels>();

	//
	// 各パネルのリンクURLをキーにしたMap
	//
	public Map<String, SettingPanels> linkUrlMap = new HashMap<String, SettingPanels>();
	/**
	 * ServletContext.
	 * setting panelのロードに使用する.
	 */
	private final ServletContext servletContext;

	/* request Parameterなど関連定数 */
	public static final String REQ_LAYOUT = "layout";
	public static final String LAYOUT_VM = "settings.vm";

	/** 権限チェック用 PermissionChecker */
	private static final String REQ_PERMISSION_CONTEXT = "panelPermissionChecker";

	// ----- ちょっとしたAPI

	public static SettingPanels findById(String id) {
		// Null when no set with this id has been loaded.
		return getInstance().settingPanelsMap.get(id);
	}

	/**
	 * パスとリンクURLのマッチング
	 * 一致しなければ末尾のパラメータを順に削りながら探す。
     */
	public static SettingPanels findByPath(String path) {
		getInstance();
		if (container == null) {
			log.error("SettingPanelsContainer is null. You should check the application startup log. It might be failed...");
		}
		// String.valueOf turns a null path into the text "null", which is then looked up like any
		// other key.
		String candidate = String.valueOf(path);
		SettingPanels settingPanels = null;
		// On each miss the last "&" parameter is dropped, and then the query from "?"; for
		// "user.do?a=1&b=2" it tries that string, then "user.do?a=1", then "user.do", and returns
		// null if none matches.
		while (true) {
			settingPanels = container.linkUrlMap.get(candidate);
			if (settingPanels != null) {
				break;
			}
			int idx = candidate.lastIndexOf("&");
			if (idx == -1) {
				idx = candidate.lastIndexOf("?"); /* 一応 */
				if (idx == -1) {
					break;
				}
			}
			candidate = candidate.substring(0, idx);
		}

		if (log.isTraceEnabled()) {
			if (settingPanels != null) {
				log.trace("requested URI matches to '" + settingPanels.getId() + "'.");
			} else {
				log.trace("requested URI does not match any SettingPanels.");
			}
		}
		return settingPanels;
	}

	/**
	 * リクエストURIの末尾とクエリ、追加パラメータからパスを組み立てる
	 */
	private static String getRequestedPath(HttpServletRequest request, Map<String, String> parameterMap) {
		final String enc = "UTF-8";
		String uri = request.getRequestURI();
		{
			// Keeps only the last path segment, so "/app/settings/user.do" becomes "user.do",
			// while a URI ending in "/" stays "/".
			int idx = uri.lastIndexOf("/");
			uri = uri.substring(idx);
			if (uri.length() > 1 && uri.startsWith("/")) {
				uri = uri.substring(1);
			}
		}
		String query = request.getQueryString();
		if (query != null) {
			uri += "?";
			uri += query;
		}
		// Extra parameters follow the real query, with each key and value URL-encoded as UTF-8;
		// query "a=1" plus {b: "x y"} gives "user.do?a=1&b=x+y". Null keys are skipped, and a null
		// value leaves "key=".
		if (parameterMap != null) {
			if (query != null) {
				uri += "&";
			} else {
				uri += "?";
			}
			boolean firstTime = true;
			for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				if (key == null) {
					continue;
				}
				if (!firstTime) {
					uri += "&";
				} else {
					firstTime = false;
				}
				try {
					uri += URLEncoder.encode(key, enc);
					uri += "=";
					if (val != null) {
						uri += URLEncoder.encode(val, enc);
					}
				} catch (UnsupportedEncodingException e) {
					/* 例外1つのためにrethow is not good. */
					continue;
				}
			}
		}

		return uri;
	}

	/**
	 * 設定画面用の属性をリクエストに設定するヘルパー
	 */
	public static void setToRequest(HttpServletRequest request) {
		// The cast selects the Map overload, so no extra parameters and no title are added.
		setToRequest(request, (Map<String, String>) null);
	}

	public static void setToRequest(HttpServletRequest request, String title) {
		setToRequest(request, title, (Map<String, String>) null);
	}

	public static void setToRequest(HttpServletRequest request, String title, Map<String, String> parameterMap) {
		setToRequest(request, parameterMap);
		request.setAttribute("title", title);
	}

	public static void setToRequest(HttpServletRequest request, Map<String, String> parameterMap) {
		String path = getRequestedPath(request, parameterMap);
		request.setAttribute("currentPath", path);
		request.setAttribute("settingPanels", findByPath(path));
		request.setAttribute(REQ_LAYOUT, LAYOUT_VM);
		// A new context is created on each call, bound to the account SessionValidator returns for
		// this request.
		request.setAttribute(REQ_PERMISSION_CONTEXT, new SettingPanelsPermissionContext());
	}

	/**
	 * ロードに使用するServletContextを保持するコンストラクタ.
	 */
	public SettingPanelsContainer(ServletContext servletContext) throws Exception {
		this.servletContext = servletContext;
	}

	/**
	 * 特定のファイルからランタイムに読み込む場合に利用。
	 * 基本的に初期化処理はない。
	 */
	public void loadPanel(String fileName) throws Exception {
		// Without a ServletContext there is no real path to resolve, so nothing is loaded.
		if (servletContext == null) {
			/* servletContextが無い場合は何もしない */
			return;
		}
		SettingPanels sp = null;
		File dir = new File(servletContext.getRealPath(DEF_FILE_ROOT));
		if (dir.exists() && dir.isDirectory()) {
			File file = new File(dir, fileName);
			if (file.exists()) {
				sp = new SettingPanels(file.getAbsolutePath());
			}
		}
		if (sp == null) {
			// ファイルとして読めなければクラスパスのリソースとして扱う。
			InputStream in = SettingPanelsContainer.class.getClassLoader().getResourceAsStream(DEF_FILE_ROOT.substring(1) + "/" + fileName);
			if (in != null) {
				try {
					sp = new SettingPanels(in);
				} finally {
					in.close();
				}
			}
		}

		if (sp != null) {
			log.info("SettingPanel is successfully generated. id='" + sp.getId() + "'");
			synchronized (this) { /* 通常時はないはずだが、並行してロードが走った場合の安全ロック */
				// A later set with the same id replaces the earlier one, and a link URL shared by
				// two sets maps to whichever was loaded last.
				settingPanelsMap.put(sp.getId(), sp);
				for (SettingPanels.Panel panel : sp.getList()) {
					linkUrlMap.put(panel.getLinkUrl(), sp);
				}
			}
		}
	}

	public void loadPanel(InputStream in) throws Exception {
		// Needs no ServletContext; the caller owns the stream and closes it, as update does.
		SettingPanels sp = new SettingPanels(in);
		log.info("SettingPanel is successfully generated. id='" + sp.getId() + "'");
		synchronized (this) { /* 通常時はないはずだが、並行してロードが走った場合の安全ロック */
			settingPanelsMap.put(sp.getId(), sp);
			for (SettingPanels.Panel panel : sp.getList()) {
				linkUrlMap.put(panel.getLinkUrl(), sp);
			}
		}
	}

	public void loadPanel(File localFile) throws Exception {
		SettingPanels sp = new SettingPanels(localFile.getAbsolutePath());
		log.info("SettingPanel is successfully generated. id='" + sp.getId() + "'");
		synchronized (this) { /* 通常時はないはずだが、並行してロードが走った場合の安全ロック */
			settingPanelsMap.put(sp.getId(), sp);
			for (SettingPanels.Panel panel : sp.getList()) {
				linkUrlMap.put(panel.getLinkUrl(), sp);
			}
		}
	}

	/**
	 * SettingPanelsで利用するPermissionContext。
	 */
	public static class SettingPanelsPermissionContext extends PermissionChecker.PermissionContext {

		public SettingPanelsPermissionContext() {
			super(SessionValidator.getRequestAccount());
		}

		/**
		 * A panel is visible only when checkPermission accepts its required permission for the
		 * account captured at construction.
		 */
		public boolean isVisible(SettingPanels.Panel panel) {
			return checkPermission(panel.getRequiredPermission());
		}
	}

	/**
	 * S2コンテナからSettingPanelsContainerのインスタンスを取得する．
	 */
	public static SettingPanelsContainer getInstance() {
		if (container == null) {
			container = (SettingPanelsContainer) SingletonS2ContainerFactory.getContainer().getComponent(SettingPanelsContainer.class);
		}
		return container;
	}

	@Override
	public void update(Observable o, Object arg) {
		if (servletContext == null) {
			/* servletContextが無い場合は何もしない */
			return;
		}
		if (o instanceof ModuleRegistration) {
			if (arg instanceof ModuleProperties) {
				ModuleProperties props = (ModuleProperties)arg;
				// The property is a comma-separated list of resources, so " a.xml , b.xml " yields
				// "a.xml" and "b.xml"; a blank or absent value means the module has no panels.
				String value = StringUtils.stripToNull(props.getProperty("hibiki.module.setting-panels"));
				if (value == null) {
					return;
				}
				String[] files = StringUtils.split(value, ',');
				for (String fileName : files) {
					fileName = StringUtils.strip(fileName);
					// Class.getResourceAsStream resolves a name without a leading slash against
					// the package of the properties object's class.
					InputStream in = props.getClass().getResourceAsStream(fileName);
					if (in == null) {
						// A missing or failing file aborts this notification with an unchecked
						// exception, so the files listed after it are not loaded.
						throw new IllegalArgumentException("could not find setting panel " + fileName);
					}
					try {
						try {
							loadPanel(in);
						} finally {
							in.close();
						}
					} catch (Exception e) {
						throw new RuntimeException("failed to load setting panel " + fileName, e);
					}
				}
			} else if (arg != null) {
				log.error("unexpected message from ModuleRegistration " + arg);
			}
		} else {
			log.error("unexpected message from unexpected Observable " + o + ": " + arg);
		}
	}

}
