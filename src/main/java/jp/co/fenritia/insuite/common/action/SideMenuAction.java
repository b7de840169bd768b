/*
 * Builds the request state for rendering one side menu: after verifying the session it looks up
 * the menu named by the form key, copies request parameters and headers into plain maps and into a
 * permission context, and stores all of these as request attributes for the "menu" forward. It
 * then applies system-default settings to that menu object: hiding items by ID, overriding
 * required permissions per item, choosing the close-icon state, and setting the icon UI options on
 * the form. A menu hook, if one is set, runs before the parameter map is encoded into a query
 * string, so anything the hook puts in that map ends up in the string. The nested permission
 * context decides item and cluster visibility at render time.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.SideMenuForm;
import jp.co.fenritia.insuite.common.menu.SideMenu;
import jp.co.fenritia.insuite.common.menu.SideMenuHook;
import jp.co.fenritia.insuite.common.menu.SideMenuItem;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.utils.ImageUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * サイドメニュー関連のアクションです。
 */
public class SideMenuAction extends Action {
	private static Log log = LogFactory.getLog(SideMenuAction.class);
	
	/** リクエスト属性に設定するSide menuオブジェクトのkey */
	public final static String REQ_SIDE_MENU = "sideMenu";
	
	/** Side menuアクセスパーミッション、PermissionContextを継承したもの */
	public final static String REQ_SIDE_MENU_PERMISSIONS = "sideMenuPermissions"; 
	
	/** リクエストパラメータの種類と値のjava.util.Map対象のkey */
	public final static String REQ_MENU_PARAM_MAP = "menuParameterMap";
	
	/**
	 * Request attribute key for the map of request header names to their first values, built by
	 * parseHeaders.
	 */
	public final static String REQ_MENU_HEADER_MAP = "menuHeaderMap";
	
	/** リクエストパラメータ文字列化のkey(リクエストパラメータ指定) */
	public final static String REQ_MENU_PARAM_ELM = "menuParameterElm";
	
	/** 設定で非表示にするサイドメニュー項目のID */
	public final static String DEFAULT_XML_HIDE = "hibiki.side-menu.hide";
	
	/** クローズアイコンの初期状態の設定 */
	public final static String DEFAULT_XML_CLOSE = "hibiki.side-menu.close";
	
	/** サイドメニュー項目のパーミッションを上書きする設定 */
	public final static String DEFAULT_XML_PERMISSIONS = "hibiki.side-menu.permissions";
	
	private static final String UTF8 = "UTF-8";

	/**
	 * Session attribute key that keeps the close-icon state last sent by the client; a value of
	 * "1" later sets the form's close flag to 1.
	 */
	private static final String CLOSE_KEY = "SideMenu-close";
	
	/** 
	 * 「小」アイコンを使用しているか。
	 */
	public final static String USE_NEW_UI = "hibiki.side-menu.ui";
	/**
	 * 「小」アイコンの表示個数
	 */
	public final static String NEW_UI_COUNT = "hibiki.side-menu.tagCount";

