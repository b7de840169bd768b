/*
 * Describes one downloadable file by its repository id and client-side filename, and works out its
 * extension, MIME type and content stream. getExtension prefers the original filename and falls
 * back to the repository id, and getContentType maps that extension to a type. For unknown or
 * generic text and binary types, it reads the stored file's first 16 KiB and appends a detected
 * charset. getInputStream opens one stream from FileDAO and caches it until
 * closeInputStreamQuietly closes it.
 */
package jp.co.fenritia.insuite.common.downloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.universalchardet.UniversalDetector;

public class TargetFile {
	private static final Log log = LogFactory.getLog(TargetFile.class);

	private String repositoryFileId = null;
	private String originalFilename = null;
	/**
	 * Opened lazily by getInputStream or supplied by setInputStream, and closed only by
	 * closeInputStreamQuietly.
	 */
	private InputStream inputStream;

	public String getRepositoryFileId() {
		return repositoryFileId;
	}

	public void setRepositoryFileId(String repositoryFileId) {
		this.repositoryFileId = repositoryFileId;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public String getContentType() {
		String ext = getExtension();
		String type = ext != null ? ContentType.getContentType(ext) : null;

		// A null type means no extension or an unmapped one; it and these generic types are the
		// only ones worth refining with a charset.
		if (type == null
				|| type.equals("text/plain")
				|| type.equals("text/csv")
				|| type.equals("application/octet-stream")) {
			// Opens its own stream, closed by try-with-resources, so the cached inputStream is
			// left untouched.
			try (InputStream stream = FileDAO.getInstance().openInputStream(repositoryFileId)) {
				byte[] buf = new byte[16384];
				int length = IOUtils.read(stream, buf, 0, buf.length);
				UniversalDetector detector = new UniversalDetector(null);
				detector.handleData(buf, 0, length);
				detector.dataEnd();
				String charset = detector.getDetectedCharset();
				if (charset != null) {
					// A null type becomes, e.g., "text/plain; charset=UTF-8", while "text/csv"
					// becomes "text/csv; charset=UTF-8".
					type = type != null
							? String.format("%s; charset=%s", type, charset)
							: String.format("%s; charset=%s", "text/plain", charset);
				}
			} catch (IOException e) {
				// On failure the type stays as mapped, which may still be null.
				log.trace("Failed to open file: " + repositoryFileId, e);
			}
		}

		return type;
	}

	public String getExtension() {
		String ext = null;
		if (originalFilename != null) {
			ext = FileUtil.getExtension(originalFilename);
		}
		if (ext == null) {
			ext = FileUtil.getExtension(repositoryFileId);
		}
		return ext;
	}

	@Override
	public String toString() {
		return "{" + originalFilename + " : " + repositoryFileId + "}";
	}

	public InputStream getInputStream() throws FileNotFoundException {
		if (inputStream == null) {
			inputStream = FileDAO.getInstance().openInputStream(repositoryFileId);
		}
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void closeInputStreamQuietly() {
		if (inputStream != null) {
			// Close errors are swallowed.
			try { inputStream.close(); } catch (IOException e) {}
		}
	}

}
