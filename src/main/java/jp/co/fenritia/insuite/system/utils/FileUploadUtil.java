package jp.co.fenritia.insuite.system.utils;

import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;

/**
 * Utility for upload files.
 */
public class FileUploadUtil {

	/**
	 * default max file size.
	 */
	public static final String DEFAULT_MAX_FILE_SIZE = "1G";

	private static final String DEFAULT_TOTAL_MAX_FILE_SIZE = "100G";

	public static class MultipartForm {
		protected final Map<String, FileItem> itemMap_;

		MultipartForm(Map<String, FileItem> itemMap) {
			// The map is kept by reference, so later changes to it show through getItem and
			// keySet.
			itemMap_ = itemMap;
		}

		public FileItem getItem(String key) {
			return itemMap_.get(key);
		}

		public Set<String> keySet() {
			return itemMap_.keySet();
		}
	}

	public static String getFileName(String path) {
		int index1 = path.lastIndexOf('\\');
		int index2 = path.lastIndexOf('/');
		int index;
		if (index1 == -1) {
			if (index2 == -1) {
				return path;
			} else {
				index = index2;
			}
		} else {
			if (index2 == -1) {
				index = index1;
			} else {
				// Whichever separator comes later wins, so both '\' and '/' paths work:
				// "C:\dir\a.txt" gives "a.txt". A trailing separator gives "".
				index = (index1 > index2) ? index1 : index2;
			}
		}
		return path.substring(index + 1);
	}

	/**
	 * get config parameter on <code>maxFileSize</code>.
	 * 
	 * @throws NumberFormatException bad parameter, or this value exceeds 100GB.
	 */
	public static String getMaxFileSize() throws NumberFormatException {
		String maxFileSize = Application.getHibikiApplication().getSystemDefault()
				.defaultString("system.file-upload.maxFileSize", DEFAULT_MAX_FILE_SIZE);
		long size = StringUtil.parseHumanReadableCapacity(maxFileSize, 'B');
		if (size <= 0) {
			throw new NumberFormatException(String.format("Bad format of maxFileSize: %s", maxFileSize));
		}
		// 100G in bytes
		if (size > 107374182400L) {
			throw new NumberFormatException(String.format("maxFileSize %s must under %s", maxFileSize, DEFAULT_TOTAL_MAX_FILE_SIZE));
		}
		return maxFileSize;
	}

	/**
	 * get a long value of system.file-upload.maxFileSize.
	 * <p>
	 * If the system parameter (system.file-upload.maxFileSize) value is undefined / bad format, 1GB (DEFAULT_MAX_FILE_SIZE) is returned.
	 * 
	 * @return max file size in bytes.
	 */
	public static long getSystemMaxFileSize() {
		String maxFileSizeStr = normalizeMaxFileSize(getWellFormedMaxFileSize());

		// convert to number
		String numberPart;
		if (StringUtils.endsWithAny(maxFileSizeStr, new String[] { "K", "M", "G" })) {
			numberPart = maxFileSizeStr.substring(0, maxFileSizeStr.length() - 1);
		} else {
			numberPart = maxFileSizeStr;
		}
		long size = Long.parseLong(numberPart);

		switch (maxFileSizeStr.charAt(maxFileSizeStr.length() - 1)) {
		case 'K':
			// Units are binary: "512M" = 512 << 20 = 536,870,912 bytes. A value with no unit is
			// taken as bytes.
			size <<= 10;
			break;
		case 'M':
			size <<= 20;
			break;
		case 'G':
			size <<= 30;
			break;
		}

		// outside (0, 100G]: fall back to 1G
		if (size <= 0 || size > 107374182400L) {
			// 1073741824 = 2^30, matching DEFAULT_MAX_FILE_SIZE.
			size = 1073741824L;
		}
		return size;
	}

	/**
	 * Returns normalized system.file-upload.maxFileSize value.
	 * <p>
	 * If the system parameter (system.file-upload.maxFileSize) value is undefined / bad format, 1GB (DEFAULT_MAX_FILE_SIZE) is returned.
	 */
	public static String getWellFormedMaxFileSize() {
		try {
			return normalizeMaxFileSize(getMaxFileSize());
		} catch (NumberFormatException e) {
			// Any invalid or out-of-range setting falls back to "1G" here.
			return DEFAULT_MAX_FILE_SIZE; // fallback
		}
	}

	/**
	 * normalize ${UNIT char} to upper case (for some special cases that user tend to use lower case).
	 * <p>
	 * Accepts K(=kilobytes = 2^10), M(=megabytes = 2^20), G(=gigabytes = 2^30).
	 * 
	 * @param maxFileSize input
	 * @return normalized value; or <b>input</b> if its format is unknown.
	 */
	public static String normalizeMaxFileSize(String maxFileSize) {
		// "512m" becomes "512M" and "100B" becomes "100", because a B unit is dropped. Input with
		// any other ending, null included, is returned as is.
		if (StringUtils.endsWithAny(maxFileSize, new String[] { "B", "b", "K", "k", "M", "m", "G", "g" })) {
			StringBuilder sb = new StringBuilder(maxFileSize.substring(0, maxFileSize.length() - 1));
			char unitChar = maxFileSize.charAt(maxFileSize.length() - 1);
			if ("KMG".indexOf(unitChar) >= 0) {
				sb.append(unitChar);
			} else if ("kmg".indexOf(unitChar) >= 0) {
				sb.append(Character.toUpperCase(unitChar));
			}
			return sb.toString();
		}
		return maxFileSize;
	}

}
