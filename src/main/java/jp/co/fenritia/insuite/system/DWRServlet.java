/*
 * DWR servlet that, after standard setup, merges an extra DWR XML file from each registered module
 * into the DWR container. GET and POST requests are first checked with SessionValidator; without a
 * valid session they get 403 and never reach DWR.
 */
package jp.co.fenritia.insuite.system;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.directwebremoting.Container;
import org.directwebremoting.impl.DwrXmlConfigurator;
import org.directwebremoting.servlet.DwrServlet;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;
import org.xml.sax.SAXException;

public class DWRServlet extends DwrServlet {

	private static final long serialVersionUID = 9030528381710752298L;

	private static final Log log = LogFactory.getLog(DWRServlet.class);

	@Override
	protected void configureContainer(Container container, ServletConfig servletConfig) throws ServletException, IOException {
		super.configureContainer(container, servletConfig);

		S2Container s2Container = SingletonS2ContainerFactory.getContainer();

		// Modules come from the Seasar2 singleton container; if no ModuleRegistration component is
		// returned, only the standard configuration applies.
		ModuleRegistration moduleReg = (ModuleRegistration) s2Container.getComponent(ModuleRegistration.class);
		if(moduleReg != null) {
			for(ModuleProperties prop : moduleReg.getModuleProperties()) {
				String configFile = prop.getDWRConfig();
				if(configFile != null) {
					// Modules whose getDWRConfig returns null contribute no file.
					readFile(configFile, container);
				}
			}
		}
	}

	private void readFile(String file, Container container) throws IOException, ServletException {
		DwrXmlConfigurator dwrConfigurator = new DwrXmlConfigurator();
		try {
			// setInputStream parses the XML at once, which is why it declares the parser
			// exceptions and why the stream may be closed before configure runs.
			try (InputStream inputStream = getResourceAsInputStream(file)) {
				if (inputStream != null) {
					dwrConfigurator.setInputStream(inputStream);
				} else {
					// A missing file is only logged; execution still goes on to configure with the
					// same configurator.
					log.error("Missing config file: " + file);
				}
			}
		} catch (ParserConfigurationException | SAXException e) {
			throw new ServletException("Error on reading config file: " + file, e);
		}
		dwrConfigurator.configure(container);
	}

	private InputStream getResourceAsInputStream(String path) {
		InputStream inputStream = getServletContext().getResourceAsStream(path);
		if (inputStream != null) {
			return inputStream;
		}
		// Falls back to the classpath after dropping the first character, which assumes a leading
		// slash: "/a/b.xml" becomes "a/b.xml"; an empty path throws
		// StringIndexOutOfBoundsException.
		return DWRServlet.class.getClassLoader().getResourceAsStream(
				path.substring(1));
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Session session;
		try {
			// Both checked failure types of session verification become ServletException, so the
			// request fails instead of receiving 403.
			session = SessionValidator.verifySession(req);
		} catch(SessionException se) {
			throw new ServletException("Failed verifySession on DWR", se);
		} catch (SQLException se) {
			throw new ServletException("Failed verifySession on DWR", se);
		}
		// A null session is refused with 403 before DWR handles the call.
		if (session == null) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		super.doGet(req, res);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Session session;
		try {
			session = SessionValidator.verifySession(req);
		} catch(SessionException se) {
			throw new ServletException("Failed verifySession on DWR", se);
		} catch (SQLException se) {
			throw new ServletException("Failed verifySession on DWR", se);
		}
		// Same session gate as doGet, applied to POST requests.
		if (session == null) {
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		super.doPost(req, res);
	}

}
