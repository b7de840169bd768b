package jp.co.fenritia.insuite.system.message;

import net.sf.json.JSONObject;

/**
 * Message for chiwawa
 */
public interface ChiwawaBaseMessage extends SendableMessage {

	/**
	 * Get JSON
	 */
	public JSONObject toJSON();

	/**
	 * Get endpoint URL
	 */
	public String getEndPoint();

	/**
	 * Get string for logging
	 */
	public String toSummaryString();
}
