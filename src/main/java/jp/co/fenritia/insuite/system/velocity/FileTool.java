/*
 * Velocity tool that maps file extensions to icon names and file types for templates. init builds
 * a map from lowercase extension to a shared IconEntry. Every lookup lowercases the extension and
 * falls back to the entry under the default key, so an unknown extension gets the generic icon.
 * init must run before any lookup, or the map is empty and the fallback finds nothing.
 */
package jp.co.fenritia.insuite.system.velocity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.view.tools.ViewTool;

public class FileTool implements ViewTool {
	/**
	 * Key of the fallback entry; it is also the value getShortIconName returns when an icon name
	 * does not fit the object_..._xs form.
	 */
	private static final String DEFAULT_FILE_ICON_KEY = "non";
	ServletContext context;

	public void init(Object initData) {
		context = (ServletContext) initData;
		initFileIconMap();
	}

	public boolean exist(String path) {
		return Velocity.resourceExists(path);
	}

	private synchronized void initFileIconMap() {
		registerIconMapEntry(DEFAULT_FILE_ICON_KEY, "object_non_xs", "non");
		registerIconMapEntry("doc", "object_doc_xs", "doc");
		registerIconMapEntry("html,htm", "object_html_xs", "html");
		registerIconMapEntry("gif", "object_img_xs", "gif");
		registerIconMapEntry("jpg,jpeg", "object_img_xs", "jpg");
		registerIconMapEntry("png", "object_img_xs", "png");
		registerIconMapEntry("tif,tiff", "object_img_xs", "tif");
		registerIconMapEntry("bmp", "object_img_xs", "bmp");
		registerIconMapEntry("mpg,mpeg", "object_mpg_xs", "mpg");
		registerIconMapEntry("pdf", "object_pdf_xs", "pdf");
		registerIconMapEntry("ppt", "object_ppt_xs", "ppt");
		registerIconMapEntry("psd", "object_psd_xs", "psd");
		registerIconMapEntry("ai", "object_ai_xs", "ai");
		registerIconMapEntry("txt", "object_txt_xs", "txt");
		registerIconMapEntry("wav", "object_wav_xs", "wav");
		registerIconMapEntry("xls", "object_xls_xs", "xls");
		registerIconMapEntry("xml", "object_xml_xs", "xml");
		registerIconMapEntry("zip", "object_zip_xs", "zip");
		registerIconMapEntry("lzh", "object_zip_xs", "lzh");
		registerIconMapEntry("cab", "object_zip_xs", "cab");
		registerIconMapEntry("xdw", "object_xdw_xs", "xdw");
		registerIconMapEntry("xbd", "object_xbd_xs", "xbd");
		registerIconMapEntry("csv", "object_csv_xs", "csv");
		registerIconMapEntry("docx,docm", "object_doc_xs", "doc");
		registerIconMapEntry("xlsb,xlsx,xlsm", "object_xls_xs", "xls");
		registerIconMapEntry("pptx,pptm,pps,ppsx,ppsm", "object_ppt_xs", "ppt");
	}

	/**
	 * keystr is a comma list; each token is trimmed, blank tokens are dropped, and all keys share
	 * one entry, e.g. "jpg,jpeg" maps both to object_img_xs with type jpg. A key registered twice
	 * keeps the later entry.
	 */
	private void registerIconMapEntry(String keystr, String filename, String filetype) {
		IconEntry entry = new IconEntry(filename, filetype);
		StringTokenizer st = new StringTokenizer(keystr, ",");
		while (st.hasMoreTokens()) {
			String key = StringUtils.stripToNull(st.nextToken());
			if (key != null) {
				iconMap.put(key, entry);
			}
		}
	}

	private IconEntry getIconEntry(String ext) {
		IconEntry entry = iconMap.get(StringUtils.lowerCase(ext));
		if (entry == null) {
			entry = iconMap.get(DEFAULT_FILE_ICON_KEY);
		}
		return entry;
	}

	private final Map<String, IconEntry> iconMap = new HashMap<String, IconEntry>();

	public String getIconName(String ext) {
		return getIconEntry(ext).getFilename();
	}

	public String getShortIconName(String ext) {
		// Takes the part between object_ and _xs, e.g. "pptx" resolves to object_ppt_xs and yields
		// ppt.
		Pattern p = Pattern.compile("object_(.+)_xs");
		Matcher m = p.matcher(getIconName(ext));
		if (m.find()) {
			return m.group(1);
		} else {
			return DEFAULT_FILE_ICON_KEY;
		}
	}

	public String getIconType(String ext) {
		return getIconEntry(ext).getFiletype();
	}

	static class IconEntry {
		private final String filename;
		private final String filetype;

		public IconEntry(String filename, String filetype) {
			this.filename = filename;
			this.filetype = filetype;
		}

		public String getFilename() {
			return this.filename;
		}

		public String getFiletype() {
			return this.filetype;
		}
	}

	/**
	 * Returns the map's live key view, so it lists every registered extension, including the
	 * default key.
	 */
	public Set<String> getExtensions() {
		return iconMap.keySet();
	}

}
