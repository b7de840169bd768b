/*
 * Contract for an event: a type string plus key/value properties with serializable values.
 */
package jp.co.fenritia.insuite.system.event;

import java.io.Serializable;

/**
 * Event基底クラス 
 *
 */
public interface Event {
    public String getType();
    public void setProperty(String key, Serializable value);
    public Object getProperty(String key);
}
