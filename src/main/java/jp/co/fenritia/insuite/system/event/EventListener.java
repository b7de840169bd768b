/*
 * Empty marker interface that declares nothing for implementors to provide.
 */
package jp.co.fenritia.insuite.system.event;

public interface EventListener {
}
