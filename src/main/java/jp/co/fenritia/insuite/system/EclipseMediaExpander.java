/*
 * Copies static media into the exploded webapp directory whenever a ModuleRegistration it observes
 * notifies with a null argument. The constructor registers the instance as an observer only when
 * both the servlet context and the registration are non-null. update first unpacks any
 * hibiki_media.zip entry found inside the WEB-INF/lib jars. It then reads a .#customclasspath file
 * and copies the media directories that loadWebClassPathFile picks and orders. The registration's
 * module list is the only shared input, and it fixes the order in which those directories are
 * copied.
 */
package jp.co.fenritia.insuite.system;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EclipseMediaExpander implements Observer {

  private final static Log log = LogFactory.getLog(EclipseMediaExpander.class);
  
  /**
   * May be null; update then returns before touching the file system.
   */
  private final ServletContext context;
  
  public EclipseMediaExpander(ServletContext context, ModuleRegistration moduleReg) {
    this.context = context;
    if (context != null && moduleReg != null) {
      moduleReg.addObserver(this);
    }
  }

  /**
   * Collects the sibling media directory of every listed entry whose last path segment is build.
   * It then tags each one with the last registered module whose property file sits in its build
   * directory, and emits directories in module order with untagged ones first. Example: modules A,
   * B, C; m1/build holds A and C, m2/build holds B, m3 matches none; tags are m1 to C and m2 to B,
   * so the result is m3, m2, m1.
   */
  private List<File> loadWebClassPathFile(File cpFile, ModuleRegistration moduleReg) {
    List<File> rc = new ArrayList<File>();
    try (
      FileReader reader = new FileReader(cpFile);
      LineNumberReader lr = new LineNumberReader(reader)) {
      for (
        String line = null;
        (line = lr.readLine()) != null;) {
        if (line.startsWith("#"))
          continue;
        // Backslashes are turned into slashes so getName and getParentFile split Windows-style
        // entries the same way on any platform.
        line = line.replace('\\', '/');
        File f = new File(line);
        if (f.getName().equals("build")) {
          File media = new File(f.getParentFile(), "media");
          if (media.exists()) {
            rc.add(media);
          }
        }
      }
      Map<File, String> lastModules = new HashMap<File, String>(rc.size());
      List<ModuleProperties> modulesInReverseOrder =
        new ArrayList<ModuleProperties>(moduleReg.getModuleProperties());
      // With no registered modules the directories come back in the file's line order.
      if (modulesInReverseOrder.isEmpty()) {
        return rc;
      }
      // Scanning newest-first means the break stops at the last registered module present in
      // build, not the first.
      Collections.reverse(modulesInReverseOrder);
      for (File media : rc) {
        File build = new File(media.getParentFile(), "build");
        for (ModuleProperties p : modulesInReverseOrder) {
          if (new File(build, p.getPropertyFileName()).exists()) {
            lastModules.put(media, p.getPropertyFileName());
            break;
          }
        }
      }

      List<File> ordered = new ArrayList<File>(rc.size());
      for (
        Iterator<ModuleProperties> moduleIter = moduleReg.getModuleProperties().iterator(); 
        moduleIter.hasNext();) {
        ModuleProperties module = moduleIter.next();
        for (
          Iterator<Entry<File, String>> lastModuleIter = lastModules.entrySet().iterator();
          lastModuleIter.hasNext();) {
          Entry<File, String> lm = lastModuleIter.next();
          if (lm.getValue().equals(module.getPropertyFileName())) {
            ordered.add(lm.getKey());
            // Removing tagged entries leaves rc holding only untagged directories; directories
            // sharing one module follow HashMap iteration order, which is unspecified.
            rc.remove(lm.getKey());
          }
        }        
      }
      // Untagged directories keep their file order and go to the front, so they are copied before
      // any module-tagged one.
      ordered.addAll(0, rc);
      return ordered;
    } catch (IOException ioEx) {
      // On a read failure the directories found so far are returned unordered.
      log.error("error reading " + cpFile.getAbsolutePath() + " to find media directories");
      return rc;
    }
  }
  @Override
  public void update(Observable o, Object arg) {
    // Only a null-argument notification from a ModuleRegistration, with a servlet context present,
    // triggers the copy.
    if (!(o instanceof ModuleRegistration)) 
      return;
    if (arg != null)
      return;
    if (context == null)
      return;
    File webapp = new File(context.getRealPath("/"));

    File lib = new File(webapp, "/WEB-INF/lib");
    if (lib.exists()) {
      File[] files = lib.listFiles((FilenameFilter) FileFilterUtils.suffixFileFilter(".jar"));
      for (File file : files) {
        ZipFile zip = null;
        try {
          zip = new ZipFile(file);
          // Each jar is handled on its own: a failure is logged and the loop moves to the next
          // jar, while finally closes the zip either way.
          ZipEntry media = zip.getEntry("hibiki_media.zip");
          if (media != null) {
            // The embedded archive goes to a temp file first, is unpacked over the webapp root,
            // and the temp file is then deleted.
            File target = File.createTempFile("hibiki_media", file.getName());
            FileUtil.copyFileFromInputStream(zip.getInputStream(media), target);
            FileUtil.unzip(target, webapp, false);
            target.delete();
          }
        } catch (Exception ex) {
          log.error("failed to install media files from " + file.getAbsolutePath(), ex);
        } finally {
          try {
            if (zip != null)
              zip.close();
          } catch (Exception ex) {
          }
        }
      }
    }

    // Looked up in the webapp directory first, then in its parent.
    File customClasspath = new File(webapp, ".#customclasspath");
    if (!customClasspath.exists()) {
      customClasspath = new File(webapp.getParentFile(), ".#customclasspath");
    }
    if (customClasspath.exists()) {
      List<File> files = loadWebClassPathFile(customClasspath, (ModuleRegistration) o);
      if (files.isEmpty())
        return;
      long t1 = System.currentTimeMillis();
      log.info("copying Hibiki module media files into webapp directory");
      for (Iterator<File> iter = files.iterator(); iter.hasNext();) {
        File d = iter.next();
        try {
          // Subversion metadata and Thumbs.db files are filtered out of the copy; a failing
          // directory is logged and the rest are still copied.
          IOFileFilter svnAware = FileFilterUtils.makeSVNAware(null);
          IOFileFilter thumbsDbAware = FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter("Thumbs.db"));
          FileUtil.copyDir(d, webapp, FileFilterUtils.and(svnAware, thumbsDbAware));              
        } catch (Exception ex) {
          log.error("failed to copy media files from " + d.getAbsolutePath() + " to " + webapp.getAbsolutePath(), ex);
        }
      }
      long t2 = System.currentTimeMillis();
      log.trace(String.format("copy media files took %d ms", t2 - t1));
    }
  }

}
