/*
 * Callback that ExtensionPoints.addListener calls for each newly added property of its extension
 * point.
 */
package jp.co.fenritia.insuite.system.plugin;

public interface ExtensionPointListener {

    void extensionWasAdded(ExtensionProperty p);
}
