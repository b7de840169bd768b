package jp.co.fenritia.insuite.common.menu;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.PermissionChecker;

/**
 * サイドメニューに対するフック.
 */
public interface SideMenuHook {
    /**
     * サイドメニューに対する後処理を行います。
     * @param request
     * @param sm 権限を確認した後のサイドメニュー
     * @param ctx 現在の権限
     * @param paramMap sm のパラメータ
     */
    public void postProcess(HttpServletRequest request, SideMenu sm, PermissionChecker.PermissionContext ctx, Map<String, String> paramMap);
}
