/*
 * Rewrites a stored PDF with new viewer preferences. The PDF is read by file id through FileDAO
 * and copied through a PdfStamper to the caller's stream, with the stored preference flags put in
 * place of the document's own. The flags default to hiding the toolbar and menu bar.
 * setViewerPreferences only takes effect if it is called before write. The String overload opens
 * the named file, runs the stream overload and closes the file.
 */
package jp.co.fenritia.insuite.system.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.fenritia.insuite.system.file.FileDAO;

public class ChangeViewerPreferences {

	/** ビューア設定（デフォルト ツールバー、メニューバーを隠す） */
	private int viewerPreferences = PdfWriter.HideToolbar
		| PdfWriter.HideMenubar;

	/** ファイルID */
	private final String fileId;

    /**
     * PDFの処理。
     * @param fileId ファイルID
     */
    public ChangeViewerPreferences(String fileId) {
        this.fileId = fileId;
    }

    /**
     * ビューア設定
     * @param preferences ビューア設定
     */
    public void setViewerPreferences(int preferences) {
        this.viewerPreferences = preferences;
    }

    /**
     * PDFを書き出す。
     * @param ostream 出力先
     * @throws IOException
     * @throws DocumentException
     */
    public void write(OutputStream ostream) throws IOException, DocumentException {
		// try-with-resources closes the source stream once stamping ends, even if reading fails.
		try (InputStream input = FileDAO.getInstance().openInputStream(fileId)) {
			PdfReader reader = new PdfReader(input);
			PdfStamper stamp = new PdfStamper(reader, ostream);
			stamp.setViewerPreferences(this.viewerPreferences);
			// Closing the stamper is the step that writes the changed PDF to ostream.
			stamp.close();
		}
    }

    /**
     * PDFを書き出す。
     * @param outputFilename 出力先ファイル
     * @throws IOException
     * @throws DocumentException
     */
    public void write(String outputFilename) throws IOException, DocumentException {
        // Stays null if the file cannot be created, so the finally block only closes a stream that
        // was really opened.
        FileOutputStream ostream = null;
        try {
        	//指定したファイルに出力ストリームを作成
            ostream = new FileOutputStream(outputFilename);
            write(ostream);
        } finally {
            if (ostream != null) {
            	//開いているストリーム(ファイル出力ストリーム)を閉じる
                ostream.close();
            }
        }
    }
}
