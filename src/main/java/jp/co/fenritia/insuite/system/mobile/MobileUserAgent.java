/*
 * Describes one client type: header matching, response encoding, icons and stylesheet.
 */
package jp.co.fenritia.insuite.system.mobile;

public interface MobileUserAgent {
	public String toString();

	public String getContentEncoding();

	public String getContentEncodingName();

	public boolean matches(String userAgentHeader);
	
	public String getIcon(int type); 

	public String getStylesheetUrl();
}
