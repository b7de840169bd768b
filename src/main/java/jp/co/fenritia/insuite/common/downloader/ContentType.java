package jp.co.fenritia.insuite.common.downloader;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * File name extension to MIME type, read from content_type.xml ({@code entry} elements under a
 * root element of any name, the type as the element's text):
 * <pre>
 * &lt;content-types&gt;
 *   &lt;entry key="pdf"&gt;application/pdf&lt;/entry&gt;
 * &lt;/content-types&gt;
 * </pre>
 * Extensions are compared without case.
 */
public class ContentType {
    private static Log log = LogFactory.getLog(ContentType.class);

    /** Type of an extension that is not listed, or of no extension. */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private static volatile ImmutableMap<String, String> types = ImmutableMap.of();

    /**
     * Reads the table. A missing file leaves it empty (every type is then the default).
     *
     * @param contentTypeXml content_type.xml
     * @throws IOException when the file exists but cannot be read
     * @throws SAXException when the file is not well-formed XML
     */
    public static void init(File contentTypeXml) throws IOException, SAXException, ParserConfigurationException {
        if (!contentTypeXml.exists()) {
            log.warn("content type table " + contentTypeXml + " not found, every download is sent as " + DEFAULT_CONTENT_TYPE);
            return;
        }
        Document document = XmlTools.parse(contentTypeXml.getPath());
        Map<String, String> read = new HashMap<String, String>();
        NodeList entries = document.getDocumentElement().getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            read.put(entry.getAttribute("key").trim().toLowerCase(Locale.ENGLISH), entry.getTextContent().trim());
        }
        types = ImmutableMap.copyOf(read);
        log.info("loaded " + types.size() + " content types from " + contentTypeXml);
    }

    /**
     * @param extension file name extension without the dot, e.g. "pdf"; may be null
     * @return its MIME type, "application/octet-stream" when unknown
     */
    public static String getContentType(String extension) {
        if (extension == null) {
            return DEFAULT_CONTENT_TYPE;
        }
        String type = types.get(extension.toLowerCase(Locale.ENGLISH));
        return (type != null) ? type : DEFAULT_CONTENT_TYPE;
    }
}
