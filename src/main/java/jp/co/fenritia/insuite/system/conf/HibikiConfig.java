/*
 * Loads hibiki.xml with Commons Digester. load pushes a fresh HibikiConfig as the root, registers
 * rules for each section so that each section element creates its config object and hands it to
 * the matching setter or adder, parses the file, and then resolves the two directories against the
 * file's folder. Property-style sections go through PropertyBean and the section's setProperty,
 * and database elements are collected by name into an ordered map. Digester calls the public
 * setters and adders during parsing.
 */
package jp.co.fenritia.insuite.system.conf;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.client.InsuiteApiConfig;
import jp.co.fenritia.insuite.common.itsukushima.ItsukushimaConfig;
import jp.co.fenritia.insuite.system.mail.impl.MailConfig;
import jp.co.fenritia.insuite.system.mail.impl.SmtpConfig;
import jp.co.fenritia.insuite.system.rdb.DBConnectionPoolConfig;

import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * The deployment settings of hibiki.xml:
 * <pre>
 * &lt;hibiki&gt;
 *   &lt;dataDirectory&gt;../target/hibiki-data&lt;/dataDirectory&gt;       (relative = to the directory of hibiki.xml)
 *   &lt;moduleDirectory&gt;../target/hibiki-modules&lt;/moduleDirectory&gt;
 *   &lt;database name="hibikidb"&gt;                                (one per pool; children = DBConnectionPoolConfig properties)
 *     &lt;driverClass&gt;…&lt;/driverClass&gt; &lt;url&gt;…&lt;/url&gt; &lt;user&gt;…&lt;/user&gt; &lt;password&gt;…&lt;/password&gt; &lt;pingSQL&gt;select 1&lt;/pingSQL&gt;
 *   &lt;/database&gt;
 *   &lt;system&gt;
 *     &lt;contextUrl&gt;http://localhost:8080/hibiki/&lt;/contextUrl&gt;
 *     &lt;startSessionHandlerClass&gt;…&lt;/startSessionHandlerClass&gt;
 *     &lt;webServiceHost&gt;127.0.0.1&lt;/webServiceHost&gt;                (repeatable)
 *   &lt;/system&gt;
 *   &lt;itsukushima&gt;&lt;property name="baseUrl" value="…"/&gt;&lt;/itsukushima&gt;
 *   &lt;mail&gt;&lt;property name="maxConnections" value="5"/&gt;
 *     &lt;smtp&gt;&lt;property name="hostname" value="localhost"/&gt;&lt;/smtp&gt;  (repeatable)
 *   &lt;/mail&gt;
 *   &lt;insuiteApi&gt;&lt;endPoint&gt;…&lt;/endPoint&gt;&lt;user&gt;…&lt;/user&gt;&lt;password&gt;…&lt;/password&gt;&lt;/insuiteApi&gt;
 * &lt;/hibiki&gt;
 * </pre>
 * Every section is optional; an absent system, itsukushima or mail section gives an empty one, an
 * absent insuiteApi section gives null.
 */
public class HibikiConfig {
    private static Log log = LogFactory.getLog(HibikiConfig.class);

    private String dataDirectory;
    private String moduleDirectory;
    /**
     * A LinkedHashMap keeps the pools in document order; a repeated name replaces the earlier
     * config but keeps its first position.
     */
    private final Map<String, DBConnectionPoolConfig> dbConnectionPoolConfigMap = new LinkedHashMap<String, DBConnectionPoolConfig>();
    /**
     * These start as empty objects so callers get a non-null section when hibiki.xml omits it; the
     * Digester setters replace them when the section is present.
     */
    private SystemConfig systemConfig = new SystemConfig();
    private ItsukushimaConfig itsukushimaConfig = new ItsukushimaConfig();
    private MailConfig mailConfig = new MailConfig();
    /**
     * Has no default, so it stays null unless an insuiteApi element is parsed.
     */
    private InsuiteApiConfig insuiteApiConfig;

