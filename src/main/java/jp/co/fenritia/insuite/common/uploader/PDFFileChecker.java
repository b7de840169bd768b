/*
 * Treats a file as a valid PDF when PdfReader can open and parse it; an IOException maps to the
 * invalidPDF resource key, and the reader is closed whenever it was created.
 */
package jp.co.fenritia.insuite.common.uploader;

import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

public class PDFFileChecker implements InvalidFileChecker {

    public void checkFile(String absoluteFilename) throws InvalidFileException {
        PdfReader reader = null;
        try {
            reader = new PdfReader(absoluteFilename);
            reader.getFileLength();
        } catch (IOException e) {
            throw new InvalidFileException("FileUpload.message.invalidPDF");
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    public String[] getExtensions() {
        return new String[] { "pdf" };
    }

}
