package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOM helpers: parsing XML files and streams, writing a document out, and text content access.
 */
public class XmlTools {

	private static Log log = LogFactory.getLog(XmlTools.class);

	private static final String ENCODING = "UTF-8";

	private XmlTools() {
	}

	/**
	 * Parses an XML file without validation.
	 *
	 * @throws java.io.FileNotFoundException when the file does not exist
	 */
	public static Document parse(String file) throws ParserConfigurationException, SAXException, IOException {
		return parse(file, false);
	}

	/**
	 * Parses an XML file.
	 *
	 * @param validate true to validate against the document's DTD; validation errors throw
	 * @throws java.io.FileNotFoundException when the file does not exist
	 */
	public static Document parse(String file, boolean validate)
			throws ParserConfigurationException, SAXException, IOException {
		File f = new File(file);
		InputStream in = new FileInputStream(f);
		try {
			InputSource source = new InputSource(in);
			// lets relative DTD and entity references resolve against the file's location
			source.setSystemId(f.toURI().toString());
			return newDocumentBuilder(validate).parse(source);
		} finally {
			in.close();
		}
	}

	/**
	 * Parses XML from a stream without validation. The stream is not closed.
	 */
	public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilder(false).parse(in);
	}

	private static DocumentBuilder newDocumentBuilder(boolean validate) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validate);
		DocumentBuilder builder = factory.newDocumentBuilder();
		if (validate) {
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
					log.warn(e.getMessage());
				}

				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
		}
		return builder;
	}

	/**
	 * Writes the document as UTF-8 XML to the stream and flushes it. The stream is not closed.
	 */
	public static void marshalize(OutputStream out, Document document) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("failed to write XML document", e);
		}
		out.flush();
	}

	/**
	 * Replaces the children of the element with one text node.
	 */
	public static void setTextContent(Element element, String text) {
		element.setTextContent(text);
	}

	/**
	 * @return the text of the node and its descendants
	 */
	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

}
