/*
 * A Properties set loaded from a classpath resource that describes one module, with typed getters
 * for hibiki.module.* keys. Each getter reads through ResourceUtil with its own default. getBuild
 * prefers a Revision-Number from moduleManifest when that field is set. getRequirements and
 * getOptionalExtensionModules parse comma-separated lists. isCompatibleWithVersion combines the
 * module's own version and its oldest compatible version with a version another module asks for.
 */
package jp.co.fenritia.insuite.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import jp.co.fenritia.insuite.system.utils.ResourceUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HibikiConfigurable resource bundle defined in module.properties file.
 *
 *
 */
public class ModuleProperties extends Properties {

    private static Log log = LogFactory.getLog(ModuleProperties.class);

    private static final long serialVersionUID = -232825526432539590L;

    /**
     * JAR Manifest attributes for this module
     */
    protected Manifest moduleManifest;

    /**
     * The resource name this instance was loaded from; getName falls back to it.
     */
    private String propFileName;

    /**
     * The package-private constructor loads nothing and leaves propFileName null, so getName then
     * defaults to null.
     */
    ModuleProperties() {
    }

    /**
     * Creates a new instance of ModuleProperties
     */
    public ModuleProperties(String fileName) throws IOException {
        this.propFileName = fileName;
        InputStream propStream = null;
        // The leading slash makes the name resolve from the classpath root rather than from
        // Application's package.
        propStream = Application.class.getResourceAsStream("/" + fileName);
        if (propStream == null) {
            throw new IOException("module properties could not be found, should have been in resource " + fileName);
        }
        this.load(propStream);
        propStream.close();
    }

    public String getPropertyFileName() {
        return propFileName;
    }

    public String getName() {
        // When hibiki.module.name is missing, the resource file name is used as the module name.
        return ResourceUtil.getString(this, "hibiki.module.name", propFileName);
    }

    public String getDicon() {
        return ResourceUtil.getString(this, "hibiki.module.dicon", null);
    }

    public String getDicon2() {
        return ResourceUtil.getString(this, "hibiki.module.dicon2", null);
    }

    public String getVersion() {
        return ResourceUtil.getString(this, "hibiki.module.version", "unknown");
    }

    public String getLastChangedDate() {
        return ResourceUtil.getString(this, "hibiki.module.lastChangedDate", "unknown");
    }

    public String getOldestCompatibleVersion() {
        return ResourceUtil.getString(this, "hibiki.module.version.compatible", "0");
    }

    /**
     * @param section マニフェストのセクション名
     * @param attribute マニフェストの属性名
     * @return 属性値
     */
    public String getManifest(String section, String attribute) {
        // Returns null when no manifest is attached, which lets getBuild fall through to the
        // properties value.
        if (moduleManifest != null) {
            Attributes versionInfo = moduleManifest.getAttributes(section);
            return versionInfo.getValue(attribute);
        }
        return null;
    }

    public String getBuild() {
        // Manifest Info で指定しているものを優先して取得
        String b = this.getManifest("version-info", "Revision-Number");
        if (b != null) {
            return b;
        }
        // Manifest Info が無い場合はモジュール設定値を取得
        return ResourceUtil.getString(this, "hibiki.module.build", "unknown");
    }

    public String getStrutsConfig() {
        return ResourceUtil.getString(this, "hibiki.module.struts-config", null);
    }

    public String getVelocityMacro() {
        return ResourceUtil.getString(this, "hibiki.module.velocity-macro", null);
    }

    public String getTilesDefinition() {
        return ResourceUtil.getString(this, "hibiki.module.tiles-def", null);
    }

    public String getDWRConfig() {
        return ResourceUtil.getString(this, "hibiki.module.dwr-config", null);
    }

    public String getComponentManager() {
        return ResourceUtil.getString(this, "hibiki.module.component-manager", null);
    }

    public String getTopPageUrl() {
        return ResourceUtil.getString(this, "hibiki.module.top-page", null);
    }

    public String getNameResourceKey() {
        return ResourceUtil.getString(this, "hibiki.module.name.resource-key", "Application.title");
    }

    public String getNameResourceBundle() {
        return ResourceUtil.getString(this, "hibiki.module.name.resource-bundle", null);
    }

    public Map<String, String> getRequirements() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Example: "core 1.2.0, mail" yields {core=1.2.0, mail=0.0.0}; the LinkedHashMap keeps
        // declaration order, and a repeated name overwrites the earlier version.
        String req = ResourceUtil.getString(this, "hibiki.module.requires", null);
        if (StringUtils.isBlank(req)) {
            return result;
        }
        // StringUtils.split drops empty tokens, so "a,,b" gives only two entries.
        String[] mods = StringUtils.split(req, ',');
        for (String mod : mods) {
            // The split with no separator breaks on whitespace, so each entry is a name optionally
            // followed by a version.
            String[] name_version = StringUtils.split(mod);
            if (name_version.length == 2) {
                result.put(StringUtils.strip(name_version[0]), StringUtils.strip(name_version[1]));
            } else if (name_version.length == 1) {
                result.put(StringUtils.strip(name_version[0]), "0.0.0");
            } else {
                // An entry with three or more tokens, such as "core 1.2 beta", is logged and
                // skipped; parsing continues with the rest.
                log.error("failed to parse hibiki.module.requires entry " + mod);
            }
        }
        return result;
    }

    /**
     * 拡張モジュールを返す
     *
     * @return 拡張モジュール名のリスト
     */
    public List<String> getOptionalExtensionModules() {
        List<String> result = new ArrayList<String>();
        String req = ResourceUtil.getString(this, "hibiki.module.enables", null);
        if (StringUtils.isBlank(req)) {
            return result;
        }
        // Example: "a, ,b" becomes [a, "", b], because the blank middle token survives the split
        // and strips to an empty string.
        String[] mods = StringUtils.split(req, ',');
        for (String m : mods) {
            result.add(StringUtils.strip(m));
        }
        return result;
    }

    /**
     * Returns true if this module is compatible with a version of another module.
     *
     * @param requiredVersion version of a module requiring this module, or null
     *                        to accept any version
     */
    public boolean isCompatibleWithVersion(String requiredVersion) {
        // A null required version means any version is accepted, and no property is read.
        if (requiredVersion == null) {
            return true;
        }
        // This reads the raw hibiki.module.version with a null default, not getVersion's
        // "unknown", and passes it first with the required version second.
        if (!StringUtil.compareVersionStrings(ResourceUtil.getString(this, "hibiki.module.version", null), requiredVersion)) {
            return false;
        }
        // The second check passes the required version first and the oldest compatible version
        // (default "0") second; both checks must succeed.
        if (!StringUtil.compareVersionStrings(requiredVersion, this.getOldestCompatibleVersion())) {
            return false;
        }
        return true;
    }

}
