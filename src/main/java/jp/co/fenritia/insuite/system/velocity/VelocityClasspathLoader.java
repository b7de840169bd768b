/*
 * Limits Velocity classpath template loading to names under template/. Empty names and all other
 * paths are rejected with ResourceNotFoundException before the standard classpath lookup runs.
 */
package jp.co.fenritia.insuite.system.velocity;

import java.io.InputStream;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class VelocityClasspathLoader extends ClasspathResourceLoader {

	/* (非 Javadoc)
	 * @see org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader#getResourceStream(java.lang.String)
	 */
	@Override
	public InputStream getResourceStream(String name)
			throws ResourceNotFoundException {
		if (name == null || name.length() == 0) {
            throw new ResourceNotFoundException ("No template name provided");
        }
		// Strips one leading slash, so "/template/a.vm" passes the prefix check as
		// "template/a.vm"; a bare "/" is left as is and then rejected.
		if (name.startsWith("/") && name.length() > 1)
			name = name.substring(1);
		if (!name.startsWith("template/"))
			throw new ResourceNotFoundException ("Will not load templates outside of template/ path: " + name);
		return super.getResourceStream(name);
	}
}
