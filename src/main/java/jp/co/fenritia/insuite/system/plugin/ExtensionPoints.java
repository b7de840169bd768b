/*
 * Offers extension lookups that still work when no registry can be had. getExtensionPoints fetches
 * the ExtensionPropertyRegistry from the S2 container and falls back to null on failure. The
 * lookup and singleton methods then return an empty list or null, or do nothing. getInstances
 * treats each property value as a class name and creates one object per valid class. addListener
 * turns an ExtensionPointListener into an Observer of the registry.
 */
package jp.co.fenritia.insuite.system.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.annotation.Nonnull;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class ExtensionPoints {

    private static final Log log = LogFactory.getLog(ExtensionPoints.class);
    private final ExtensionPropertyRegistry registry;

    public ExtensionPoints(final ExtensionPropertyRegistry registry) {
        this.registry = registry;
    }

    /**
     * DIコンテナから取得したレジストリでインスタンスを生成する。
     * 取得に失敗した場合はレジストリ無しのインスタンスを返す。
     *
     * @return インスタンス
     */
    public static final ExtensionPoints getExtensionPoints() {
        // Each call does a new container lookup and returns a new wrapper; nothing is cached.
        ExtensionPropertyRegistry registry;
        try {
            registry = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer()
                    .getComponent(ExtensionPropertyRegistry.class);
        } catch (final Exception e) {
            log.fatal("failed to get Extension Registry!", e);
            registry = null;
        }
        return new ExtensionPoints(registry);
    }

    public List<ExtensionProperty> getExtensions(final String extensionPoint) {
        if (registry != null) {
            return registry.getProperties(extensionPoint);
        }
        // A new mutable list is returned each time, not a shared empty list.
        return new ArrayList<>();
    }

    /**
     * 拡張ポイントに登録済みの拡張をインスタンス化してリストに詰める。
     * 指定型のインスタンスを生成できなかった拡張はログを出力して無視する。
     *
     * @param <T> 拡張インスタンスの型
     *
     * @param extensionPoint 拡張ポイント
     * @param filter 拡張の絞り込み条件
     * @return 登録済み拡張を詰めたリスト
     */
    public <T> List<T> getInstances(final Class<T> extensionPoint,
            final ObjectFilterCondition<ExtensionProperty, ExtensionProperty> filter) {
        if (registry == null) {
            return new ArrayList<>();
        }

        // A null filter returns every contribution to this point, in registration order.
        final List<ExtensionProperty> p = registry.getProperties(extensionPoint.getName(), filter);
        final List<T> result = new ArrayList<>();
        for (final ExtensionProperty e : p) {
            try {
                @SuppressWarnings("unchecked")
                final Class<? extends T> ec = (Class<? extends T>) Class.forName(e.getValue());
                if (extensionPoint.isAssignableFrom(ec)) {
                    // Needs an accessible no-argument constructor; any failure lands in the catch
                    // below.
                    final T instance = ec.newInstance();
                    result.add(instance);
                } else {
                    // Thrown on purpose so a wrong type takes the same log-and-skip path as a
                    // class that fails to load.
                    throw new IllegalStateException("invalid class " + ec.getName());
                }
            } catch (final Exception ex) {
                // One broken extension is skipped while the others are still returned.
                log.error("ignored extension " + e.getValue() + " provided by " + e.getContributor(), ex);
            }
        }
        return result;
    }

    /**
     * 拡張ポイントに登録済みの全ての拡張をインスタンス化してリストに詰める。
     *
     * @param <T> 拡張インスタンスの型
     *
     * @param extensionPoint 拡張ポイント
     * @return 登録済み拡張を詰めたリスト
     */
    public <T> List<T> getInstances(final Class<T> extensionPoint) {
        return getInstances(extensionPoint, null);
    }

    /**
     * Keeps only properties whose attribute equals value. Example: filter("type", "pdf") keeps a
     * contribution carrying "type=pdf" and drops those without a type. value must not be null.
     */
    public static final ObjectFilterCondition<ExtensionProperty, ExtensionProperty> filter(final String key,
            final String value) {
        return new ObjectFilterCondition.AbstractFilterCondition<ExtensionProperty, ExtensionProperty>() {
            @Override
            public ExtensionProperty filter(final ExtensionProperty in) {
                if (value.equals(in.getProperty(key))) {
                    return in;
                }
                return null;
            }
        };
    }

    /**
     * Only properties added after this call are reported; earlier ones are not replayed. The point
     * id is compared with equals.
     */
    public void addListener(final ExtensionPointListener l, final String forExtensionPoint) {
        registry.addObserver(new Observer() {
            @Override
            public void update(final Observable o, final Object arg) {
                if (arg instanceof ExtensionProperty) {
                    final ExtensionProperty p = (ExtensionProperty) arg;
                    if (p.getExtensionPoint().equals(forExtensionPoint)) {
                        l.extensionWasAdded(p);
                    }
                } else {
                    log.error("unexpected message from ExtensionPropertyRegistry " + arg);
                }
            }
        });
    }

    /**
     * The registry's result is dropped, so an object rejected as a duplicate or as the wrong type
     * gives the caller no signal.
     */
    public <T> void registSingleton(final Class<T> clazz, @Nonnull final T obj) {
        if (registry == null) {
            return;
        }
        registry.registSingleton(clazz, obj);
    }

    /**
     * Returns null both when no registry is available and when nothing is registered for clazz.
     */
    public <T> T getSingleton(final Class<T> clazz) {
        if (registry == null) {
            return null;
        }
        return registry.getSingleton(clazz);
    }

    public <T> void unregistSingleton(final Class<T> clazz) {
        if (registry != null) {
            registry.unregistSingleton(clazz);
        }
    }
}
