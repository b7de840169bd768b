/*
 * Serves the system information page in one of three forms, chosen by request parameters: the
 * product version as plain text, a JSON report, or a forward to the "success" view with runtime,
 * module registry and version attributes. Every form first passes the API or system-admin access
 * check and registers global attributes. Each path fetches the module registry from the Seasar
 * singleton container and passes it to HibikiVersion for the version and last-changed date. The
 * text and JSON paths write the response body themselves and return null, so Struts performs no
 * forward.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPlugin;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.HibikiVersion;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.filters.ApiAccessFilter;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * システム情報を表示します。
 */
public class AboutAction extends Action {

    /**
     * The permission check runs before any output, so a caller without permission gets the error
     * before any version data is written.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // API管理者権限のチェック
        if (!ApiAccessFilter.canAccessAPIorSystemAdminPage(request)) {
            throw new ActionErrorException("error.message.noPermissionToAccess", "HBK");
        }

        // グローバル属性登録
        SessionValidator.setGlobalAttributes(request, null);

        // The parameter must equal "smartdb" exactly. It is tested before datatype=json, so a
        // request carrying both gets the plain-text version. Any other value falls through to the
        // JSON check and then to the HTML page.
        if ("smartdb".equals(request.getParameter("version"))) {
            return returnTextVersion(response);
        }
        if ("json".equals(request.getParameter("datatype"))) {
            return returnJsonResponse(response);
        }

        // The JVM Runtime object is exposed so the view can read the memory figures itself.
        request.setAttribute("rt", Runtime.getRuntime());

        // SingletonS2ContainerFactory から ModuleRegistration のインスタンスを取得
        ModuleRegistration reg = (ModuleRegistration)SingletonS2ContainerFactory.getContainer().getComponent(ModuleRegistration.class);
        request.setAttribute("moduleRegistry", reg);

        // Null results from HibikiVersion become the literal "unknown" for the view.
        request.setAttribute("version", StringUtils.defaultString(HibikiVersion.getVersion(reg),"unknown"));
        request.setAttribute("lastChangedDate", StringUtils.defaultString(HibikiVersion.getLastChangedDate(reg), "unknown"));

        return mapping.findForward("success");
    }

    /**
     * Writes only the version string as UTF-8 plain text, with a null version becoming "unknown".
     * If setting up or writing the body throws, an empty body is written instead. Null is returned
     * either way, so Struts does not forward.
     */
    private ActionForward returnTextVersion(final HttpServletResponse response)
            throws Exception {
        ModuleRegistration reg = (ModuleRegistration)SingletonS2ContainerFactory.getContainer().getComponent(ModuleRegistration.class);
        String responseText = StringUtils.defaultString(HibikiVersion.getVersion(reg),"unknown");
        try {
            response.setContentType("text/plain; charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.write(responseText);
            out.flush();
        } catch (Exception e) {
            PrintWriter out = response.getWriter();
            out.write("");
            out.flush();
        }

        return null;
    }

    private ActionForward returnJsonResponse(HttpServletResponse response) throws HibikiPluginException, IOException {
        JSONObject result = new JSONObject();
        ModuleRegistration reg = (ModuleRegistration)SingletonS2ContainerFactory.getContainer().getComponent(ModuleRegistration.class);

        HibikiApplication hibikiApplication = Application.getHibikiApplication();
        {
            JSONObject smartdb = new JSONObject();
            result.put("smartdb", smartdb);
            // Unlike the other outputs, the one-argument defaultString turns a null version into
            // an empty string here, not "unknown".
            smartdb.put("version", StringUtils.defaultString(HibikiVersion.getVersion(reg)));
            smartdb.put("lastChangedDate", StringUtils.defaultString(HibikiVersion.getLastChangedDate(reg), "unknown"));
        }
        {
            JSONObject system = new JSONObject();
            result.put("system", system);
            Locale locale = hibikiApplication.getSystemLocale();
            // Both names are rendered in the system locale itself. For example, a Japanese system
            // locale yields its display name written in Japanese, not in the server's default
            // language.
            system.put("locale", locale.getDisplayName(locale));
            system.put("timezone", hibikiApplication.getSystemTimeZone().getDisplayName(locale));
        }
        {
            JSONArray modules = new JSONArray();
            // There is one entry per registered module, in the order the registry returns them.
            for (ModuleProperties module: reg.getModuleProperties()) {
                JSONObject json = new JSONObject();
                json.put("name", module.getName());
                json.put("version", module.getVersion());
                json.put("build", module.getBuild());
                modules.put(json);
            }
            result.put("modules", modules);
        }
        {
            JSONArray plugins = new JSONArray();
            for (HibikiPlugin plugin: hibikiApplication.getPluginManager().getLoadedPlugins()) {
                JSONObject pluginJson = new JSONObject();
                pluginJson.put("package", plugin.getPackageName());
                pluginJson.put("name", plugin.getName());
                pluginJson.put("version", plugin.getVersion());
                JSONArray maniJsons = new JSONArray();
                for (Manifest manifest: plugin.getManifests()) {
                    Attributes attr = manifest.getMainAttributes();
                    // Only manifests whose main attributes carry Hibiki-Module are reported. A
                    // missing version-info or Revision-Number falls back to "unknown".
                    if (attr == null || attr.getValue("Hibiki-Module") == null) {
                        continue;
                    }
                    JSONObject attrJson = new JSONObject();
                    attrJson.put("module", attr.getValue("Hibiki-Module"));
                    attrJson.put("version", StringUtils.defaultString(attr.getValue("version-info"), "unknown"));
                    attrJson.put("revision", StringUtils.defaultString(attr.getValue("Revision-Number"), "unknown"));
                    maniJsons.put(attrJson);
                }
                // The manifests key is left out entirely when no manifest qualified, rather than
                // emitted as an empty array.
                if (!maniJsons.isEmpty()) {
                    pluginJson.put("manifests", maniJsons);
                }
                plugins.put(pluginJson);
            }
            result.put("plugins", plugins);
        }
        {
            JSONObject runtime = new JSONObject();
            result.put("runtime", runtime);
            Runtime rt = Runtime.getRuntime();
            // Byte counts are divided by 1024*1024 with integer division, so the values are whole
            // MiB rounded down; for example, 1,572,863 bytes gives 1. Used memory is total heap
            // minus free heap.
            runtime.put("totalMemory", rt.totalMemory() / (1024 * 1024));
            runtime.put("usedMemory", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        }

        response.setContentType("application/json; charset=UTF-8");
        PrintWriter out = response.getWriter();
        // toString(2) pretty-prints the JSON with two-space indentation.
        out.write(result.toString(2));
        out.flush();

        return null;
    }

}
