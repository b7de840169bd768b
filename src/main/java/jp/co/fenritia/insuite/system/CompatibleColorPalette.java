/*
 * Reports the boolean setting "system.compat-color-palette" from the system default configuration,
 * reading it once with double-checked locking and caching the result in a shared singleton.
 */
package jp.co.fenritia.insuite.system;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompatibleColorPalette {

	/**
	 * Logs under the SessionValidator category, not this class.
	 */
	private static Log log = LogFactory.getLog(SessionValidator.class);

	private static final String CONF_COMPATIBLE_COLOR_PALETTE = "system.compat-color-palette";

	private static CompatibleColorPalette singleton = new CompatibleColorPalette();

	private Boolean useIt = null;

	public static Boolean isCompatibleColorPalette() {
		return singleton._isCompatibleColorPalette();
	}

	private Boolean _isCompatibleColorPalette() {
		if(this.useIt == null) {
			synchronized(this) {
				if(this.useIt == null) {
					try {
						Configuration conf =
							Application.getHibikiApplication().getSystemDefault();
						this.useIt =
							conf.getBoolean(
									CONF_COMPATIBLE_COLOR_PALETTE, Boolean.valueOf(false));
					} catch(Exception e) {
						// On failure useIt stays null, so the next call retries the read, and this
						// call returns false.
						log.error(null, e);
					}
				}
			}
		}
		return (this.useIt != null) ? this.useIt.booleanValue() : false;
	}

}
