/*
 * Overrides Struts message texts with properties files kept outside the application. The
 * constructor reads an XML definition that maps bundle names to base filenames under a base
 * directory. findResources resolves a bundle and a locale to a properties file through a
 * time-limited cache. getMessageResources wraps the built-in Struts MessageResources in
 * CustomMessageResources, whose getMessage consults the custom properties first and falls back to
 * the built-in text. The static methods go through the single instance obtained from the Seasar2
 * singleton container, so that container must be initialized before any lookup.
 */
package jp.co.fenritia.insuite.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * カスタムメッセージのためのリソースキャッシュ.<br />
 * </p>
 *
 */
public class CustomResources {

  private static Log log = LogFactory.getLog(CustomResources.class);
  /**
   * Shared instance fetched lazily by getInstance; the static lookup methods read bundleMap and
   * the caches through it.
   */
  private static CustomResources customResources = null;
  /**
   * Key under which message-resources entries without a bundle attribute are stored, and which a
   * null bundle resolves to.
   */
  private static String GLOBAL_BUNDLE = "GLOBAL_BUNDLE";
  private String baseDirectory = null;
  /**
   * Cache lifetime in milliseconds: a loaded properties file is reused for 20 seconds before the
   * disk is read again.
   */
  private final int cacheAge = 20000;
  /**
   * Maps a bundle name to a base filename and is filled once by the constructor; a later entry
   * with the same bundle replaces an earlier one.
   */
  private final Map<String, String> bundleMap = new HashMap<String, String>();
  /**
   * Loaded properties and their load times are keyed by full filename, such as msg_ja.properties,
   * and both maps are written together in loadResources under the instance lock.
   */
  private final Map<String, Properties> propCache = new HashMap<String, Properties>();
  private final Map<String, Long> updateMap = new HashMap<String, Long>();
  private ServletContext servletContext;

