/*
 * Collects the extension contributions that modules declare, grouped by extension point. It
 * observes ModuleRegistration, and for each ModuleProperties it receives it parses every
 * "hibiki.ext.<point>" entry as a comma-separated list of contributions in the form
 * "value;key=val;...". Each parsed property is appended under its point, and this registry's own
 * Observers, such as ExtensionPoints listeners, are notified with it. It also keeps a concurrent
 * map of singletons keyed by class name.
 */
package jp.co.fenritia.insuite.system.plugin;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.annotation.Nonnull;

import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ExtensionPropertyの管理オブジェクト。ModuleRegistrationのオブザーバーとしてExtensionPropertyを登録し、
 * ExtensionProperty追加時に通知を発行する。
 *
 */
public class ExtensionPropertyRegistry extends Observable implements Observer {

	private static final Log log = LogFactory.getLog(ExtensionPropertyRegistry.class);

	/** extension property mapping table. */
	private final Map<String, ExtensionProperty[]> data
	    = new LinkedHashMap<>(200);
	        // extension point数に応じてキャパ確保

    private final Map<String, Object> singletonMap = Maps.newConcurrentMap();

	public List<ExtensionProperty> getProperties(final String extensionPointId) {
	    return getProperties(extensionPointId, null);
	}

	public List<ExtensionProperty> getProperties(
			final String extensionPointId,
			final ObjectFilterCondition<ExtensionProperty, ExtensionProperty> filter
	) {
		final ExtensionProperty[] extensions = data.get(extensionPointId);
		if (extensions == null) {
			return ListUtils.EMPTY_LIST;
		}
		if(filter == null){
		    // Arrays.asList gives a fixed-size view over the stored array, so callers cannot add
		    // to or remove from it.
		    return Arrays.asList(extensions);
		}
		return filter.grep(extensions);
	}

	/**
	 * Maps a property to its extension point id.
	 */
	public static final ObjectFilterCondition<ExtensionProperty, String> getExtensionPoint
        = new ObjectFilterCondition.AbstractFilterCondition<ExtensionProperty, String>() {

            @Override
            public String filter(final ExtensionProperty in) {
                return in.getExtensionPoint();
            }
    };

	public void addExtensionProperty(final ExtensionProperty p) {
		final String extensionPointId = p.getExtensionPoint();
		// On the first contribution to a point the stored array is null, and ArrayUtils.add
		// creates a one-element array. Equal contributions are appended again, not merged.
		data.put(
		        extensionPointId,
		        (ExtensionProperty[]) ArrayUtils.add(data.get(extensionPointId), p)
		);
		log.info(String.format(
				"'%s' added to extension point '%s': '%s'",
				p.getContributor(),
				p.getExtensionPoint(),
				p.getValue()));
		// setChanged is needed first; without it notifyObservers reaches no observer.
		this.setChanged();
		notifyObservers(p);
	}

	ExtensionProperty parseExtensionProperty(
	        final String extensionPoint,
            final String contributor,
            String value
    ){
        // Splits at the first ';'. Example: "Foo; type=pdf" gives value "Foo" and attributes "
        // type=pdf"; with no ';' the attribute string is empty and no map is built.
        value = StringUtils.strip(value);
        try {
            return new ExtensionProperty(
                    extensionPoint,
                    contributor,
                    StringUtils.substringBefore(value, ";"),
                    StringUtils.substringAfter(value, ";")
            );
        } catch (IllegalArgumentException e) {
            // Re-thrown with the extension point named; update logs only this message.
            throw new IllegalArgumentException(
                    "invalid contribution to " + extensionPoint + ", ignoring contribution",
                    e
            );
        }
    }

	@Override
	public void update(final Observable o, final Object arg) {
		if (o instanceof ModuleRegistration) {
			if (arg instanceof ModuleProperties) {
			    final ModuleProperties p = (ModuleProperties)arg;
			    final String contributor = p.getName();
			    // Example: the key "hibiki.ext.menu" gives the point "menu", with all
			    // contributions credited to the module named by p.getName().
			    p.keySet().stream()
			        .map(t -> t.toString())
			        .filter(t -> t.startsWith("hibiki.ext."))
			        .map(t -> t.substring("hibiki.ext.".length()))
			        .forEach(
			                extensionPoint -> {
                			    // Empty items between commas are dropped; a null value yields null
                			    // and adds nothing.
                			    final String[] values = StringUtils.split(
                			            p.getProperty("hibiki.ext." + extensionPoint),
                			            ',');
                		        if (values != null) {
                                    for (final String value: values) {
                                        try {
                                            addExtensionProperty(
                                                    parseExtensionProperty(
                                                            extensionPoint,
                                                            contributor,
                                                            value
                                                    )
                                            );
                                        } catch (final IllegalArgumentException e) {
                                            // A malformed contribution is logged and skipped, and
                                            // the other values and keys are still processed.
                                            log.error(e.getMessage());
                                        }
                                    }
    			                }
    			            }
			       );
			} else if (arg != null) {
				log.error("unexpected message from ModuleRegistration " + arg);
			}
		} else {
		    log.error("unexpected message from unexpected Observable " + o + ": " + arg);
		}
	}

	@SuppressWarnings("unchecked")
    public <T> T getSingleton(@Nonnull final Class<T> clazz) {
        final Object obj = singletonMap.get(clazz.getName());
        if (obj != null) {
            // The unchecked cast relies on registSingleton having checked the type when storing.
            return (T)obj;
        }
        return null;
    }

	public <T> boolean registSingleton(@Nonnull final Class<T> clazz, @Nonnull final T obj) {
	    // Rejects objects that are not instances of clazz, so getSingleton's cast matches what was
	    // stored.
	    if (!clazz.isAssignableFrom(obj.getClass())) {
	        log.error("invalid singleton " + obj.getClass().getName() + ", ignored");
	        return false;
	    }
        final String name = clazz.getName();
        // putIfAbsent makes the first registration win; a later one for the same class name is
        // refused, returning false.
        final Object old = singletonMap.putIfAbsent(name, obj);
        if (old != null) {
            log.warn("duplicated singleton " + obj.getClass().getName() + ", ignored");
            return false;
        }
        log.info("Singleton " + obj.getClass().getName() + " has been registed to " + name);
        return true;
	}

    public <T> void unregistSingleton(final Class<T> clazz) {
        // Frees the slot, so a later registSingleton for this class succeeds again.
        singletonMap.remove(clazz.getName());
    }
}
