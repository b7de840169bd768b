/*
 * Describes one file attached to a Chiwawa message and turns it into the JSON object the service
 * expects. If an error key was set beforehand, only that key is sent. Otherwise the whole file is
 * read and embedded as Base64 content, and a read failure is reported as unexpected_error instead
 * of being thrown.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChiwawaFileAttachment {
    public static enum ChiwawaOpenIn {
        thisApp, // Chiwawa application.
        externalApp
    }

    public static enum ChiwawaErrorKey {
        too_many_files, // Upload failed. Too many files.
        file_size_exceeded, // Upload failed. File size is larger than 10 MB.
        unexpected_error // Failed to read file.
    }

    private static final Log log = LogFactory.getLog(ChiwawaFileAttachment.class);

    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static final long MAX_FILE_LENGTH = 10 * 1024 * 1024; // 10MB

    private File file;

    private final String attachmentId;

    /**
     * Fixed to the file view type for every instance.
     */
    private final ChiwawaAttachment.ChiwawaViewType viewType = ChiwawaAttachment.ChiwawaViewType.file;

    private final String fileName;

    private ChiwawaOpenIn openIn;

    private ChiwawaErrorKey errorKey;

    public ChiwawaFileAttachment(String attachmentId, String fileName) {
        this.attachmentId = attachmentId;
        this.fileName = fileName;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public ChiwawaAttachment.ChiwawaViewType getViewType() {
        return viewType;
    }

    public ChiwawaErrorKey getErrorKey() {
        return errorKey;
    }

    public void setErrorKey(ChiwawaErrorKey errorKey) {
        this.errorKey = errorKey;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @SuppressWarnings("unchecked")
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("attachmentId", attachmentId);
        json.put("viewType", viewType);
        json.put("fileName", StringUtils.trim(fileName));

        if (errorKey != null) {
            json.put("errorKey", errorKey);
        } else {
            try {
                // When no error key is set, file must be non-null, because a null file here throws
                // a NullPointerException that neither catch below handles. The whole file is held
                // in memory and Base64 makes the text about 4/3 as long, so a 10485760-byte file
                // becomes roughly 14 million characters.
                byte[] bytes = Files.readAllBytes(file.toPath());
                json.put("content", Base64.encodeBase64String(bytes));
                json.put("openIn", openIn);
            } catch (IOException ioe) {
                json.put("errorKey", ChiwawaErrorKey.unexpected_error);
                log.warn("Failed to read file: " + fileName + ", ignored.", ioe);
            } catch (OutOfMemoryError oome) {
                json.put("errorKey", ChiwawaErrorKey.unexpected_error);
                log.error("Failed to create json object for file attachment: " + fileName + ", ignored.", oome);
            }
        }
        return json;
    }
}
