/*
 * On web application startup, this finds a media-zips directory and makes sure it exists, along
 * with a trigger file inside it, then starts a MediaZipsWatcher on that trigger with the webapp's
 * real root directory; on shutdown it terminates that watcher. The directory comes from the
 * configuration key when it is set, otherwise from a "media_zips" folder beside the data
 * directory. The watcher field is the only state the two callbacks share, and it stays null when
 * the trigger file cannot be created.
 */
package jp.co.fenritia.insuite.system;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.conf.Configuration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MediaZipsExpander that runs on startup.
 * 
 */
public class MediaZipsExpanderOnStartup implements WebApplicationListener {

    private static Log log = LogFactory.getLog(MediaZipsExpanderOnStartup.class);
    private static final String CONF_MEDIA_ZIPS_DIRECTORY = "system.media-zips-directory";
    private MediaZipsWatcher mediaZipsWatcher;

    @Override
    public void webApplicationInitialized(ServletContext context) {
        HibikiApplication app = Application.getHibikiApplication();
        Configuration config = app.getSystemDefault();
        // A null default means an unset key takes the fallback branch below.
        String defaultDirectory = config.defaultString(CONF_MEDIA_ZIPS_DIRECTORY, null);
        File mediaZipsDir;
        if (defaultDirectory != null) {
            mediaZipsDir = new File(defaultDirectory);
        }
        // use datadir/../media_zips/ as default media zips directory
        else {
            // Example: a data directory of /opt/app/data gives /opt/app/media_zips.
            File parent = new File(app.getDataDirectory()).getParentFile();
            mediaZipsDir = new File(parent, "media_zips");
        }
        if (!mediaZipsDir.exists()) {
            // The result of mkdirs is not checked; if it fails, the touch below throws and the
            // watcher is not started.
            mediaZipsDir.mkdirs();
        }
        File trigger = new File(mediaZipsDir, ".trigger-iso8601.dat");
        if (!trigger.exists()) {
            try {
                // A newly touched trigger is empty, and MediaZipsWatcher reads a blank line as
                // time 0, so no expansion is scheduled until a date is written.
                Files.touch(trigger);
            } catch (IOException e) {
                log.error(String.format("Failed to create trigger file %s, media_zips disabled",
                        trigger.getAbsolutePath()));
            }
        }
        // This is checked again rather than placed in an else, so the watcher starts for both an
        // existing trigger and a newly created one.
        if (trigger.exists()) {
            this.mediaZipsWatcher = new MediaZipsWatcher(trigger, config, new File(context.getRealPath("/")));
            this.mediaZipsWatcher.start();
        }
    }

    @Override
    public void webApplicationDestroyed(ServletContext context) {
        if (this.mediaZipsWatcher != null) {
            this.mediaZipsWatcher.terminate();
        }
    }
}