    /**
     * Reads hibiki.xml.
     *
     * @param hibikiXml the file
     * @return the settings
     */
    public static HibikiConfig load(File hibikiXml) throws IOException, SAXException {
        HibikiConfig config = new HibikiConfig();

        Digester digester = new Digester();
        // The pushed root is the object that the setNext and call rules reach and the object that
        // load returns.
        digester.push(config);

        // Calls setDataDirectory with the element's body text, matched to the property by the
        // element name.
        digester.addBeanPropertySetter("hibiki/dataDirectory");
        digester.addBeanPropertySetter("hibiki/moduleDirectory");

        // Each database element pushes a new DBConnectionPoolConfig, and the text of each child
        // element is set as the same-named property on it.
        digester.addObjectCreate("hibiki/database", DBConnectionPoolConfig.class);
        digester.addSetNestedProperties("hibiki/database");
        // addDbConnectionPoolConfig(@name, the pool config) on the HibikiConfig below it
        digester.addRule("hibiki/database", new CallMethodRule(1, "addDbConnectionPoolConfig", 2,
                new Class[] {String.class, DBConnectionPoolConfig.class}));
        // Parameter 0 is the name attribute; when it is absent the parameter is null, which
        // addDbConnectionPoolConfig logs and skips.
        digester.addCallParam("hibiki/database", 0, "name");
        // The true flag takes parameter 1 from the top of the stack, the pool config just created.
        // The call fires at the end of the element, after its nested properties are set.
        digester.addCallParam("hibiki/database", 1, true);

        digester.addObjectCreate("hibiki/system", SystemConfig.class);
        digester.addBeanPropertySetter("hibiki/system/contextUrl");
        digester.addBeanPropertySetter("hibiki/system/startSessionHandlerClass");
        // With zero parameters the element's body text is the single argument, so each
        // webServiceHost element adds one host.
        digester.addCallMethod("hibiki/system/webServiceHost", "addWebServiceHost", 0);
        digester.addSetNext("hibiki/system", "setSystemConfig");

        digester.addObjectCreate("hibiki/itsukushima", ItsukushimaConfig.class);
        // Each property child becomes a PropertyBean that is passed to
        // ItsukushimaConfig.setProperty.
        addPropertyRules(digester, "hibiki/itsukushima/property");
        digester.addSetNext("hibiki/itsukushima", "setItsukushimaConfig");

        digester.addObjectCreate("hibiki/mail", MailConfig.class);
        addPropertyRules(digester, "hibiki/mail/property");
        // An smtp element sits on top of the MailConfig, so addSmtpConfig is called on the mail
        // section, once for each smtp element.
        digester.addObjectCreate("hibiki/mail/smtp", SmtpConfig.class);
        addPropertyRules(digester, "hibiki/mail/smtp/property");
        digester.addSetNext("hibiki/mail/smtp", "addSmtpConfig");
        digester.addSetNext("hibiki/mail", "setMailConfig");

        digester.addObjectCreate("hibiki/insuiteApi", InsuiteApiConfig.class);
        // Child elements such as endPoint, user and password are set as the same-named properties
        // of InsuiteApiConfig.
        digester.addSetNestedProperties("hibiki/insuiteApi");
        digester.addSetNext("hibiki/insuiteApi", "setInsuiteApiConfig");

        // A parse failure propagates as IOException or SAXException, so no partly filled config is
        // returned.
        digester.parse(hibikiXml);

        // The absolute form is used so that a bare "hibiki.xml" still has a parent directory.
        File baseDirectory = hibikiXml.getAbsoluteFile().getParentFile();
        config.dataDirectory = resolve(baseDirectory, config.dataDirectory);
        config.moduleDirectory = resolve(baseDirectory, config.moduleDirectory);

        if (log.isInfoEnabled()) {
            log.info("loaded " + hibikiXml + ": dataDirectory=" + config.dataDirectory
                    + ", moduleDirectory=" + config.moduleDirectory
                    + ", pools=" + config.dbConnectionPoolConfigMap.keySet());
        }
        return config;
    }

    /** {@code <property name value/>} children are handed to the parent's setProperty. */
    private static void addPropertyRules(Digester digester, String pattern) {
        // addSetProperties copies the name and value attributes onto the bean, and addSetNext then
        // passes the bean to the parent's setProperty.
        digester.addObjectCreate(pattern, PropertyBean.class);
        digester.addSetProperties(pattern);
        digester.addSetNext(pattern, "setProperty");
    }

    /** A relative directory is taken relative to the directory of hibiki.xml. */
    private static String resolve(File baseDirectory, String path) {
        // A null or blank path is returned untouched, so an absent directory element stays null
        // instead of becoming the config folder.
        if (StringUtils.isBlank(path)) {
            return path;
        }
        // The path is trimmed so that whitespace around the element text is not kept as part of
        // it.
        File file = new File(path.trim());
        if (!file.isAbsolute()) {
            file = new File(baseDirectory, path.trim());
        }
        // Normalizing removes "." and ".." segments only as text: "../target/hibiki-data" with
        // hibiki.xml in /opt/h/conf gives /opt/h/target/hibiki-data, whether or not that directory
        // exists.
        return file.toPath().normalize().toString();
    }

    public String getDataDirectory() {
        return dataDirectory;
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public String getModuleDirectory() {
        return moduleDirectory;
    }

    public void setModuleDirectory(String moduleDirectory) {
        this.moduleDirectory = moduleDirectory;
    }

    public Map<String, DBConnectionPoolConfig> getDbConnectionPoolConfigMap() {
        // Returns the live map, so changes made by callers change this config.
        return dbConnectionPoolConfigMap;
    }

    public void addDbConnectionPoolConfig(String name, DBConnectionPoolConfig poolConfig) {
        // A blank name is warned about and skipped; a duplicate name replaces the earlier entry.
        if (StringUtils.isBlank(name)) {
            log.warn("ignoring a database pool without a name in hibiki.xml");
            return;
        }
        dbConnectionPoolConfigMap.put(name, poolConfig);
    }

    public SystemConfig getSystemConfig() {
        return systemConfig;
    }

    public void setSystemConfig(SystemConfig systemConfig) {
        this.systemConfig = systemConfig;
    }

    public ItsukushimaConfig getItsukushimaConfig() {
        return itsukushimaConfig;
    }

    public void setItsukushimaConfig(ItsukushimaConfig itsukushimaConfig) {
        this.itsukushimaConfig = itsukushimaConfig;
    }

    public MailConfig getMailConfig() {
        return mailConfig;
    }

    public void setMailConfig(MailConfig mailConfig) {
        this.mailConfig = mailConfig;
    }

    public InsuiteApiConfig getInsuiteApiConfig() {
        return insuiteApiConfig;
    }

    public void setInsuiteApiConfig(InsuiteApiConfig insuiteApiConfig) {
        this.insuiteApiConfig = insuiteApiConfig;
    }
}
