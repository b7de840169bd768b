/*
 * Builds an optional Seasar2 plugin container from a dicon file and takes an optional VirusBlocker
 * component out of it, all at construction time. The no-argument constructor resolves the file
 * location through the application configuration and delegates to the path constructor, which does
 * all the work. When the file is missing or the container cannot be created, the object stays
 * unused: isUsed returns false and getVirusBlocker returns null, so callers must check both.
 */
package jp.co.fenritia.insuite.plugin.lw;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.S2ContainerFactory;

/**
 * <p>
 * プラグイン提供 s2コンテナの操作.<br / >
 * </p>
 *
 */
public class PluginContainer {

  private static Log log = LogFactory.getLog(PluginContainer.class);
  private VirusBlocker virusBlocker = null;
  private S2Container s2 = null;

  public VirusBlocker getVirusBlocker() {
    return virusBlocker;
  }

  /**
   * プラグインのs2コンテナが作成されていれば true.
   * @return
   */
  public boolean isUsed() {
    return (s2 != null);
  }

  /**
   * 既定のS2ファイルロケーションでコンテナを作成.<br />
   * plugin.dicon 又は plugin.conf.
   */
  public PluginContainer() {
    this(Application.getHibikiApplication().getConfFile("plugin.dicon",
        Application.getHibikiApplication().getProperties(), "plugin.conf").getAbsolutePath());
  }

  /**
   * 引数に指定した s2コンテナコンフィグファイルを読み込み.
   * @param s2conf
   */
  public PluginContainer(String s2conf) {
    log.info("Initialize light-weight plugins...");
    File diconFile = new File(s2conf);
    if (diconFile.isFile() && diconFile.exists()) {
      log.info(" ... loading " + diconFile.getAbsolutePath());
      try {
        // The dicon file's own directory becomes a class path entry layered over this class's
        // loader, so the dicon and anything it references beside it resolve by relative name.
        URL parentDir = diconFile.getParentFile().toURI().toURL();
        s2 = S2ContainerFactory.create(diconFile.getName(),
            URLClassLoader.newInstance(new URL[] { parentDir }, this.getClass().getClassLoader()));
        if (s2 == null) {
          log.fatal("failed to create seasar2 container from file" + diconFile.getAbsolutePath());
        }
      } catch (MalformedURLException e) {
        log.fatal("Invalid file path for URLClassLoader", e);
      } catch (RuntimeException e) {
        log.fatal("failed to create seasar2 container from file" + diconFile.getAbsolutePath(), e);
      }

      if (s2 == null) {
        // Without a container there is nothing to look up, so the optional blocker stays null.
        return;
      }
      // VirusBlockerクラスは必須ではない.
      try {
        // A missing component surfaces as an exception, either from the lookup or from getClass on
        // a null result. It is only traced and leaves the field null.
        virusBlocker = (VirusBlocker) s2.getComponent(VirusBlocker.class);
        log.info("VirusBlocker: " + virusBlocker.getClass().getName());
      } catch (Exception e) {
        if (log.isTraceEnabled()) {
          log.trace("VirusBlocker class is not found.");
        }
      }
    } else {
      log.info(" ... no dicon file (" + diconFile.getAbsolutePath()
          + ") was registered or found.");
    }
  }
}
