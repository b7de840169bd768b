/*
 * Checks that an uploaded xls, doc or ppt file can be read as an OLE2 compound document. checkFile
 * streams the file through a POIFSReader whose listener parses each stream it receives as a
 * summary property set and only traces its title. Only an IOException from opening, reading or
 * closing the file becomes an InvalidFileException; runtime errors raised by the listener are
 * swallowed.
 */
package jp.co.fenritia.insuite.common.uploader;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;

public class OLE2DocChecker implements InvalidFileChecker {

    /**
     * Runs inside POIFSReader.read, so any exception it throws surfaces at the read call in
     * checkFile.
     */
    public static class MyPOIFSReaderListener implements POIFSReaderListener {
        private static Log log = LogFactory.getLog(MyPOIFSReaderListener.class);

        public void processPOIFSReaderEvent(POIFSReaderEvent event) {
            SummaryInformation si = null;
            try {
                si = (SummaryInformation) PropertySetFactory.create(event.getStream());
            } catch (Exception e) {
                // The listener method cannot throw checked exceptions, so failures are wrapped; a
                // stream that is not a summary property set, including a failed cast, ends up
                // here.
                throw new RuntimeException("Property set stream \"" + event.getPath() + event.getName() + "\": " + e);
            }

            String title = si.getTitle();

            if (title != null) {
                if (log.isTraceEnabled())
                    log.trace("Check the OLE2 file has title='" + title + "'");
            }

        }

    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.insuite.common.uploader.InvalidFileChecker#checkFile(java.lang.String)
     */
    public void checkFile(String absoluteFilename) throws InvalidFileException {
        try {
            POIFSReader r = new POIFSReader();
            r.registerListener(new MyPOIFSReaderListener());

            FileInputStream instream = null;
            try {
                instream = new FileInputStream(absoluteFilename);
                // If the listener throws, reading stops there and the remaining streams are not
                // visited, but the file still passes.
                r.read(instream);
            } catch (RuntimeException e) {
                // errors raised by the listener do not make the file invalid
            } finally {
                if (instream != null) {
                    instream.close();
                }
            }
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file is also reported as
            // invalid.
            throw new InvalidFileException("FileUpload.message.invalidOLE2");
        }
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.insuite.common.uploader.InvalidFileChecker#getExtensions()
     */
    public String[] getExtensions() {
        // Lower-case, as TemporaryFile.getExtension returns extensions lower-cased.
        return new String[] { "xls", "doc", "ppt" };
    }
}
