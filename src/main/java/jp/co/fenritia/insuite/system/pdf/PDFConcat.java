/*
 * Merges several PDFs into one output PDF, page by page, optionally fitting each page onto A4.
 * Call open with the target stream, set passwords, permissions and viewer preferences, and then
 * call append once or more and close. The first append creates the Document and PdfWriter, so
 * settings made after it have no effect. Each source page is imported as a template and drawn
 * through one affine matrix that may scale, rotate and center it.
 */
package jp.co.fenritia.insuite.system.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;

public class PDFConcat {

	/** 出力先ストリーム */
	OutputStream os = null;

	/** PDF文章オブジェクト */
	Document pdf_document = null;

	/** PDFライターオブジェクト */
	PdfWriter pdf_writer = null;

	/** ビューア設定 */
	int v_pref = 0;

	/** ユーザーパスワード */
	String userPassword = null;

	/** オーナーパスワード */
	String ownerPassword = null;

	/** 権限フィールド */
	int permissions = 0;

	/** ページごとの拡大率。 */
	float ratio = 1.0f;

	public PDFConcat() {
		super();
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public void open(OutputStream s) {
		this.os = s;
	}

	/**
	 * If no pages were ever appended, no document exists and nothing is written to the stream.
	 */
	public void close() {
		if (this.pdf_document != null) {
			this.pdf_document.close();
		}
	}

	public void setUserPassword(String password) {
		this.userPassword = password;
	}

	public void setOwnerPassword(String password) {
		this.ownerPassword = password;
	}

	public void setViewerPreferences(int preferences) {
		this.v_pref = preferences;
	}

	public void setPermissions(int flags) {
		this.permissions = flags;
	}

	public void append(String apdf) throws IOException, DocumentException {
		append(apdf, true);
	}

	public void append(byte[] apdf) throws IOException, DocumentException {
		append(apdf, true);
	}

	public void append(String apdf, boolean fitA4) throws IOException, DocumentException {
		PdfReader Rdr = new PdfReader(apdf);
		append(Rdr, fitA4);
	}

	/**
	 * A zero-length array adds no pages; if every append is empty, no document is ever created.
	 */
	public void append(byte[] apdf, boolean fitA4) throws IOException, DocumentException {

		// 引数のファイルの容量なしの場合、処理戻す。
		if (apdf.length == 0) {
			return;
		}

		PdfReader Rdr = new PdfReader(apdf);
		append(Rdr, fitA4);
	}

	@SuppressWarnings("unused")
	private void append(PdfReader Rdr, boolean fitA4) throws DocumentException {

		// PDF文章オブジェクト未作成の場合には作成する。
		if (this.pdf_document == null) {

			// Only the first appended PDF sets the starting page size; after that, each page sets
			// its own size in the loop below.
			this.pdf_document = fitA4 ? new Document(PageSize.A4) : new Document(Rdr.getPageSize(1));

			this.pdf_writer = PdfWriter.getInstance(this.pdf_document, this.os);
			this.pdf_writer.setPdfVersion(PdfWriter.VERSION_1_5);
			this.pdf_writer.setViewerPreferences(this.v_pref);
			// Encryption is turned on only when an owner password is set; the user password may
			// then still be null.
			if (this.ownerPassword != null) {
				this.pdf_writer.setEncryption(true, this.userPassword,
						this.ownerPassword, this.permissions);
			}
			this.pdf_document.open();
		}

		PdfContentByte cb = this.pdf_writer.getDirectContent();

		// PDFの各ページを繰り返し埋め込む。
		int n = Rdr.getNumberOfPages();
		for (int i = 1; i <= n; i++) {
			Rectangle r = Rdr.getPageSize(i);
			PdfImportedPage page = null;

			// The size must be set before newPage, because newPage opens the next page at the
			// current size.
			this.pdf_document.setPageSize(fitA4 ? PageSize.A4 : Rdr.getPageSize(i));
			this.pdf_document.newPage();
			page = this.pdf_writer.getImportedPage(Rdr, i);

			// ページを拡大して、A4の大きさに揃える。
			float tx;
			float ty;
			float angle;
			float sx;
			float sy;

			if (fitA4) {
				float scale = 1, height = 0, width = 0;
				// Landscape sources are turned a quarter turn so their long side runs along A4's
				// height. The scale is capped at 1, so small pages are centered and not enlarged.
				// Example: an 842×595 page gives sx = 842/842 and sy = 595/595, so the scale is 1
				// and the turned page fills A4 (595×842).
				if (r.getWidth() > r.getHeight()) {
					sx = PageSize.A4.getHeight() / r.getWidth();
					sy = PageSize.A4.getWidth()  / r.getHeight();
					scale = Math.min(1f, Math.min(sx, sy));
					angle = (float) (Math.PI / 2);sy = sx = scale;
					// With angle π/2 the matrix maps (x, y) to (tx − s·y, ty + s·x), so tx = s·top
					// brings the top edge to x = 0 and ty = −s·left brings the left edge to y = 0.
					tx = scale * r.getTop();
					ty = -scale * r.getLeft();
					height = r.getWidth(); width = r.getHeight();
				} else {
					sx = PageSize.A4.getWidth()  / r.getWidth();
					sy = PageSize.A4.getHeight() / r.getHeight();
					scale = Math.min(1f, Math.min(sx, sy));
					angle = (float) 0;sy = sx = scale;
					// These offsets move the page's lower-left corner to the origin before
					// centering.
					tx = -scale * r.getLeft();
					ty = -scale * r.getBottom();
					height = r.getHeight(); width = r.getWidth();
				}

				// The ratio scales the offsets as well, so the origin shift still matches the new
				// scale. Example: a 595×842 page at (0,0) with ratio 0.5 gets scale 0.5 and tx = 0
				// + (595 − 297.5)/2 = 148.75.
				scale *= ratio;
				sy = sx = scale;
				tx *= ratio;
				ty *= ratio;

				// Centers the scaled page. width and height are taken after rotation, so for
				// turned pages they are swapped.
				tx += (PageSize.A4.getWidth() - scale * width) / 2;
				ty += (PageSize.A4.getHeight() - scale * height) / 2;
			} else {
				angle = (float) 0;
				tx = ty = 0;
				sx = sy = 1;
			}

			// Writes the matrix [s·cosθ, s·sinθ, −s·sinθ, s·cosθ, tx, ty]; with θ = 0 it is a
			// plain scale and shift.
			cb.addTemplate(page, (float) (sx * Math.cos(angle)),
					(float) (sy * Math.sin(angle)),
					(float) (-sx * Math.sin(angle)),
					(float) (sy * Math.cos(angle)), tx, ty);
		}
	}

	/*
     * Viewer preference
     */
    @SuppressWarnings("unused")
	public final static int
        PageLayoutSinglePage                = PdfWriter.PageLayoutSinglePage,
        PageLayoutOneColumn                 = PdfWriter.PageLayoutOneColumn,
        PageLayoutTwoColumnLeft             = PdfWriter.PageLayoutTwoColumnLeft,
        PageLayoutTwoColumnRight            = PdfWriter.PageLayoutTwoColumnRight,

        PageModeUseNone                     = PdfWriter.PageModeUseNone,
        PageModeUseOutlines                 = PdfWriter.PageModeUseOutlines,
        PageModeUseThumbs                   = PdfWriter.PageModeUseThumbs,
        PageModeFullScreen                  = PdfWriter.PageModeFullScreen,

        HideToolbar                         = PdfWriter.HideToolbar,
        HideMenubar                         = PdfWriter.HideMenubar,
        HideWindowUI                        = PdfWriter.HideWindowUI,
        FitWindow                           = PdfWriter.FitWindow,
        CenterWindow                        = PdfWriter.CenterWindow;

    /**
     * Permission bits to combine with | and pass to setPermissions; they only take effect when an
     * owner password is set.
     */
    @SuppressWarnings("unused")
	public final static int
        AllowPrinting                       = PdfWriter.ALLOW_PRINTING,
        AllowModifyContents                 = PdfWriter.ALLOW_MODIFY_CONTENTS,
        AllowCopy                           = PdfWriter.ALLOW_COPY,
        AllowModifyAnnotations              = PdfWriter.ALLOW_MODIFY_ANNOTATIONS,
        AllowFillIn                         = PdfWriter.ALLOW_FILL_IN,
        AllowScreenReaders                  = PdfWriter.ALLOW_SCREENREADERS,
        AllowAssembly                       = PdfWriter.ALLOW_ASSEMBLY,
        AllowDegradePrinting                = PdfWriter.ALLOW_DEGRADED_PRINTING;
}