	/**
	 * サイドメニュー用のアクションクラスです。
	 * 指定されたサイドメニューの定義に基づいて
	 * 背後のjspファイルでサイドメニューのhtmlを生成します。
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm argForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Session session = SessionValidator.verifySession(request);
		
		// Without a valid session nothing below runs; the user is sent to whatever forward name
		// startLiaison returns.
		if (session == null) {
			return mapping.findForward(SessionValidator.startLiaison(request));
		}
		
		setLocale(request, session.getLocale());
		
		SideMenuForm actionForm = (SideMenuForm)argForm;
		
		HibikiApplication app = Application.getHibikiApplication();
		
		// リクエストで指定されたidのサイドメニューを見つける
		SideMenu sideMenu = app.getSideMenuManager().getSideMenu(actionForm.getKey());
		// An unknown key is logged at info level and reported through ActionErrorException.fire,
		// wrapped in a FileNotFoundException.
		if (sideMenu == null) {
			String error = "no such side menu: " + actionForm.getKey();
			log.info(error);
			ActionErrorException.fire(new FileNotFoundException(error));
		}

		// パーミッションチェックでリクエストパラメータを参照する
		// なのでパースする
		PermissionChecker.PermissionContext perm = new SideMenuPermissionContext();
		// The maps must be parsed before any visibility check runs, because filling them also
		// copies every value into perm, where permission expressions can read them.
		Map<String, String> parameterMap = parseParameters(request, perm);
		Map<String, String> headerMap = parseHeaders(request, perm);
		request.setAttribute(REQ_SIDE_MENU, sideMenu);
		request.setAttribute(REQ_SIDE_MENU_PERMISSIONS, perm);
		request.setAttribute(REQ_MENU_PARAM_MAP, parameterMap);
		request.setAttribute(REQ_MENU_HEADER_MAP, headerMap);
		request.setAttribute("actionForm", actionForm);
		
		// 自定義設定 ////////////////////////////////////////////

		Configuration conf = app.getSystemDefault();

		// 設定で指定されたIDのサイドメニュー項目を非表示にする。
		// IDは空白区切りで指定する。
		String hideParam = conf.getString(DEFAULT_XML_HIDE);
		if(StringUtils.isNotBlank(hideParam)){
			// hide setting
			Set<String> hiddenIds=new HashSet<String>();
			// Split with no separator breaks on whitespace, so "mail  calendar" gives the two IDs
			// mail and calendar.
			for(String id:StringUtils.split(hideParam)){
				hiddenIds.add(id);
			}
			if(!hiddenIds.isEmpty()){
				for (SideMenuItemCluster c:sideMenu.getClusterList()){
					// Removal goes through the iterator because removing inside a for-each loop
					// over the same list would throw ConcurrentModificationException.
					for (Iterator<SideMenuItem> it=c.getItemList().iterator(); it.hasNext();){
						SideMenuItem si=it.next();
						if (hiddenIds.contains(si.getId())){
							it.remove();
						}
					}
				}
			}
		}

		// 設定で各項目の必要パーミッションを上書きする。
		// "hibiki.side-menu.permissions.[id]"のkeyで設定を検索する

		for (SideMenuItemCluster c:sideMenu.getClusterList()){
			for (SideMenuItem si:c.getItemList()){
				String id=si.getId();
				if (null!=id){
					// For an item with ID "mail" the key is "hibiki.side-menu.permissions.mail"; a
					// blank setting keeps the item's own permission, and items with a null ID are
					// skipped.
					String setting = conf.getString(DEFAULT_XML_PERMISSIONS+"."+id);
					if(StringUtils.isNotBlank(setting)){
						si.setRequiredPermissions(setting);
					}
				}
			}
		}
		
		// クローズアイコンの最新の状態をセッションに記録する
		String sessionClose = null;
		boolean bdc = false;
		String close = request.getParameter("close");
		// If the request carries a close value, it is only saved to the session, and neither the
		// form flag nor the defaultClose attribute is set; otherwise the state comes from the
		// session, then from the configuration.
		if (StringUtils.isEmpty(close)) {
			// リクエストで指定が無い場合はセッション、次に設定から初期状態を決める
			sessionClose = (String) session.getAttribute(CLOSE_KEY);
			try{
				// A configuration value that cannot be read as a boolean is logged and treated as
				// false, so the menu starts open.
				bdc = conf.getBoolean(DEFAULT_XML_CLOSE, false);
			}catch (Exception e) {
				log.info("Error occured while getting the "+DEFAULT_XML_CLOSE+" setting, using default value:false", e);
			}
			String defaultClose = bdc?"1":"0";
			// The session value wins over the configuration: with the configured default true
			// ("1") and "0" stored in the session, the menu starts open.
			if (!StringUtils.isEmpty(sessionClose)) {
				defaultClose = sessionClose;
			}
			if ("1".equals(defaultClose)) {
				actionForm.setClose(1);
			}
			request.setAttribute("defaultClose", defaultClose);
		} else {
			// ユーザーの操作により、現在のクローズアイコンの状態を記録する
			session.setAttribute(CLOSE_KEY, close);
		}
		//  administrator setup for choosing UI(middle icon or large icon)
		actionForm.setUseNewUI(ImageUtil.isUseNewUI());
		// administrator setup for number of icons showing label
		int newUICount=conf.getInt(NEW_UI_COUNT, 3);
		// Only counts 0 through 6 are accepted; a configured 7 or -1 falls back to 3.
		actionForm.setNewUICount((newUICount>= 0 && newUICount<7) ? newUICount : 3 );
		// hook があれば後処理を行う
		SideMenuHook hook = sideMenu.getHook();
		if (hook != null) {
			hook.postProcess(
				request,
				sideMenu,
				perm,
				parameterMap);
		}
		
		// リクエストパラメータをjspに渡すため
		request.setAttribute(REQ_MENU_PARAM_ELM, buildHttpParameterString(parameterMap));
		
		return mapping.findForward("menu");
	}
	
	/**
	 * Joins the entries as URL-encoded key=value pairs separated by "&"; the pair order follows
	 * HashMap iteration and is not fixed.
	 */
	private String buildHttpParameterString(Map<String, String> parameterMap) throws UnsupportedEncodingException {
		Iterator<?> itParam = parameterMap.keySet().iterator();
		StringBuilder buf = new StringBuilder();
		while (itParam.hasNext()) {
			String key = (String)itParam.next();
			String val = parameterMap.get(key);
			if (buf.length() > 0) {
				buf.append("&");
			}
			buf.append(URLEncoder.encode(key, UTF8));
			buf.append("=");
			// URLEncoder encodes a space as "+", so the entry a → "x y" becomes "a=x+y".
			buf.append(URLEncoder.encode(val, UTF8));
		}
		
		return buf.toString();
	}

