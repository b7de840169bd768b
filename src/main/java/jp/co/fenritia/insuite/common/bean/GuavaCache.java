package jp.co.fenritia.insuite.common.bean;

import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows a Guava cache's size and statistics over JMX (platform MBean server).
 */
public class GuavaCache {
    private static Log log = LogFactory.getLog(GuavaCache.class);

    /**
     * The attributes of a registered cache. Statistics are counted only when the cache was built
     * with recordStats().
     */
    public interface GuavaCacheStatsMBean {
        long getSize();
        int getMaximumSize();
        long getRequestCount();
        long getHitCount();
        double getHitRate();
        long getMissCount();
        long getLoadSuccessCount();
        long getLoadExceptionCount();
        double getAverageLoadPenaltyMillis();
        long getEvictionCount();
    }

    private static class GuavaCacheStats implements GuavaCacheStatsMBean {
        private final LoadingCache<?, ?> cache;
        private final int maximumSize;

        GuavaCacheStats(LoadingCache<?, ?> cache, int maximumSize) {
            this.cache = cache;
            this.maximumSize = maximumSize;
        }

        public long getSize() {
            return cache.size();
        }

        public int getMaximumSize() {
            return maximumSize;
        }

        public long getRequestCount() {
            return cache.stats().requestCount();
        }

        public long getHitCount() {
            return cache.stats().hitCount();
        }

        public double getHitRate() {
            return cache.stats().hitRate();
        }

        public long getMissCount() {
            return cache.stats().missCount();
        }

        public long getLoadSuccessCount() {
            return cache.stats().loadSuccessCount();
        }

        public long getLoadExceptionCount() {
            return cache.stats().loadExceptionCount();
        }

        public double getAverageLoadPenaltyMillis() {
            CacheStats stats = cache.stats();
            return stats.averageLoadPenalty() / 1000000.0;
        }

        public long getEvictionCount() {
            return cache.stats().evictionCount();
        }
    }

    /**
     * Registers the cache under the given name, replacing a cache registered there before (a
     * rebuilt cache). Failures are only logged.
     *
     * @param objectName JMX object name (domain:key=value)
     * @param cache the cache
     * @param size its maximum size, as shown
     */
    public static <K, V> void registerGuavaCacheAsMBean(String objectName, LoadingCache<K, V> cache, int size) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(objectName);
            synchronized (GuavaCache.class) {
                if (server.isRegistered(name)) {
                    server.unregisterMBean(name);
                }
                server.registerMBean(new StandardMBean(new GuavaCacheStats(cache, size), GuavaCacheStatsMBean.class), name);
            }
        } catch (Exception e) {
            log.warn("failed to register cache MBean " + objectName, e);
        }
    }
}
