/*
 * Collects items queued by addQueue on a thread and closes them all together when close is later
 * called on that same thread.
 */
package jp.co.fenritia.insuite.system.filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FinallyCloseManager {
    private static final Log log = LogFactory.getLog(FinallyCloseManager.class);
    /**
     * Each thread has its own list, created by the first addQueue call, so close only reaches
     * items queued by the calling thread.
     */
    private static ThreadLocal<List<FinallyClose>> queue = new ThreadLocal<List<FinallyClose>>();

    public interface FinallyClose {
        public void close () throws Exception; //  just like java.lang.AutoCloseable#close().
    }

    public static void addQueue (FinallyClose o) {
        List<FinallyClose> list = queue.get();
        if (list == null) {
            list = new ArrayList<FinallyClose>();
            queue.set(list);
        }
        list.add(o);
    }

    public static void close () {
        // closes every queued item of this thread; a failing item is logged and does not stop the others.
        List<FinallyClose> list = queue.get();
        if (list == null) {
            return;
        }
        try {
            // Items are closed in the order they were queued, and a failing item is logged without
            // stopping the others.
            for (FinallyClose item : list) {
                try {
                    item.close();
                } catch (Exception e) {
                    log.error("failed to finally close " + item, e);
                }
            }
        } finally {
            // The clear in finally empties the list even if an Error escapes, so the thread's next
            // round starts with no items; the list object itself stays bound to the thread.
            list.clear();
        }
    }
}
