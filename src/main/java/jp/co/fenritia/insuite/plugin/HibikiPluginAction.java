/*
 * Request handler contributed by a plugin: matchURI decides whether the handler claims a request,
 * and service handles a claimed request and returns a String.
 */
package jp.co.fenritia.insuite.plugin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HibikiPluginAction {
    public boolean matchURI(HttpServletRequest request);

    public String service(HttpServletRequest request,
                          HttpServletResponse response)
        throws HibikiPluginException, IOException;
}
