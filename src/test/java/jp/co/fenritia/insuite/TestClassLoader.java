package jp.co.fenritia.insuite;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The tests' system class loader (-Djava.system.class.loader, pom.xml): a URLClassLoader over the
 * class path, as a web container gives the application, so that ModuleRegistration can add the jars
 * of the modules directory to it.
 */
public class TestClassLoader extends URLClassLoader {

	public TestClassLoader(ClassLoader parent) throws MalformedURLException {
		super(new URL[0], parent.getParent());
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			addURL(new File(path).toURI().toURL());
		}
	}
}
