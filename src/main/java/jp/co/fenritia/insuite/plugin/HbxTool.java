/*
 * Velocity view tool that renders plugin templates for the current request. The plugin stored
 * under the request attribute pluginObject supplies the template directory, the package name and
 * the file encoding. parse prefixes the file name with the plugin's package directory, takes the
 * parsed tree from VelocityCache or parses and caches it, then renders it against the request's
 * ChainedContext into a string. getContent renders the file named by the pluginForward attribute,
 * and loadMacro runs parse only when the file is not cached yet and discards the output. init must
 * run first, because every method reads the context it stores.
 */
package jp.co.fenritia.insuite.plugin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.utils.StringBuilderWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.context.InternalContextAdapterImpl;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.apache.velocity.tools.view.context.ChainedContext;
import org.apache.velocity.tools.view.tools.ViewTool;

public class HbxTool implements ViewTool {
    private static Log log = LogFactory.getLog(HbxTool.class);

    /**
     * Set by init from the tool's init data; null before that.
     */
    private ChainedContext context = null;
    /**
     * Used by init when the Velocity runtime has no input encoding configured.
     */
    private static final String DEFAULT_VM_ENCODING = "UTF-8";
    /**
     * Encoding for reading template files; parse overwrites it with the plugin's Velocity encoding
     * before any file is read, so the value from init lasts only until the first parse.
     */
    private String encoding = null;
    /**
     * Starting capacity of each render buffer: 65536 characters, that is 64 × 1024.
     */
    private static final int INITIAL_BUFFER_SIZE = 65536;

    public ChainedContext getContext() {
        return context;
    }

    private void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void init(Object initData) {
        // Assumes the init data is a ChainedContext; any other object raises ClassCastException.
        context = (ChainedContext) initData;

        encoding = RuntimeSingleton.getString(RuntimeConstants.INPUT_ENCODING,
                                              DEFAULT_VM_ENCODING);
    }

    public String getContent() throws MethodInvocationException,
                               ParseErrorException,
                               ResourceNotFoundException,
                               IOException,
                               ParseException {
        // The attribute holds a name relative to the plugin's package directory, since parse adds
        // that prefix.
        HttpServletRequest request = (HttpServletRequest) getContext().getRequest();
        String vmFilename = (String) request.getAttribute("pluginForward");
        return parse(vmFilename);
    }

    public void loadMacro(String macroFilename) throws ParseErrorException,
                                                   MethodInvocationException,
                                                   ResourceNotFoundException,
                                                   IOException,
                                                   ParseException {
        // Stays zero unless trace logging is on, because the elapsed time is logged only then.
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }
        try {
            HttpServletRequest request = (HttpServletRequest) getContext().getRequest();
            HibikiPlugin plugin = (HibikiPlugin) request.getAttribute("pluginObject");
            String absFilename = plugin.getPackageDirectoryName() + macroFilename;

            // Uses the same absolute key under which parse stores trees, so a hit means this file
            // has already been parsed.
            SimpleNode parsed = VelocityCache.findTemplate(absFilename);
            if (parsed != null) {
                if (log.isTraceEnabled()) {
                    log.trace("'" + macroFilename + "' has already been loaded.");
                }
                return;
            }

            // Passes the relative name because parse adds the directory prefix itself; the
            // rendered string is dropped.
            parse(macroFilename);
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#loadMacro('" + macroFilename + "') took " +
                        String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
            }
        }
    }

    public String parse(String vmFilename) throws ParseErrorException,
                                                  MethodInvocationException,
                                                  ResourceNotFoundException,
                                                  IOException,
                                                  ParseException {
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }
        try {
            HttpServletRequest request = (HttpServletRequest) getContext().getRequest();
            // The request must carry a HibikiPlugin under pluginObject; if the attribute is
            // absent, the next line throws NullPointerException.
            HibikiPlugin plugin = (HibikiPlugin) request.getAttribute("pluginObject");
            // Plain concatenation, so the directory name must end with a separator: a directory of
            // /plugins/foo/ and a file of view.vm give /plugins/foo/view.vm.
            String absFilename = plugin.getPackageDirectoryName() + vmFilename;

            // Set before the cache check so that loadTemplateAsReader, which runs only on a cache
            // miss, reads with this plugin's encoding.
            setEncoding(plugin.getVelocityEncoding());

            SimpleNode parsed = VelocityCache.findTemplate(absFilename);
            if (parsed == null) {
                parsed = parseTemplate(absFilename, plugin.getPackageName());
                VelocityCache.putTemplate(absFilename, parsed);
            }

            // A fresh writer per call, so each result holds only this render's output.
            Writer writer = new StringBuilderWriter(INITIAL_BUFFER_SIZE);
            evaluateTemplate(plugin.getPackageName(), parsed, writer);

            return writer.toString();
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#parse('" + vmFilename + "') took " +
                        String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
            }
        }
    }

    /**
     * Parses under the package name and closes the reader even when parsing fails; a failure to
     * close is only logged as a warning.
     */
    private SimpleNode parseTemplate(String absFilename, String packageName)
        throws FileNotFoundException,
               ParseErrorException,
               ParseException {
        Reader reader = loadTemplateAsReader(absFilename);
        try {
            return RuntimeSingleton.parse(reader,
                                          packageName,
                                          false);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("Could not close template: " + absFilename, e);
            }
        }
    }

    /**
     * Opens the file with the current encoding field. A missing file surfaces as
     * FileNotFoundException, and an unknown encoding is rethrown as a ParseErrorException that
     * names both the encoding and the file.
     */
    private Reader loadTemplateAsReader(String absoluteFilename)
        throws FileNotFoundException, ParseErrorException {
        BufferedReader reader = null;
        try {
            InputStream instream = new FileInputStream(absoluteFilename);
            // The returned reader belongs to the caller, and parseTemplate closes it.
            reader = new BufferedReader(new InputStreamReader(instream, encoding));
            return reader;
        } catch (UnsupportedEncodingException e) {
            String msg = "Unsupported input encoding: " + encoding +
                            " for template: " + absoluteFilename;
            throw new ParseErrorException(msg);
        }
    }

    /**
     * Renders the tree through an InternalContextAdapterImpl wrapping the request context; a null
     * tree writes nothing and returns false.
     */
    private boolean evaluateTemplate(String logTag,
                                     SimpleNode parsed,
                                     Writer writer)
        throws MethodInvocationException, ParseErrorException,
               ResourceNotFoundException, IOException {
        if (parsed != null) {
            InternalContextAdapterImpl ica =
                    new InternalContextAdapterImpl(getContext());

            // The log tag is pushed as the current template name while rendering runs, and the
            // finally block pops it even when render throws.
            ica.pushCurrentTemplateName(logTag);

            try {
                // A failure during init is reported through Velocity's error log, and rendering
                // still goes ahead.
                try {
                    parsed.init(ica, RuntimeSingleton.getRuntimeServices());
                } catch (Exception e) {
                    RuntimeSingleton.error("Velocity.evaluate() : init exception for tag = "
                                           + logTag + " : " + e);
                }

                parsed.render(ica, writer);
            } finally {
                ica.popCurrentTemplateName();
            }

            return true;
        }
        return false;
    }

}
