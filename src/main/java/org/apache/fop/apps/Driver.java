/*
 * Wraps Apache FOP to render an XSL-FO stream as PDF. setOutputStream builds a FOP instance that
 * writes PDF to the given stream, using a user agent with a fixed producer name. getContentHandler
 * then returns the SAX handler that the FO document events must be sent to. setOutputStream must
 * come first, or fop is still null.
 */
package org.apache.fop.apps;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ContentHandler;

/**
 * PDFドキュメント作成処理をラップするドライバークラスです。
 *
 */
public class Driver {
	private static final Log log = LogFactory.getLog(Driver.class);
	
	/**
	 * PDF出力ストリーム指定用定数
	 */
	public static final int RENDER_PDF = 1;
	
	private Fop fop = null;

	private FOUserAgent getFOUserAgent(FopFactory fopFactory) {
		FOUserAgent userAgent = fopFactory.newFOUserAgent();
		userAgent.setProducer("HIBIKI Co-Innovation Suite");
		return userAgent;
	}

	/**
	 * Only validates the choice. RENDER_PDF is accepted and changes nothing, and any other value
	 * throws.
	 */
	public void setRenderer(int renderer) throws IllegalArgumentException {
		switch (renderer) {
			case RENDER_PDF:
				break;
			default:
				throw new IllegalArgumentException("Not supported renderer=" + String.valueOf(renderer));
		}
	}

	public void setOutputStream(OutputStream out) {
		// A new factory is created on each call, so calling again discards the previous FOP
		// instance.
		FopFactory fopFactory = FopFactory.newInstance();
		try {
			fop = fopFactory.newFop(MimeConstants.MIME_PDF, getFOUserAgent(fopFactory), out);
		} catch (FOPException e) {
			log.error(e.getMessage(), e);
			// The checked FOPException is wrapped so that callers need not declare it.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * @return PDFファイル生成用DOMハンドラ(ContentHandler)
	 */
	public ContentHandler getContentHandler() {
		try {
			return fop.getDefaultHandler();
		} catch (FOPException e) {
			log.error(e.getMessage(), e);
			// A FOPException is logged and rethrown unchecked when the handler cannot be created.
			throw new RuntimeException(e);
		}
	}
}