  /**
   * コンストラクタ.<br />
   * @param hibiki Application object
   * @throws Exception
   */
  public CustomResources(HibikiApplication hibiki) throws Exception {
    // Without an application there is no definition to read, so bundleMap stays empty and every
    // findResources call returns null.
    if (hibiki == null) {
      log.info("initializing CustomResources outside of HibikiApplication. There will be no custom resources.");
      /*
       * hibikiがnullの場合、ただ返却すればよい
       */
      return;
    }
    // The definition path comes from the hibiki.extraResources property and defaults to
    // custom-resources.xml in the configuration directory.
    String defXmlFilename = hibiki.getProperties().getProperty("hibiki.extraResources",
        new File(hibiki.getConfDirectory(), "custom-resources.xml").getPath());

    Document dom = null;
    try {
      /*
       * ファイルのXMLを読み込み
       */
      dom = XmlTools.parse(defXmlFilename);
    } catch (FileNotFoundException e) {
      if (log.isTraceEnabled()) {
        log.trace("Failed to load custom resource definition XML.");
      }
      // A missing definition is not an error: customization is simply off.
      dom = null;
    }

    if (dom != null) {
      Element topElement = dom.getDocumentElement();
      // Only a root element named custom-resources is read; any other document leaves the map
      // empty.
      if (topElement != null && topElement.getNodeName().equals("custom-resources")) {
        if (topElement.hasAttribute("base")) {
          baseDirectory = topElement.getAttribute("base");
        } else {
          // Without a base attribute, override files are looked up under custom-resources in the
          // data directory.
          baseDirectory = hibiki.getDataDirectory() + "/custom-resources";
        }
        /*
         * 子ノードを操作
         */
        NodeList nodeList = topElement.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
          Node node = nodeList.item(i);
          //プロパティファイル情報のロード
          if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("message-resources")) {
            Element element = (Element) node;
            if (element.hasAttribute("filename")) {
              String bundle = null;
              if (element.hasAttribute("bundle")) {
                bundle = element.getAttribute("bundle").trim();
              } else {
                bundle = GLOBAL_BUNDLE;
              }
              String filename = element.getAttribute("filename").trim();
              bundleMap.put(bundle, filename);
              if (log.isInfoEnabled()) {
                log.info("Load custom resources: bundle='" + bundle + "', filename='" + filename + "'");
              }
            }
          }
        }
      }
    }
  }

  /**
   * リソースバンドルの指定範囲で、カスタムリソースを取得<br />
   * @param bundle
   * @return
   */
  public static Properties findResources(String bundle) {
    return findResources(bundle, Application.getHibikiApplication().getSystemLocale());
  }

  /**
   * リソースバンドルの指定範囲と国判別で、カスタムリソースを取得<br />
   * @param bundle
   * @param locale
   * @return
   */
  public static Properties findResources(String bundle, Locale locale) {
    // Makes sure the shared instance exists before its fields are read.
    getInstance();
    if (bundle == null) {
      bundle = GLOBAL_BUNDLE;
    }

    String resourceName = customResources.bundleMap.get(bundle);
    if (resourceName == null) {
      return null;
    }

    // Tries the language-specific file first, then the plain one. For base name msg and a Japanese
    // locale that is msg_ja.properties, falling back to msg.properties. Only the language is used,
    // never the country.
    if (locale != null) {
      String lang = locale.getLanguage().toLowerCase();
      if (lang != null) {
        String propFilename = resourceName + "_" + lang + ".properties";
        Properties prop = customResources.findCachedResources(propFilename);
        if (prop != null) {
          return prop;
        }
      }
    }

    // Also reached directly when locale is null.
    return customResources.findCachedResources(resourceName + ".properties");
  }

  /**
   * プロパティファイルのリソースをキャッシュから読み込み
   * 
   * @param propFilename
   * @return
   */
  private synchronized Properties findCachedResources(String propFilename) {
    Properties prop = null;
    try {
      Long updTime = updateMap.get(propFilename);

      // Example with the 20 second age: a file loaded at 1,000,000 ms is served from propCache at
      // 1,015,000, since 1,000,000 is not below 995,000. It is reloaded at 1,021,000, since
      // 1,000,000 is below 1,001,000.
      if (updTime == null) {// キャッシュ未登録
        prop = loadResources(propFilename);
      } else if (updTime < (System.currentTimeMillis() - cacheAge)) {// キャシュタイムアウト
        prop = loadResources(propFilename);
      } else {// キャッシュが有効な場合
        prop = propCache.get(propFilename);
      }
    } catch (IOException e) {
      // A read failure is logged and reported as no overrides, so callers fall back to the
      // built-in messages.
      log.error(e.getMessage(), e);
      prop = null;
    }
    return prop;
  }

  /**
   * リソースファイルを読み込み
   * @param propFilename
   * @return
   * @throws IOException
   */
  private synchronized Properties loadResources(String propFilename) throws IOException {
    Properties prop = null;
    File f = FileUtil.getSafeFile(baseDirectory + "/" + propFilename);
    // A missing file is not cached, so every lookup for it checks the disk again, and a previously
    // cached copy is neither returned nor removed.
    if (f.exists() && f.isFile()) {
      prop = new Properties();
      FileInputStream fin = new FileInputStream(f);
      try {
        prop.load(fin);
      } finally {
        // Closing in finally keeps a failed load from leaking the stream; the IOException still
        // propagates to findCachedResources.
        fin.close();
      }
      propCache.put(propFilename, prop);
      // The timestamp is recorded only after a successful load, and it starts the 20 second
      // window.
      updateMap.put(propFilename, System.currentTimeMillis());
      if (log.isTraceEnabled()) {
        log.trace("#loadResources() successfully load property file; " + propFilename);
      }
    } else {
      if (log.isTraceEnabled()) {
        log.trace("#loadResources() cannot find custom message property file; " + propFilename);
      }
    }
    return prop;
  }

  /**
   * 起動時に設定
   * @param context
   */
  public void setServletContext(ServletContext context) {
    // Must be set before getMessageResources is called for the context's registered bundles to be
    // found; without it, bundles are built by name.
    this.servletContext = context;
  }

  /**
   * インスタンスを取得
   * @return
   */
  public static CustomResources getInstance() {
    if (customResources == null) {
      // The instance comes from the Seasar2 singleton container, not from new, so the container
      // must already be initialized.
      customResources = (CustomResources) SingletonS2ContainerFactory.getContainer().getComponent(
          CustomResources.class);
    }
    return customResources;
  }

  /**
   * 標準バンドルのメッセージリソースを取得
   * @return
   */
  private MessageResources getMessageResources() {
    if (servletContext != null) {
      // Struts keeps its default bundle under this attribute. The wrapper gets a null bundle,
      // which findResources maps to the global entry.
      return new CustomMessageResources((MessageResources) servletContext
          .getAttribute("org.apache.struts.action.MESSAGE"), null);
    } else {
      // 万が一ServletContextがnullだった場合に直接生成
      return new CustomMessageResources(MessageResources
          .getMessageResources("jp.co.fenritia.insuite.resources.HBK_Resources"), null);
    }
  }

  /**
   * メッセージリソースを取得
   * @param bundle
   * @return
   */
  public MessageResources getMessageResources(String bundle) {
    if (bundle == null) {
      // A null bundle means the default Struts bundle together with the global custom overrides.
      return getMessageResources();
    }
    if (servletContext != null) {
      // A named bundle is looked up as a servlet context attribute. Otherwise it is built by name,
      // e.g. bundle "ABC" gives jp.co.fenritia.insuite.resources.ABC_Resources.
      MessageResources resources = (MessageResources) servletContext.getAttribute(bundle);
      if (resources == null) {
        // ServletContextに登録されていないリソースバンドルも無事取得できるようにする
        resources = MessageResources.getMessageResources("jp.co.fenritia.insuite.resources."
            + bundle + "_Resources");
      }
      return new CustomMessageResources(resources, bundle);
    } else {
      // 万が一ServletContextがnullだった場合に直接生成
      return new CustomMessageResources(MessageResources
          .getMessageResources("jp.co.fenritia.insuite.resources." + bundle + "_Resources"),
          bundle);
    }
  }

  /**
   * カスタムメッセージを内部的にproperties形式でキャッシュし、実行時に返却する内部クラス.<br />
   * 取得実行期にキャッシュされているものに無ければビルトインのものを返却する. 
   */
  static class CustomMessageResources extends MessageResources {

    private static final long serialVersionUID = -6912777629249795281L;
    private final MessageResources builtIn;
    private final String bundle;

    CustomMessageResources(MessageResources builtInResources, String bundle) {
      // No configuration or factory is needed because every lookup goes to the custom properties
      // or to builtIn.
      super(null, null);
      this.bundle = bundle;
      this.builtIn = builtInResources;
    }

    /**
     * @param locale 
     * @param key 
     * @return
     */
    @Override
    public String getMessage(Locale locale, String key) {
      if (key == null) {
        return null;
      }
      // Re-resolved on every call, so an edit to an override file shows up once its cache entry is
      // older than 20 seconds.
      Properties custom = CustomResources.findResources(bundle, locale);
      if (custom != null) {
        String result = custom.getProperty(key);
        if (result != null) {
          return result;
        }
      }
      // Built-in text is used only when no override defines the key.
      if (builtIn != null) {
        return builtIn.getMessage(locale, key);
      } else {
        // The Throwable only supplies a stack trace showing which caller asked for the missing
        // bundle.
        log.warn("could not get built-in message bundle " + bundle
            + ". Maybe servlet context was missing.", new Throwable());
      }
      return null;
    }
  }
}