	private Map<String, String> parseParameters(HttpServletRequest request, PermissionChecker.PermissionContext perm) {

		Map<String, String> parameterMap = new HashMap<String, String>();

		// close, key, csrfToken 以外のパラメータを取り込む
		Iterator<?> it = request.getParameterMap().keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			// The close, key and csrfToken parameters are left out of both the map and the
			// permission context, so they never reach the query string built for the JSP.
			if (key == null
				|| "close".equals(key) // 共通クローズアイコンのパラメータを無視する。
				|| "key".equals(key)
				|| "csrfToken".equals(key)) {
				continue;
			}
			
			// For a parameter sent several times, getParameter returns only the first value.
			String val = request.getParameter(key);
			parameterMap.put(key, val);
			perm.setParameter(key, val);
		}
		
		return parameterMap;
	}

	private Map<String, String> parseHeaders(HttpServletRequest request, PermissionChecker.PermissionContext perm) {

		Map<String, String> parameterMap = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		Enumeration<String> it = request.getHeaderNames();
		while (it.hasMoreElements()) {
			String key = it.nextElement();
			if (key == null) {
				continue;
			}
			
			// For a header that is repeated, getHeader returns only its first value.
			String val = request.getHeader(key);
			parameterMap.put(key, val);
			perm.setHeader(key, val);
		}
		
		return parameterMap;
	}

	/**
	 * Side menuのアクセスパーミッションが指定されたリクエストパラメータの値にも基づいているので、
	 * PermissionContextを継承し、SideMenu関連のプロパティを加えさせる。
	 */
	public static class SideMenuPermissionContext extends PermissionChecker.PermissionContext {
		
		public final static String SIDE_MENU_CLUSTER = "SideMenuPermissionContext.cluster";
		public final static String SIDE_MENU_ITEM = "SideMenuPermissionContext.item";
		
		/**
		 * The context checks permissions for the account that SessionValidator associates with the
		 * current request.
		 */
		public SideMenuPermissionContext() {
			super(SessionValidator.getRequestAccount());
		}

		public boolean isVisible(SideMenuItem item) {
			// The item is stored under SIDE_MENU_ITEM before the check, so the permission
			// expression can refer to the item being tested.
			setParameter(SIDE_MENU_ITEM, item);
			return checkPermission(item.getRequiredPermission());
		}
		
		public boolean isVisible(SideMenuItemCluster item) {
			setParameter(SIDE_MENU_CLUSTER, item);
			boolean ret = checkPermission(item.getRequiredPermission());
			
			// A cluster counts as visible only when its own permission passes and at least one of
			// its items is visible; a cluster with no items is hidden, and SIDE_MENU_ITEM stays
			// set to the last item checked.
			if (ret) {
				List<SideMenuItem> item_list = item.getItemList();
				boolean itemCheck = false;
				for(int i = 0 ; i < item_list.size() ; i++){
					SideMenuItem sideMenuItem = item_list.get(i);
					boolean visible = isVisible(sideMenuItem);
					if(visible){
						itemCheck = true;
						break;
					}
				}
				if(!itemCheck){
					ret = false;
				}
				return ret;
			}else{
				return ret;
			}

		}
	}
}
